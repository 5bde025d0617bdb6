package com.alvilia.psxandroid.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.alvilia.psxandroid.BuildConfig;

/** Device and build facts the old screens ask for. */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    /** The debug screen and debug-only settings are for debug builds. */
    public static boolean isDebugMode() {
        return BuildConfig.DEBUG;
    }

    /** A large or extra-large screen. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** A tablet screen follows the device's rotation instead of the phone screens' portrait. */
    public static void applyTabletSettings(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
