package F3

import com.lordabex.onboarding.R

/** The document capture screen's resources under the short names its code uses. */
object ViewIds {
    val o = R.id.camera_preview
    val K = R.id.doc_capture_logo
    val i = R.id.doc_capture_instructions
    val c0 = R.id.doc_capture_upload_button
    val b0 = R.id.doc_capture_retake_button
    val h0 = R.id.doc_capture_upload_progress
    val w0 = R.id.doc_capture_type_title
    val r0 = R.id.doc_capture_description
    val A = R.id.doc_capture_country
    val X = R.id.doc_type_list
}

object LayoutIds {
    val o = R.layout.doc_type_dialog
    val t = R.layout.doc_type_row
}

object StringIds {
    val y0 = R.string.doc_capture_instructions_passport
    val B = R.string.doc_capture_instructions
    val D = R.string.doc_capture_manual
    val E = R.string.doc_capture_retry
    val G = R.string.doc_capture_upload
    val F = R.string.doc_capture_retake
    val x = R.string.doc_capture_timeout_title
    val q = R.string.doc_capture_timeout_subtitle
    val U = R.string.doc_capture_connection_title
    val O = R.string.doc_capture_connection_subtitle
    val W = R.string.doc_capture_server_title
    val Q = R.string.doc_capture_server_subtitle
    val y = R.string.doc_capture_unidentified_title
    val v = R.string.doc_capture_unaccepted_title
    val n = R.string.doc_capture_accepted_documents
}

object DrawableIds {
    val T = R.drawable.doc_capture_check
    val V0 = R.drawable.doc_capture_upload_background
    val K0 = R.drawable.doc_capture_test_watermark
}

object ColorIds {
    val h = R.color.doc_capture_retake_background
    val l = R.color.doc_capture_progress_track
    val j = R.color.doc_capture_progress_fill
}

/** Text appearances (styles) of the document capture screen. */
object DimenIds {
    val a = R.style.DocCaptureInstructions
    val b = R.style.DocCaptureRetakeText
    val c = R.style.DocCaptureUploadText
    val d = R.style.DocCaptureInfoText
    val e = R.style.DocCaptureTypeTitle
}
