package parkingevents

import analytics.AnalyticsEvent
import tracking.TrackedEvent

/** The parking photo was sent. */
class PhotoSentEvent : TrackedEvent, AnalyticsEvent {
    override val params: Map<String, String> get() = mapOf("Screen" to "Parking Image")
}
