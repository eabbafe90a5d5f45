/*
 * Debug event for a failed Firebase app initialization, sending its error text as "error".
 */
package com.lordabex.onboarding.events.new_.common.debug

import analytics.Event

internal class FirebaseAppInitFailed(private var error: String) : Event(2) {
    override fun params(): Map<String, Any> = mapOf("error" to error)
}
