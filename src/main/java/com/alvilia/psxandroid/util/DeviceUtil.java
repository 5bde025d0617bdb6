/*
 * Static helpers that read device and build facts from Android's system services, resources and
 * configuration, and that set screen orientation and window flags on an activity. Nothing is
 * cached: each call asks the system again, so results follow rotation, ringer and network changes.
 * The three network-connected checks all end in NetworkUtils. isRemotePlayAvailable and
 * isSlowConnection take their context from RemoteInitializer and answer false while it holds none.
 * The orientation helpers work in order: prepareWindow requests portrait, and applyTabletSettings,
 * called afterwards, replaces that request with sensor rotation.
 */
package com.alvilia.psxandroid.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.alvilia.psxandroid.BuildConfig;
import com.alvilia.psxandroid.remote.RemoteInitializer;

/** Device and build facts the old screens ask for. */
public final class DeviceUtil {

    /**
     * Only static members; no instance is ever made.
     */
    private DeviceUtil() {
    }

    /** The debug screen and debug-only settings are for debug builds. */
    public static boolean isDebugMode() {
        return BuildConfig.DEBUG;
    }

    /** A large or extra-large screen. */
    public static boolean isTablet(Context context) {
        // Masking screenLayout keeps only the size bits. SMALL and NORMAL fall below LARGE, while
        // LARGE and XLARGE pass the comparison.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** A tablet screen follows the device's rotation instead of the phone screens' portrait. */
    public static void applyTabletSettings(Activity activity) {
        // The last requested orientation wins, so this takes effect only when it runs after
        // prepareWindow.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /** The phone screens' window: portrait (a tablet variant applies its own settings after). */
    public static void prepareWindow(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * isNetworkAvailable, isNetworkConnected and isConnected are the same check under three names,
     * so a change in NetworkUtils applies to all of them.
     */
    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }

    public static boolean isConnected(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }

    /** Networking is switched on (not in airplane mode), whether or not a network is reachable. */
    public static boolean isNetworkEnabled(Context context) {
        // Reads the global airplane-mode setting and takes 0 when it is absent. Any non-zero value
        // answers false, even when Wi-Fi has been switched back on inside airplane mode.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
    }

    /** A code-input screen shows as a dialog over a picture of this screen on a tablet. */
    public static boolean isScreenshotRequired(Context context) {
        // Returns exactly isTablet's answer, so changing the tablet test changes this too.
        return isTablet(context);
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        return activity.isInMultiWindowMode();
    }

    /** A screen of its own shows full screen; in multi-window mode it keeps the system bars. */
    public static void setMultiWindowMode(Activity activity, boolean inMultiWindowMode) {
        // FLAG_FULLSCREEN hides the status bar. It is cleared in split screen and added otherwise,
        // so calling this on every mode change keeps the window in step.
        if (inMultiWindowMode) {
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static boolean isLandscape(Context context) {
        // Reads the current configuration, so the answer flips on rotation; an undefined or square
        // orientation counts as not landscape.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The view's laid-out width and height in pixels. */
    public static Point getViewSize(android.view.View view) {
        // Both values are 0 until the view has been laid out.
        return new Point(view.getWidth(), view.getHeight());
    }

    public static boolean hasRearCamera(Context context) {
        // The camera checks only ask the package manager for a declared system feature; no camera
        // is opened.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean hasFrontCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static boolean hasAutoFocus(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    public static int getSmallestScreenWidthPx(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Gives the shorter side of the current display metrics whatever the rotation: a 1080x2340
        // display gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getLargestScreenWidthPx(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The longer side, e.g. 2340 for the same display.
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static float getFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the framework's own dimension resource by name, giving 0 when the platform has
        // none.
        return dimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return dimension(context, "navigation_bar_height");
    }

    /** The screen's size in pixels. */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        // getSize gives the area available to the app, which can leave out system bars, unlike
        // getRealDisplaySize.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * The display's rotation counted from the portrait position: on a device whose natural
     * orientation is landscape (a tablet's) rotation 0 shows landscape, so it is counted as 1.
     */
    public static int getDeviceRotation(Context context, int rotation) {
        Point size = getRealDisplaySize(context);
        boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // getRealSize reports the current, rotated size, so when the device is turned the
        // comparison is swapped back to ask whether the unrotated display is wider. Example: a
        // 1280x800 tablet at ROTATION_0 is not turned and is wider, so 0 becomes 1. The same
        // tablet at ROTATION_90 reports 800x1280, y > x, so 1 becomes 2. A phone at ROTATION_90
        // reporting 2340x1080 keeps 1.
        boolean naturalLandscape = turned ? size.y > size.x : size.x > size.y;
        // Adding one quarter turn modulo 4 wraps ROTATION_270 (3) to 0.
        return naturalLandscape ? (rotation + 1) % 4 : rotation;
    }

    /** The whole display's size in pixels, system bars included. */
    public static Point getRealDisplaySize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    /** Feedback vibrates instead of sounding while the ringer is not on (vibrate or silent mode). */
    public static boolean shouldVibrate(Context context) {
        // Any ringer mode other than normal, vibrate or silent, gives true.
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /** Whether the Remote Play app is on the device (the page shows its entry then). */
    public static boolean isRemotePlayAvailable() {
        // Without a context from RemoteInitializer, the check answers false instead of failing.
        Context context = RemoteInitializer.INSTANCE.getContext();
        return context != null && AppUtils.isInstalled(context, "com.ralverio.remoteplay");
    }

    /** A mobile network of 2G speed (or none known), where loads get more time. */
    public static boolean isSlowConnection() {
        Context context = RemoteInitializer.INSTANCE.getContext();
        // No context, no active network and any non-mobile connection such as Wi-Fi all answer
        // false.
        if (context == null) {
            return false;
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // Only these older mobile subtypes count as slow; every other subtype, unknown ones
        // included, falls to default and answers false.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return true;
            default:
                return false;
        }
    }

    /** 0 on a low-RAM device, 1 with fewer than four cores, else 2: how much the page may show at once. */
    public static int getPerformanceIndex(Context context) {
        // The low-RAM flag is checked before the core count, so a low-RAM eight-core device still
        // gets 0.
        if (((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice()) {
            return 0;
        }
        // Counts the processors the runtime reports now: 8 gives 2, 2 gives 1.
        return Runtime.getRuntime().availableProcessors() < 4 ? 1 : 2;
    }

    private static int dimension(Context context, String name) {
        // getIdentifier searches the framework's dimen resources and returns 0 when the name is
        // absent; that 0 becomes a size of 0 rather than a resource lookup that would throw.
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }
}
