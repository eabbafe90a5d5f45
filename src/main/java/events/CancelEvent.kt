/*
 * Builds a tracked event whose one parameter, "Screen", holds the given screen name.
 */
package events

import analytics.AnalyticsEvent
import tracking.TrackedEvent

class CancelEvent(private val screen: String) : TrackedEvent, AnalyticsEvent {
    override val params: Map<String, String> get() = mapOf("Screen" to screen)
}
