/*
 * An analytics event at version 2 that reports the screen string as its only property.
 */
package com.lordabex.onboarding.events.new_.stepselector.debug

import analytics.Event

class OnboardingRestarted(private val screen: String) : Event(2) {
    override fun properties() = mapOf("screen" to  screen)
}
