/*
 * Debug event for Firebase app initialization; params always include description, which stays
 * empty unless the caller supplies one.
 */
package com.lordabex.onboarding.events.new_.common.debug

import analytics.Event

internal class FirebaseAppInitialized(private var description: String = "") : Event(2) {
    override fun params(): Map<String, Any> = mapOf("description" to description)
}
