/*
 * An analytics event reporting documentId under "document_id" and docType under "doc_type" in its
 * params.
 */
package com.lordabex.onboarding.events.new_.docsideselector.action

import analytics.Event

class FrontDocSideSelected(private val documentId: String, private val docType: String) : Event(2) {
    override fun params(): Map<String, Any> = mapOf("document_id" to documentId, "doc_type" to docType)
}
