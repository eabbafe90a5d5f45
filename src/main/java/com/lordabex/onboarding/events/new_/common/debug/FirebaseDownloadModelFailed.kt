/*
 * Debug event for a failed Firebase model download, with the failure text under "error".
 */
package com.lordabex.onboarding.events.new_.common.debug

import analytics.Event

internal class FirebaseDownloadModelFailed(private var error: String) : Event(2) {
    override fun params(): Map<String, Any> = mapOf("error" to error)
}
