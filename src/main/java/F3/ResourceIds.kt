package F3

import com.lordabex.onboarding.R

/** The document capture screen's resources under the short names its code uses. */
object ViewIds {
    const val o = R.id.camera_preview
    const val K = R.id.doc_capture_logo
    const val i = R.id.doc_capture_instructions
    const val c0 = R.id.doc_capture_upload_button
    const val b0 = R.id.doc_capture_retake_button
    const val h0 = R.id.doc_capture_upload_progress
    const val w0 = R.id.doc_capture_type_title
    const val r0 = R.id.doc_capture_description
    const val A = R.id.doc_capture_country
    const val X = R.id.doc_type_list
}

object LayoutIds {
    const val o = R.layout.doc_type_dialog
    const val t = R.layout.doc_type_row
}

object StringIds {
    const val y0 = R.string.doc_capture_instructions_passport
    const val B = R.string.doc_capture_instructions
    const val D = R.string.doc_capture_manual
    const val E = R.string.doc_capture_retry
    const val G = R.string.doc_capture_upload
    const val F = R.string.doc_capture_retake
    const val x = R.string.doc_capture_timeout_title
    const val q = R.string.doc_capture_timeout_subtitle
    const val U = R.string.doc_capture_connection_title
    const val O = R.string.doc_capture_connection_subtitle
    const val W = R.string.doc_capture_server_title
    const val Q = R.string.doc_capture_server_subtitle
    const val y = R.string.doc_capture_unidentified_title
    const val v = R.string.doc_capture_unaccepted_title
    const val n = R.string.doc_capture_accepted_documents
}

object DrawableIds {
    const val T = R.drawable.doc_capture_check
    const val V0 = R.drawable.doc_capture_upload_background
    const val K0 = R.drawable.doc_capture_test_watermark
}

object ColorIds {
    const val h = R.color.doc_capture_retake_background
    const val l = R.color.doc_capture_progress_track
    const val j = R.color.doc_capture_progress_fill
}

/** Text appearances (styles) of the document capture screen. */
object DimenIds {
    const val a = R.style.DocCaptureInstructions
    const val b = R.style.DocCaptureRetakeText
    const val c = R.style.DocCaptureUploadText
    const val d = R.style.DocCaptureInfoText
    const val e = R.style.DocCaptureTypeTitle
}
