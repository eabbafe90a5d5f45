/*
 * Stand-in for Firebase Crashlytics (crash reporting), which needs a Firebase project: recorded
 * exceptions go to the app's exception reporter, which logs them.
 */
package com.google.firebase.crashlytics

import seat.code.emobility.api.exceptionReporter

class FirebaseCrashlytics private constructor() {
    fun recordException(throwable: Throwable) = exceptionReporter.report(throwable)

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
