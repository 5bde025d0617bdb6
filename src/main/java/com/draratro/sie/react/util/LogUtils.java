/*
 * Wraps android.util.Log with a global enable check and, for trace and warn, tags and a
 * "[Class.method(L<line>)] " prefix taken from the caller. The short methods d, i, w and e pass
 * tag and message straight to a LoggerWrapper for their level. trace and warn go through log,
 * which walks the current stack to find the first frame outside LogUtils, fills in a missing tag
 * and formats the message with String.format. mDefaultTag is shared by every trace or warn call
 * that passes a null tag.
 */
package com.draratro.sie.react.util;

import android.text.TextUtils;
import android.util.Log;

public final class LogUtils {

    /**
     * Read only by log, and only when the caller passes a null tag; while this is null, log falls
     * back to the caller's short class name.
     */
    private static String mDefaultTag;
    private static boolean mEnabled = true;

    private LogUtils() {
    }

    public static void setDefaultTag(String tag) {
        mDefaultTag = tag;
    }

    public static boolean isEnabled() {
        return mEnabled;
    }

    public static void d(String tag, String message) {
        DEBUG_LOGGER.log(tag, message);
    }

    public static void d(String tag, String message, Throwable t) {
        // The stack trace is joined after a newline, so message and trace arrive as one Log entry.
        DEBUG_LOGGER.log(tag, message + '\n' + Log.getStackTraceString(t));
    }

    public static void w(String tag, String message, Throwable t) {
        WARN_LOGGER.log(tag, message + '\n' + Log.getStackTraceString(t));
    }

    public static void i(String tag, String message) {
        INFO_LOGGER.log(tag, message);
    }

    public static void w(String tag, String message) {
        WARN_LOGGER.log(tag, message);
    }

    public static void e(String tag, String message) {
        ERROR_LOGGER.log(tag, message);
    }

    public static void trace(String tag, String message, Object... args) {
        log(VERBOSE_LOGGER, true, tag, message, args);
    }

    public static void warn(String tag, String message, Object... args) {
        log(WARN_LOGGER, true, tag, message, args);
    }

    /**
     * A tag is resolved in this order: the given tag, then mDefaultTag, then the caller's short
     * class name, then "". The message is treated as a format string whenever args is non-null,
     * which includes a call with no extra arguments (an empty array), so a literal percent sign
     * must be written as %%.
     */
    private static void log(LoggerWrapper wrapper, boolean dynamicalTag, String tag, String message, Object... args) {
        final StackTraceElement callerStackTraceElement = getCallerStackTraceElement();

        if (tag == null) {
            tag = mDefaultTag;
            if (tag == null) {
                if (callerStackTraceElement != null) {
                    tag = getShortClassName(callerStackTraceElement.getClassName());
                } else {
                    tag = "";
                }
            }
        }
        final String prefix = dynamicalTag ? formatStackTraceElement(callerStackTraceElement) : "";

        if (message == null) {
            message = "";
        } else if (args != null) {
            message = String.format(message, args);
        }

        wrapper.log(tag, prefix + message);
    }

    /**
     * Frames before the first LogUtils frame, which belong to the getStackTrace machinery itself,
     * are skipped; after it, the first frame from another class is the caller. Returns null if
     * there is no such frame.
     */
    private static StackTraceElement getCallerStackTraceElement() {
        final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        if (stackTraceElements == null) {
            return null;
        }

        boolean isLogUtils = false;

        final String LOG_CLASS_NAME = LogUtils.class.getName();

        for (int index = 0; index < stackTraceElements.length; index++) {
            final StackTraceElement element = stackTraceElements[index];
            final String className = element.getClassName();

            if (isLogUtils) {
                if (!LOG_CLASS_NAME.equals(className)) {
                    return element;
                }
            } else if (LOG_CLASS_NAME.equals(className)) {
                isLogUtils = true;
            }
        }

        return null;
    }

    private static String formatStackTraceElement(StackTraceElement elm) {
        if (elm == null) {
            return "";
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("[");

        final String className = getShortClassName(elm.getClassName());
        if (!TextUtils.isEmpty(className)) {
            sb.append(className).append('.');
        }

        sb.append(elm.getMethodName()).append("(L").append(elm.getLineNumber()).append(")] ");

        return sb.toString();
    }

    /**
     * Strips the package: "com.x.Foo" has its last dot at index 5, so the result is "Foo". A name
     * without a dot is returned whole, and nested classes keep their "$" part, as in
     * "Outer$Inner".
     */
    private static String getShortClassName(String className) {
        if (className == null) {
            return null;
        }

        int pos = className.lastIndexOf(".");
        if (pos < 0) {
            pos = 0;
        } else {
            pos++;
        }

        return className.substring(pos);
    }


    private abstract static class LoggerWrapper {

        private final int mLogLevel;

        public LoggerWrapper(int logLevel) {
            mLogLevel = logLevel;
        }

        public boolean isEnabled() {
            return LogUtils.isEnabled();
        }

        /**
         * The check runs on every call, so isEnabled decides message by message whether onLog
         * reaches android.util.Log.
         */
        public void log(String tag, String msg) {
            if (isEnabled()) {
                onLog(tag, msg);
            }
        }

        protected abstract void onLog(String tag, String msg);

    }


    private static final LoggerWrapper VERBOSE_LOGGER = new LoggerWrapper(Log.VERBOSE) {
        @Override
        protected void onLog(String tag, String msg) {
            Log.v(tag, msg);
        }
    };

    private static final LoggerWrapper DEBUG_LOGGER = new LoggerWrapper(Log.DEBUG) {
        @Override
        protected void onLog(String tag, String msg) {
            Log.d(tag, msg);
        }
    };

    private static final LoggerWrapper INFO_LOGGER = new LoggerWrapper(Log.INFO) {
        @Override
        protected void onLog(String tag, String msg) {
            Log.i(tag, msg);
        }
    };

    private static final LoggerWrapper WARN_LOGGER = new LoggerWrapper(Log.WARN) {
        @Override
        protected void onLog(String tag, String msg) {
            Log.w(tag, msg);
        }
    };

    private static final LoggerWrapper ERROR_LOGGER = new LoggerWrapper(Log.ERROR) {
        @Override
        protected void onLog(String tag, String msg) {
            Log.e(tag, msg);
        }
    };

    private static final LoggerWrapper ASSERT_LOGGER = new LoggerWrapper(Log.ASSERT) {
        @Override
        protected void onLog(String tag, String msg) {
            Log.wtf(tag, msg);
        }
    };

}
