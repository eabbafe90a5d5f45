/*
 * Debug event marking a completed challenge, sending its Int value under the key "challenge".
 */
package com.lordabex.onboarding.events.new_.selfiechallenge.debug

import analytics.Event

internal class SelfieChallengeCompleted(private val challenge: Int) : Event(2) {
    override fun params(): Map<String, Any> = mapOf("challenge" to challenge)
}
