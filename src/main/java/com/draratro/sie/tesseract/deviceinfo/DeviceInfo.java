/*
 * Package-private static device checks. The tablet test is handed to a new app.device.DeviceInfo
 * on each call. The notch test reads the display cutout from the root insets of the activity's
 * window.
 */
package com.draratro.sie.tesseract.deviceinfo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.WindowInsets;

/**
 * The device checks of the device-info module and the orientation lock: the tablet check is the
 * app's own (app.device.DeviceInfo); a notch is a display cutout of the activity's window.
 */
final class DeviceInfo {

    private DeviceInfo() {
    }

    static boolean isTablet(Context context) {
        // A new instance is made per call; nothing is cached.
        return new app.device.DeviceInfo(context).isTablet();
    }

    /**
     * False without an activity, before API 28, or while the window has no insets yet.
     */
    static boolean hasNotch(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        // Root insets exist only once the decor view is attached, so an early call answers false
        // even on a device with a cutout.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }
}
