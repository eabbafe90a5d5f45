/*
 * Wraps a finished capture as a no-argument action. Invoking it builds the activity's result
 * intent for the response, attaches the processed frame and finishes the activity with RESULT_OK.
 */
package com.lordabex.onboarding.activities.document

import android.app.Activity
import client.OnboardingClient.OnboardingResponse
import frames.FrameUtils

internal class ReturnCaptureResult(private val activity: DocumentCapturerActivity,
                          private val response: OnboardingResponse,
                          private val bytes: ByteArray) : () -> Unit {

    override operator fun invoke() {
        deliverResult()
    }

    fun deliverResult() {
        val intent = activity.resultIntentFor(response)
        val key = activity.getDocumentSide().description()
        // The extra key is the document side's description, and its value is the bytes passed
        // through FrameUtils.crop with the capture region rect.
        intent.putExtra(key, FrameUtils.crop(bytes, activity.getCaptureRegionRect()))
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }
}
