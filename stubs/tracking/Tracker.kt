/*
 * Stand-in for the analytics service behind tracking.Tracker: it records each event (name and
 * parameters) in memory, in order, and writes it to the log.
 */
package tracking

import android.util.Log

class Tracker {
    class Event(val name: String, val params: Map<String, String>)

    val events = mutableListOf<Event>()

    @Synchronized
    fun track(name: String, params: Map<String, String>) {
        events += Event(name, params)
        Log.i("Tracker", "$name $params")
    }
}
