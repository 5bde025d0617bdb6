/*
 * Static logging helpers. debug and debugException discard their input, while warn, warnException
 * and error write to Android's Log under one fixed tag, with the caller's tag in brackets.
 */
package push.notification;

import android.util.Log;

public class Logger {
    public Logger() {
    }

    public static void debug(String tag, String msg) {}

    public static void debugException(String tag, String msg, Throwable exception) {
    }

    public static void warn(String tag, String msg) {
        // For example, warn("p", "x") logs "[p] x" at warning level.
        Log.w("PMSM", "[" + tag + "] " + msg);
    }

    public static void warnException(String tag, String msg, Throwable exception) {
        Log.w("PMSM", "[" + tag + "] " + msg, exception);
    }

    public static void error(String tag, String msg) {
        Log.e("PMSM", "[" + tag + "] " + msg);
    }
}
