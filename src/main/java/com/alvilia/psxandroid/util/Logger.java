/*
 * Thin static wrappers over android.util.Log. Each short name passes tag and message straight
 * through, and each long name forwards to its short one, so a change to v through e changes both
 * sets.
 */
package com.alvilia.psxandroid.util;

import android.util.Log;

import com.alvilia.psxandroid.BuildConfig;

/**
 * The old screens' log: Android's log under the caller's tag. Both name sets (v/d/i/w/e and
 * verbose/debug/info/warn/error) are in use.
 */
public final class Logger {

    /**
     * The build's debug flag as a constant. The log methods do not check it, so they log in every
     * build.
     */
    public static final boolean DEBUG = BuildConfig.DEBUG;

    private Logger() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }
}
