/*
 * Debug event that carries the selfie and document detection counts plus the user feedback
 * entries.
 */
package com.lordabex.onboarding.events.new_.selfiechallenge.debug

import analytics.Event

internal class SelfieChallengeFeedback(
    private val selfieDetections: HashMap<String, Int>,
    private val documentDetections: HashMap<String, Int>,
    private val userFeedback: List<HashMap<String, Any?>>
) : Event(2) {
    /**
     * The two detection keys are camelCase while "user_feedback" is snake_case.
     */
    override fun params(): Map<String, Any> = mapOf(
        "selfieDetections" to selfieDetections,
        "documentDetections" to documentDetections,
        "user_feedback" to userFeedback
    )
}
