/*
 * Debug event that bundles detection-type counts, user feedback entries and eye-open probability
 * statistics into one params map. Each constructor argument passes through unchanged under a
 * snake_case key.
 */
package com.lordabex.onboarding.events.new_.selfiecapture.debug

import analytics.Event

internal class SelfieFeedback(
    private val detectionsTypeCounter: HashMap<String, Int>,
    private val userFeedback: List<HashMap<String, Any?>>,
    private val meanLeftEyeOpenProbability: Double?,
    private val meanRightEyeOpenProbability: Double?,
    private val stdLeftEyeOpenProbability: Double?,
    private val stdRightEyeOpenProbability: Double?,
    private val meanEyesOpenProbability: Double?,
) : Event(2) {
    /**
     * The map type allows null values, so a missing statistic is kept as a key with a null value
     * instead of being dropped. The map and list are held by reference, so changes made to them
     * after construction show in the result.
     */
    override fun params(): Map<String, Any?> = mapOf(
        "detections_type_counter" to detectionsTypeCounter,
        "user_feedback" to userFeedback,
        "mean_left_eye_open_probability" to meanLeftEyeOpenProbability,
        "mean_right_eye_open_probability" to meanRightEyeOpenProbability,
        "std_left_eye_open_probability" to stdLeftEyeOpenProbability,
        "std_right_eye_open_probability" to stdRightEyeOpenProbability,
        "mean_eyes_open_probability" to meanEyesOpenProbability
    )
}
