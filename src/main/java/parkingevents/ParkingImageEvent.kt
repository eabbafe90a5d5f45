package parkingevents

import analytics.AnalyticsEvent
import tracking.TrackedEvent

/** A choice made in the parking photo dialog. */
class ParkingImageEvent(private val category: String, private val label: String) : TrackedEvent, AnalyticsEvent {
    override val params: Map<String, String> get() = mapOf("Category" to category, "Label" to label)
}
