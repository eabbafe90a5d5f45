/*
 * An analytics event at version 2 that reports the doc_type and status strings as its properties.
 */
package com.lordabex.onboarding.events.new_.stepselector.action

import analytics.Event

class DocSelected(private val docType: String, private val status: String) : Event(2) {
    override fun properties() = mapOf("doc_type" to docType, "status" to status)
}
