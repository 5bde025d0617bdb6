/*
 * Builds an AlertDialog with a single button that opens this app's details page in the system
 * settings. setPermissions fills the message with one permission name per line.
 */
package com.alvilia.psxandroid.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.alvilia.psxandroid.R;

/** Tells which refused permissions the photo viewer needs; its button opens the app's settings. */
class PermissionDialog extends AlertDialog {

    PermissionDialog(final Context context) {
        super(context);
        // No negative button is set, so the dialog closes only through this button or by being
        // cancelled.
        setButton(BUTTON_POSITIVE, context.getString(R.string.msg_open_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.getPackageName(), null)));
            }
        });
    }

    void setPermissions(String[] permissions) {
        // The names are joined with newlines into the rationale string's placeholder.
        setMessage(getContext().getString(R.string.msg_permission_rationale, TextUtils.join("\n", permissions)));
    }
}
