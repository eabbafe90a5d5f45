/*
 * An analytics event whose version is set by the caller and which reports the error string as its
 * only property.
 */
package com.lordabex.onboarding.events.new_.stepselector.debug

import analytics.Event

class OnboardingFailed(private val error: String, eventVersion: Int) : Event(eventVersion) {
    override fun properties() = mapOf("error" to error)
}
