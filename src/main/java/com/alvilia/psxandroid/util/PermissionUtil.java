/*
 * Static helpers over Android's runtime-permission calls. They check single permissions or lists
 * with checkSelfPermission, check the result array Android delivers after a request, and make the
 * requests. requestPermissions filters its list first, so the user sees only the permissions still
 * missing, and the result array then covers only those.
 */
package com.alvilia.psxandroid.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/** Runtime permission checks and requests of the old screens. */
public final class PermissionUtil {

    private PermissionUtil() {
    }

    /** Every result of a permission request is a grant (and there is at least one). */
    public static boolean isGranted(int[] grantResults) {
        // Android delivers an empty result array when a request is interrupted; that, or null,
        // counts as not granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            // One denial anywhere fails the whole set: {GRANTED, DENIED} gives false.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isGranted(Context context, String permission) {
        // checkSelfPermission reads the app's current grant, so a permission revoked in settings
        // answers false here.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermission(Activity activity, String permission) {
        // Same answer as isGranted(Context, String).
        return isGranted(activity, permission);
    }

    /** Android's answer to a permission request: every permission granted (none asked counts as not). */
    public static boolean isAllGranted(int[] grantResults) {
        // For a non-null array this gives the same result as isGranted(int[]): the loop rejects
        // any denial, and the final length test turns an empty array into false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return grantResults.length > 0;
    }

    public static boolean hasPermissions(Activity activity, List<String> permissions) {
        // An empty list answers true, since nothing is missing.
        for (String permission : permissions) {
            if (!isGranted(activity, permission)) {
                return false;
            }
        }
        return true;
    }

    /** Android would show its rationale for one of them (the user has refused it before). */
    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            // Returns true as soon as one permission wants a rationale; the remaining ones are not
            // asked.
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        // The result arrives later in the activity's onRequestPermissionsResult under requestCode.
        activity.requestPermissions(new String[] {permission}, requestCode);
    }

    /** Asks for those of the permissions not granted yet. */
    public static void requestPermissions(Activity activity, List<String> permissions, int requestCode) {
        // Keeps the not-yet-granted permissions in their given order; duplicates in the input stay
        // duplicated.
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (!isGranted(activity, permission)) {
                missing.add(permission);
            }
        }
        // The results come back under requestCode and line up with this filtered array, not with
        // the list passed in.
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    public static void request(Activity activity, List<String> permissions, int requestCode) {
        // Same as requestPermissions.
        requestPermissions(activity, permissions, requestCode);
    }
}
