/*
 * Locks an Activity to portrait only on phones. A null activity, or a device that DeviceInfo
 * treats as a tablet, keeps its current requested orientation.
 */
package com.draratro.sie.tesseract.deviceinfo;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class DeviceOrientation {

    public static void lockPortraitIfPhone(final Activity aTargetActivity) {

        if (null == aTargetActivity) {
            return;
        }

        if (DeviceInfo.isTablet(aTargetActivity)) {
            return;
        }

        aTargetActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

}
