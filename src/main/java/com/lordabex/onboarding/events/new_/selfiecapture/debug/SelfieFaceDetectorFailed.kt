package com.lordabex.onboarding.events.new_.selfiecapture.debug

import analytics.Event

/**
 * This event is triggered when the face detector fails.
 */
internal class SelfieFaceDetectorFailed(
    private val error: String
) : Event(2) {
    /**
     * The error text is sent unchanged under the single "error" key.
     */
    override fun params(): Map<String, Any> = mapOf("error" to error)
}
