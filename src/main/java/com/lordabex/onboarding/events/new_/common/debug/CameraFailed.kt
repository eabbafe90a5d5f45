/*
 * Debug analytics event carrying a camera error message under the "error" key.
 */
package com.lordabex.onboarding.events.new_.common.debug

import analytics.Event

internal class CameraFailed(private var error: String) : Event(2) {
    override fun params(): Map<String, Any> = mapOf("error" to error)
}
