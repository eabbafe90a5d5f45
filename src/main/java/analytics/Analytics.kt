package analytics

import android.util.Log

/** Screen analytics of the onboarding SDK: remembers the screen shown last (the SDK's events name it). */
object Analytics {
    private var current = EventScreen.STEP_SELECTOR

    fun setCurrentScreen(screen: EventScreen) {
        current = screen
        Log.d("Analytics", "screen ${screen.string}")
    }

    fun logScreen(screen: EventScreen) = setCurrentScreen(screen)

    fun trackScreen(screen: EventScreen) = setCurrentScreen(screen)

    fun track(screen: EventScreen) = setCurrentScreen(screen)

    fun send(screen: EventScreen) = setCurrentScreen(screen)

    fun currentScreen(): EventScreen = current
}
