/*
 * Provides static logging entry points that add a prefix built from the caller's stack frame. The
 * formatted methods find the first frame after Logger's own frames and derive a tag from the given
 * object or from that frame. They prepend the line number and method name, then pass the text to
 * one of the plain level methods through a LogWriter reference.
 */
package app.util;

import token.Token;

public class Logger {

    private static final LogWriter verboseWriter = Logger::verbose;
    private static final LogWriter infoWriter = Logger::info;
    private static final LogWriter warningWriter = Logger::warning;
    private static final LogWriter errorWriter = Logger::error;
    private static final LogWriter fatalWriter = Logger::fatal;

    private Logger() {}

    /**
     * Scans the current thread's stack from the top. Frames before the first Logger frame, such as
     * the getStackTrace call itself, are skipped, and the first non-Logger frame after it is
     * returned as the caller; null means no such frame exists.
     */
    private static StackTraceElement findCallerElement() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace == null) {
            return null;
        }

        final String loggerClassName = Logger.class.getName();
        boolean foundMarker = false;

        for (StackTraceElement e : stackTrace) {
            String className = e.getClassName();
            if (foundMarker) {
                if (!loggerClassName.equals(className)) {
                    return e;
                }
            } else if (loggerClassName.equals(className)) {
                foundMarker = true;
            }
        }

        return null;
    }

    @SuppressWarnings("rawtypes")
    private static String resolveTag(Object tag, StackTraceElement caller) {
        if (tag instanceof String) {
            return (String) tag;
        } else if (tag instanceof Class) {
            return ((Class) tag).getSimpleName();
        } else if (tag != null) {
            return tag.getClass().getSimpleName();
        } else if (caller == null) {
            return "";
        } else {
            return simplifyClassName(caller.getClassName());
        }
    }

    private static String formatLocation(StackTraceElement caller) {
        if (caller == null) {
            return "";
        }

        return new StringBuilder()
                .append("[L").append(caller.getLineNumber())
                .append("]")
                .append(" ")
                .append(caller.getMethodName())
                .append(": ")
                .toString();
    }

    private static String simplifyClassName(String className) {

        if (className == null) {
            return null;
        }

        // For a.b.Outer$Inner this keeps Outer$Inner; a name with no dot is returned whole.
        int pos = className.lastIndexOf(".");
        if (pos < 0) {
            pos = 0;
        } else {
            pos += 1;
        }

        return className.substring(pos);
    }

    /**
     * A null format logs only the location prefix. Null args append the format as it is, without
     * formatting, so any % signs stay as typed.
     */
    private static void logWithSource(LogWriter logWriter, Object tag, StackTraceElement caller, String format, Object... args) {
        String resolvedTag = resolveTag(tag, caller);

        if (format == null) {
            logWriter.write(resolvedTag, formatLocation(caller));
            return;
        }

        if (args == null) {
            logWriter.write(resolvedTag, formatLocation(caller) + format);
            return;
        }

        logWriter.write(resolvedTag, formatLocation(caller) + String.format(format, args));
    }

    public static void verbose(String tag, String message) {
    }

    public static void verboseWithThrowable(String tag, String message, Throwable tr) {
    }

    public static void debugWithSource(Object tag, String format, Object... args) {
        StackTraceElement caller = findCallerElement();
        logWithSource(verboseWriter, tag, caller, format, args);
    }

    public static void infoWithFormat(String tag, String format, Object... args) {
        StackTraceElement caller = findCallerElement();
        logWithSource(verboseWriter, tag, caller, format, args);
    }

    public static void info(String tag, String message) {
    }

    public static void warningWithFormat(String tag, String format, Object... args) {
        StackTraceElement caller = findCallerElement();
        logWithSource(infoWriter, tag, caller, format, args);
    }

    /**
     * Plain String.format using the default locale.
     */
    public static String formatMessage(String format, Object... args) {
        return String.format(format, args);
    }

    public static void warning(String tag, String message) {
    }

    public static void logRequest(Token request) {
    }

    public static void errorWithFormat(String tag, String format, Object... args) {
        StackTraceElement caller = findCallerElement();
        logWithSource(errorWriter, tag, caller, format, args);
    }

    public static void error(String tag, String message) {
    }

    public static void fatal(String tag, String message) {
    }

    public static void fatalWithThrowable(String tag, String message, Throwable throwable) {
    }

    private interface LogWriter {
        void write(String tag, String message);
    }
}
