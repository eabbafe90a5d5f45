package analytics

import tracking.Tracker

/** Sends events to the analytics service. */
object Analytics {
    /** The event's name is its class name without "Event", followed by its name suffix. */
    fun track(event: AnalyticsEvent, tracker: Tracker) =
        tracker.track(event::class.java.simpleName.removeSuffix("Event") + event.nameSuffix(), event.params)
}

fun trackEvent(event: AnalyticsEvent, tracker: Tracker) = Analytics.track(event, tracker)
