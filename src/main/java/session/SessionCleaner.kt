/*
 * Clears the stored auth state through the application's SessionPreferences.
 */
package session

import preferences.SessionPreferences
import seat.code.emobility.EmobilityApplication

/** Forgets the signed-in session. */
object SessionCleaner {
    fun clear() = SessionPreferences(EmobilityApplication.instance).setAuthState(null)
}
