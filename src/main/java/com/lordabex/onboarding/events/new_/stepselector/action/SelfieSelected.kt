/*
 * An analytics event at version 2 that reports the selfie_type and status strings as its
 * properties.
 */
package com.lordabex.onboarding.events.new_.stepselector.action

import analytics.Event

class SelfieSelected(private val selfieType: String, private val status: String) : Event(2) {
    override fun properties() = mapOf("selfie_type" to selfieType, "status" to status)
}
