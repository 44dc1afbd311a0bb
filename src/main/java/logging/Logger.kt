/*
 * Writes to Android's log under one tag. log and info both use info level, and the lambda form of
 * debug checks isLoggable for DEBUG before it builds the text.
 */
package logging

import android.util.Log

object Logger {
    private const val TAG = "AnalyticsCore"

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    /**
     * The message is built only when debug logging is on.
     */
    fun debug(message: () -> String) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            debug(message())
        }
    }
}
