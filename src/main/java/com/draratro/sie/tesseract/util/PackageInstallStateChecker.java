/*
 * Treats a package as installed only if it has a launchable activity, so an installed app with no
 * launcher entry counts as absent.
 */
package com.draratro.sie.tesseract.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageInstallStateChecker {

    public static boolean isInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        return (packageManager.getLaunchIntentForPackage(packageName) != null);
    }
}
