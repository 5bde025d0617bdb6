package com.draratro.sie.tesseract.nativefetch;

import android.content.Context;

import com.draratro.sie.tesseract.util.BuildConfigWrapper;

public final class NativeFetchUtil {

    /**
     * Null until getNpEnv(context, forceUpdate) runs; after that it keeps the value read from the
     * build configuration.
     */
    private static String sNpEnv;

    /**
     * Set the default npEnv from the build configuration.
     */
    private static void initDefaultNpEnv(Context context) {
        sNpEnv = BuildConfigWrapper.getPsnEnv(context);
    }

    /**
     * Get current npEnv settings. null is returned when getter is called before
     * getNpEnv(context, forceUpdate) is called.
     * @return kind of npEnv.
     */
    public static String getNpEnv() {
        return sNpEnv;
    }

    /**
     * Get current npEnv value, initializing it when not yet set.
     * @param context An application context.
     * @param forceUpdate Whether npEnv should be re-initialized.
     */
    public static String getNpEnv(Context context, boolean forceUpdate) {
        // forceUpdate rereads the build configuration; otherwise the first value read stays.
        if (forceUpdate || sNpEnv == null) {
            initDefaultNpEnv(context);
        }
        return sNpEnv;
    }
}
