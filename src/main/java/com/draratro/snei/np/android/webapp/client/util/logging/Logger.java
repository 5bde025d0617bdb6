/*
 * Forwards formatted debug lines to whichever Log was set last, and drops them while none is set;
 * the logger is shared by the whole process through a static volatile field.
 */
package com.draratro.snei.np.android.webapp.client.util.logging;

import com.draratro.snei.np.android.webapp.client.util.Log;

/** The web-app client's debug lines, written to the logger set by WebAppClient.setLog (none: nothing is written). */
public final class Logger {
    private static volatile Log log;

    private Logger() {
    }

    public static void setLog(Log newLog) {
        log = newLog;
    }

    public static void log(String tag, String format, Object... args) {
        // Read once into a local, so a setLog(null) from another thread between the check and the
        // call can't cause a null dereference; the format string is only expanded when a logger is
        // set.
        Log current = log;
        if (current != null) {
            current.d(tag, String.format(format, args));
        }
    }
}
