/*
 * Discards debug output; errors go to the Android error log under tag PMSM, prefixed by the
 * bracketed caller tag.
 */
package com.draratro.sie.np.android.session.client;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String msg) {
    }

    public static void error(String tag, String msg) {
        Log.e("PMSM", "[" + tag + "] " + msg);
    }
}
