/*
 * An analytics event whose version is set by the caller and which reports the whole config map
 * under a single key.
 */
package com.lordabex.onboarding.events.new_.stepselector.debug

import analytics.Event

class OnboardingRan(private val config: Map<String, Any?>, eventVersion: Int) : Event(eventVersion) {
    override fun properties() = mapOf("config" to config)
}
