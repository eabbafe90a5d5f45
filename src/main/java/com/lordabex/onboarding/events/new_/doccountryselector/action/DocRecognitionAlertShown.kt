/*
 * An analytics event whose params map carries the given alert string under "alert".
 */
package com.lordabex.onboarding.events.new_.doccountryselector.action

import analytics.Event

class DocRecognitionAlertShown(private val alert: String) : Event(2) {
    override fun params(): Map<String, Any> = mapOf("alert" to alert)
}
