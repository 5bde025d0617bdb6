/*
 * Cancelling the error dialog runs the same two steps as OK: dismiss the dialog, then show the
 * error layout.
 */
package com.alvilia.psxandroid.activity;

import android.content.DialogInterface;

/** The sub web view screen's error dialog canceled: as OK, the page's error layout shows. */
class CancelClickListener implements DialogInterface.OnCancelListener {
    private final SubWebviewActivity activity;

    CancelClickListener(SubWebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.dismissDialog();
        activity.showErrorLayout();
    }
}
