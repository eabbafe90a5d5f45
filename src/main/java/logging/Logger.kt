/*
 * Writes debug, warning and error lines, and exceptions with their stack trace, to Android's log
 * under one tag.
 */
package logging

import android.util.Log

object Logger {
    private const val TAG = "emobility"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }

    fun exception(throwable: Throwable) {
        // A throwable without a message logs empty text.
        Log.e(TAG, throwable.message.orEmpty(), throwable)
    }
}
