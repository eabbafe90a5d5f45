/*
 * Debug event that reports an empty selfie video along with its error text under "error".
 */
package com.lordabex.onboarding.events.new_.selfiecapture.debug

import analytics.Event

internal class SelfieVideoEmpty(
    private val error: String
) : Event(2) {
    override fun params(): Map<String, Any> = mapOf("error" to error)
}
