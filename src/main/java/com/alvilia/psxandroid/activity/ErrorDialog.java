/*
 * Builds its layout in code on creation: one row with the icon, then the message text, centred
 * vertically.
 */
package com.alvilia.psxandroid.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The photo viewer's result toast as a dialog: an icon (saved or failed) and a message. */
class ErrorDialog extends Dialog {
    /**
     * Both resources are read once, in onCreate, so they must be set before the dialog is first
     * shown; later changes do not reach the views.
     */
    private int messageResource;
    private int iconResource;

    ErrorDialog(Context context) {
        super(context);
    }

    void setMessageResource(int messageResource) {
        this.messageResource = messageResource;
    }

    void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LinearLayout defaults to horizontal, so the icon sits to the left of the text.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(iconResource);
        TextView message = new TextView(getContext());
        message.setText(messageResource);
        layout.addView(icon);
        layout.addView(message);
        setContentView(layout);
    }
}
