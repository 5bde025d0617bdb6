/*
 * Stub logging helpers: both methods ignore their arguments and return 0.
 */
package app.perf;

class Logger {
    public static int logInfo(String tag, String msg) {
        return 0;
    }

    public static int logError(String tag, String msg) {
        return 0;
    }
}
