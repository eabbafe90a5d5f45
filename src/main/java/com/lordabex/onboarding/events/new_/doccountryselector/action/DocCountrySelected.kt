/*
 * An analytics event whose params map carries the given country under "country".
 */
package com.lordabex.onboarding.events.new_.doccountryselector.action

import analytics.Event

class DocCountrySelected(private val country: String) : Event(2) {
    override fun params(): Map<String, Any> = mapOf("country" to country)
}
