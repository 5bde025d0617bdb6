/*
 * Static log helpers over android.util.Log: trace and debug format the message with String.format
 * before logging it, and e logs the message as given.
 */
package com.draratro.snei.np.android.sso.share.util;

import android.util.Log;

/** The older sign-in library's debug log: formatted lines under the caller's tag. */
public final class NpLog {
    private NpLog() {
    }

    public static void trace(String tag, String format, Object... args) {
        // String.format uses the default locale, and a format that does not match its arguments
        // throws instead of logging.
        Log.v(tag, String.format(format, args));
    }

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
