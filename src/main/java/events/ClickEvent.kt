/*
 * A click event with Category and Label params plus extras; an extra named Category or Label
 * replaces the fixed value.
 */
package events

import analytics.AnalyticsEvent
import tracking.TrackedEvent

class ClickEvent(
    private val category: String,
    private val label: String,
    private val extraParams: Map<String, String> = emptyMap()
) : TrackedEvent, AnalyticsEvent {
    override val params: Map<String, String> get() = mapOf("Category" to category, "Label" to label) + extraParams
}
