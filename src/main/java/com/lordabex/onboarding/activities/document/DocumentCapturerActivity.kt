package com.lordabex.onboarding.activities.document

/** Captures one side of a document: the document capture screen started with "documentSide". */
typealias DocumentCapturerActivity = com.lordabex.onboarding.ui.view.document.AnyDocumentCaptureActivity
