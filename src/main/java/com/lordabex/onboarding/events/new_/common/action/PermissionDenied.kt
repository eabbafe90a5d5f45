/*
 * Analytics event for a denied permission; the caller picks the event version, and params report
 * the permission and step.
 */
package com.lordabex.onboarding.events.new_.common.action

import analytics.Event

internal class PermissionDenied(eventVersion: Int, private var permission: String, private var step: String) : Event(eventVersion) {
    override fun params(): Map<String, Any> = mapOf("permission" to permission, "step" to step)
}
