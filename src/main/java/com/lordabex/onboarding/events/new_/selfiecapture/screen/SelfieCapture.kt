/*
 * Selfie capture screen event that reports the given appearance string under "appearance".
 */
package com.lordabex.onboarding.events.new_.selfiecapture.screen

import analytics.Event

internal class SelfieCapture(private val appearance: String) : Event(2) {
    override fun params(): Map<String, Any> = mapOf("appearance" to appearance)
}
