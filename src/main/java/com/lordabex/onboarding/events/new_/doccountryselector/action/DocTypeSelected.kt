/*
 * An analytics event whose params map carries the given docType under "doc_type".
 */
package com.lordabex.onboarding.events.new_.doccountryselector.action

import analytics.Event

class DocTypeSelected(private val docType: String) : Event(2) {
    override fun params(): Map<String, Any> = mapOf("doc_type" to docType)
}
