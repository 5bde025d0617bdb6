/*
 * Every method writes to android.util.Log under the single tag "Party". log and debug are the
 * same, and logError and logException both go through error.
 */
package resources

import android.util.Log

/**
 * The voice-chat code's log: each level goes to Android's log under one tag.
 */
object Logger {
    private const val TAG = "Party"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    /**
     * Calling toString on a null Any? gives "null", so a null message is still logged.
     */
    fun info(message: Any?) {
        Log.i(TAG, message.toString())
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun error(message: Any?) {
        // A Throwable is also passed as the third argument, so Android logs its stack trace.
        if (message is Throwable) Log.e(TAG, message.toString(), message) else Log.e(TAG, message.toString())
    }

    fun logError(e: Throwable) {
        error(e)
    }

    fun logException(e: Throwable) {
        error(e)
    }
}
