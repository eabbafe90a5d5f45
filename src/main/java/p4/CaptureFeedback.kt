package p4

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import com.lordabex.onboarding.R
import utils.CountryCodeHelper

/** What went wrong while identifying a document, and whether manual capture is offered. */
enum class IdentifyFeedback {
    TIMEOUT, TIMEOUT_WITH_MANUAL, CONNECTION_ERROR, SERVER_ERROR, UNIDENTIFIED_DOCUMENT,
    UNIDENTIFIED_DOCUMENT_WITH_MANUAL, UNACCEPTED_DOCUMENT, UNACCEPTED_DOCUMENT_WITH_MANUAL
}

/** Why the server could not read a recognised document's picture. */
enum class RecognitionAlert { TOO_FAR }

/** The texts of a recognition alert's dialog. */
class RetryState {
    fun titleAndSubtitle(
        context: Context, type: model.DocumentType, subtype: String?, countryCode: String, alert: RecognitionAlert
    ): Pair<String, String> {
        val document = CountryCodeHelper.documentDescription(context, subtype, type).lowercase()
        return when (alert) {
            RecognitionAlert.TOO_FAR ->
                context.getString(R.string.doc_capture_alert_too_far_title) to
                    context.getString(R.string.doc_capture_alert_too_far_subtitle, document)
        }
    }
}

object WindowUtils {
    fun screenMetrics(activity: Activity): DisplayMetrics = activity.resources.displayMetrics
}
