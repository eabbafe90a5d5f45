/*
 * An analytics event at version 2 that reports one property, the status string.
 */
package com.lordabex.onboarding.events.new_.stepselector.action

import analytics.Event

class OtdSelected(private val status: String) : Event(2) {
    override fun properties() = mapOf("status" to status)
}
