/*
 * Hands a token to the native sceInvert from the scecompanionutil library and logs only that
 * inversion ran, never the token itself.
 */
package com.ralverio.companionutil;

import com.alvilia.psxandroid.util.Logger;

public class CompanionUtilTokenUtil {

    private static final String TAG = CompanionUtilTokenUtil.class.getSimpleName();

    static {
        // Runs once at class initialization, and fails with UnsatisfiedLinkError if the library
        // cannot be loaded.
        System.loadLibrary("scecompanionutil");
    }

    public static String invert(String token) {
        String inverted = sceInvert(token);
        Logger.verbose(TAG + ":invert", "token inverted");
        return inverted;
    }

    public static native String sceInvert(String token);
}
