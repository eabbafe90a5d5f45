/*
 * Packages a capture as a callable action. Calling it fills the activity's result intent for the
 * response with the processed frame, sets RESULT_OK and finishes the activity.
 */
package com.lordabex.onboarding.activities.document

import android.app.Activity
import client.OnboardingClient.OnboardingResponse
import frames.FrameUtils

internal class ReturnCaptureResultCopy(private val activity: DocumentCapturerActivity,
                          private val response: OnboardingResponse,
                          private val bytes: ByteArray) : () -> Unit {

    override operator fun invoke() {
        deliverResult()
    }

    fun deliverResult() {
        val intent = activity.resultIntentFor(response)
        val key = activity.getDocumentSide().description()
        // The frame is keyed by the document side's description and passed through FrameUtils.crop
        // with the activity's capture region rect.
        intent.putExtra(key, FrameUtils.crop(bytes, activity.getCaptureRegionRect()))
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }
}
