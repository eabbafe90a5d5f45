/*
 * Debug event for an exception while downloading a Firebase model, sent under "error".
 */
package com.lordabex.onboarding.events.new_.common.debug

import analytics.Event

internal class FirebaseDownloadModelException(private var error: String) : Event(2) {
    override fun params(): Map<String, Any> = mapOf("error" to error)
}
