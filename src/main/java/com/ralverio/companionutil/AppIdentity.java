/*
 * Fixes the console platform as a compile-time constant and reports whether the build is a debug
 * build.
 */
package com.ralverio.companionutil;

import android.content.Context;

/** Which console platform the app is made for, which picks its client values (2 or another). */
public final class AppIdentity {

    /** The consoles this app finds and connects to ("ORBIS"): the platform the session service initializes with. */
    static final int TARGET_PLATFORM = 1;

    private AppIdentity() {
    }

    /** A release build keeps its pages out of screenshots (the in-app browser's FLAG_SECURE). */
    public static boolean isSecureMode() {
        // Reads the generated BuildConfig of the app module, so a debug build returns false.
        return !com.alvilia.psxandroid.BuildConfig.DEBUG;
    }

    public static int getTargetPlatform(Context context) {
        // Returns the constant, whatever the context.
        return TARGET_PLATFORM;
    }

    /** The platform the app is made for is one the library has client values for (2, or the other). */
    public static boolean isSupported() {
        // Both sides compare constants, so with TARGET_PLATFORM at 1 this is always true.
        return TARGET_PLATFORM == 1 || TARGET_PLATFORM == 2;
    }
}
