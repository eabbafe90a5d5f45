package analytics

import android.util.Log
import tracking.Tracker

/**
 * Sends events to the analytics service; for the onboarding SDK it also remembers the screen shown last
 * (the SDK's events name it).
 */
object Analytics {
    private var current = EventScreen.STEP_SELECTOR

    /** The event's name is its class name without "Event", followed by its name suffix. */
    fun track(event: AnalyticsEvent, tracker: Tracker) =
        tracker.track(event::class.java.simpleName.removeSuffix("Event") + event.nameSuffix(), event.params)

    fun setCurrentScreen(screen: EventScreen) {
        current = screen
        Log.d("Analytics", "screen ${screen.string}")
    }

    fun currentScreen(): EventScreen = current
}
