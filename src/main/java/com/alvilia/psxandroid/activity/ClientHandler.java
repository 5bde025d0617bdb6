/*
 * Holds one activity and builds a new alert on each show. The alert lists the permission names
 * line by line, with a button to the app's settings page and a plain cancel. dismiss closes the
 * last dialog shown.
 */
package com.alvilia.psxandroid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.alvilia.psxandroid.R;

/**
 * Why a refused permission is needed: names the permissions and opens the app's settings, where
 * they can be allowed.
 */
class ClientHandler {

    private final Activity activity;
    /**
     * Starts empty, so show called before setPermissionNames gives a message with no names.
     */
    private String[] permissionNames = new String[0];
    private AlertDialog dialog;

    ClientHandler(Activity activity) {
        this.activity = activity;
    }

    void setPermissionNames(String[] names) {
        permissionNames = names;
    }

    void show() {
        // A later show replaces the kept reference, so dismiss reaches only the newest dialog.
        dialog = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.msg_permission_rationale, TextUtils.join("\n", permissionNames)))
                .setPositiveButton(R.string.msg_open_settings, (d, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    void dismiss() {
        if (dialog != null) {
            // Cleared after dismiss, so a second call does nothing.
            dialog.dismiss();
            dialog = null;
        }
    }
}
