/*
 * Reports this app's package name, version name, version code and granted permissions from the
 * package manager. The name and version getters each cache their value on first success and share
 * one cached PackageInfo. Once all three values are cached, the held context is replaced by its
 * application context and the PackageInfo is dropped. Permissions are read fresh on each call.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Reads package details lazily and caches them. The context is swapped for the application
 * context once the package name, version name and version code are all cached.
 */
public class AppInfo {
    /**
     * Each value is null until first read. The version fields stay null while the package lookup
     * fails, so the next call tries again.
     */
    private String versionName;
    private String versionCode;
    private String packageName;

    private Context context;
    private PackageInfo packageInfo;

    public AppInfo(Context context) {
        this.context = context;
    }

    /**
     * Runs after each getter. The three-way check makes the swap happen on whichever getter fills
     * the last missing field, in any order.
     */
    private void releaseContextIfDone() {
        if ((packageName != null) &&
            (versionCode != null) &&
            (versionName != null)) {
            context = context.getApplicationContext();
            packageInfo = null;
        }
    }

    /**
     * Returns the cached PackageInfo or queries it with no extra flags. A NameNotFoundException
     * leaves the cache null, so callers get null and nothing is cached.
     */
    private PackageInfo getPackageInfo2() {
        if (packageInfo != null) {
            return packageInfo;
        }
        PackageManager pm = context.getPackageManager();
        String packageName = getPackageName();

        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }

        return packageInfo;
    }

    public String getVersionName() {
        if (versionName != null) {
            return versionName;
        }
        PackageInfo packageInfo = getPackageInfo2();

        if (packageInfo != null) {
            // A missing versionName is stored as an empty string so that it still counts as
            // cached.
            versionName = (packageInfo.versionName != null) ? packageInfo.versionName : "";
        }
        releaseContextIfDone();
        return versionName;
    }

    public String getBuildType() {
        return "production";
    }

    public String getVersionCode() {
        if (versionCode != null) {
            return versionCode;
        }
        PackageInfo packageInfo = getPackageInfo2();

        if (packageInfo != null) {
            // API 28 and later expose the full long version code, which includes the major part.
            // Older APIs only have the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = String.valueOf(packageInfo.getLongVersionCode());
            } else {
                versionCode = String.valueOf(packageInfo.versionCode);
            }
        }
        releaseContextIfDone();
        return versionCode;
    }

    public String getPackageName() {
        if (packageName != null) {
            return packageName;
        }
        packageName = context.getPackageName();
        releaseContextIfDone();
        return packageName;
    }

    public String getRequestedPermissions() {
        // Builds a comma-terminated list: two granted permissions A and B give "A,B,". Any
        // exception returns whatever was appended so far, often an empty string.
        StringBuffer result = new StringBuffer();

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                // Only permissions whose flag has REQUESTED_PERMISSION_GRANTED set are kept.
                // Permissions that were requested but not granted are skipped.
                if ((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    String permission = packageInfo.requestedPermissions[i];
                    result.append(permission);
                    result.append(",");
                }
            }
        } catch (Exception e) {
        }

        return result.toString();
    }

    public Boolean isDebuggable() {
        return false;
    }

}
