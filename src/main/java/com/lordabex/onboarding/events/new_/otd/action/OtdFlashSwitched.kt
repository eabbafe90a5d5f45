/*
 * Flash-switch action event that reports the given status string under the key "status".
 */
package com.lordabex.onboarding.events.new_.otd.action

import analytics.Event

internal class OtdFlashSwitched(private val status: String) : Event(2) {
    override fun params(): Map<String, Any> = mapOf("status" to status)
}
