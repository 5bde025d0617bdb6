/*
 * Writes each message at debug level under the fixed tag "AppLog"; the private constructor leaves
 * only the static method.
 */
package app.logging;

import android.util.Log;

/** The app's plain debug log. */
public final class AppLog {
    private static final String TAG = "AppLog";

    private AppLog() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
