package com.lordabex.onboarding.events.new_.tools

import java.util.Date

class FeedbackRegister {
    private val entries: ArrayList<HashMap<String, Any>> = arrayListOf()
    private var currentName: String? = null
    private var segmentStart: Date = Date()

    // When the name changes, stores how long the previous name was shown and starts a new segment
    fun recordName(name: String) {
        // Repeating the same name keeps the segment open; only a change closes it.
        if (currentName != null && currentName != name) {
            val date: Date = Date()
            val seconds: Double = secondsBetween(segmentStart, date)
            entries.add(
                hashMapOf(
                    "name" to (currentName ?: ""),
                    "time" to seconds
                )
            )
            // The new segment starts at the instant the old one ended, so no time falls between
            // segments.
            currentName = name
            segmentStart = date
        } else if (currentName == null) {
            currentName = name
            segmentStart = Date()
        }
    }

    // Closes the current segment (if any) and returns all recorded entries
    fun collectEntries(): List<HashMap<String, Any>> {
        // The open segment is cleared once appended, so a later call does not append it again.
        if (currentName != null) {
            val date: Date = Date()
            val seconds: Double = secondsBetween(segmentStart, date)
            entries.add(
                hashMapOf(
                    "name" to (currentName ?: ""),
                    "time" to seconds
                )
            )
            currentName = null
        }
        return entries
    }
}

fun secondsBetween(date1: Date, date2: Date): Double {
    // For example, 1500 ms apart gives 1.5, and the result is negative if date2 is earlier.
    return (date2.time - date1.time) / 1000.0
}
