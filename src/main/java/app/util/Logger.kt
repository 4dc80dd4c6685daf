/*
 * Writes library messages to Android's log under one tag, at info, debug, warning and error
 * levels.
 */
package app.util

import android.util.Log

/** The library's log, under one tag. */
object Logger {
    private const val TAG = "Longclaw"

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    /**
     * A warning logs only the throwable's string, with no stack trace. The error forms pass the
     * throwable, so Log prints its trace.
     */
    fun warn(throwable: Throwable) {
        Log.w(TAG, throwable.toString())
    }

    fun error(throwable: Throwable) {
        Log.e(TAG, throwable.message ?: throwable.toString(), throwable)
    }

    fun error(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }

    fun logException(throwable: Throwable) {
        Log.e(TAG, "exception: ${throwable.message}", throwable)
    }
}
