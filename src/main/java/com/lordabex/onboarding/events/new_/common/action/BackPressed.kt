/*
 * Analytics event for a back press, sending the screen name as its only parameter.
 */
package com.lordabex.onboarding.events.new_.common.action

import analytics.Event

internal class BackPressed(private var screen: String) : Event(2) {
    override fun params(): Map<String, Any> = mapOf("screen" to screen)
}
