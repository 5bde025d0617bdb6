/*
 * Runs the same two steps as CancelClickListener, so OK and cancel leave the screen in one state:
 * the dialog is dismissed, then the error layout shows.
 */
package com.alvilia.psxandroid.activity;

import android.view.View;

/** OK of the sub web view screen's error dialog: the dialog closes and the page's error layout shows. */
class OkClickListener implements View.OnClickListener {
    private final SubWebviewActivity activity;

    OkClickListener(SubWebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dismissDialog();
        activity.showErrorLayout();
    }
}
