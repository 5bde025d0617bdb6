/*
 * Builds a dialog without a title in code: a vertical layout of message, title, OK and Cancel.
 * Callers fill in the texts and attach one listener to each button.
 */
package com.ralverio.companionutil;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A question with a title (and subtitle): OK and Cancel, each with the listener it is given. */
public class ConfirmDialog extends Dialog {
    private final TextView title;
    private final TextView message;
    private final Button positive;
    private final Button negative;

    public ConfirmDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The message is added before the title, so it shows above it.
        message = new TextView(context);
        title = new TextView(context);
        positive = new Button(context);
        negative = new Button(context);
        // Uses the platform's OK and Cancel strings, so the buttons follow the device's language.
        positive.setText(android.R.string.ok);
        negative.setText(android.R.string.cancel);
        layout.addView(message);
        layout.addView(title);
        layout.addView(positive);
        layout.addView(negative);
        setContentView(layout);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    /**
     * An overload, not an override of Dialog.setTitle(CharSequence): a String argument picks this
     * version, which writes into the layout's own title view, since the window title bar was
     * removed.
     */
    public void setTitle(String text) {
        title.setText(text);
    }

    public void setTitleAndSubtitle(String text, String subtitle) {
        // Example: ("Power off", "Living room") shows two lines, Power off and then Living room.
        title.setText(text + "\n" + subtitle);
    }

    /**
     * Unlike CompanionUtilErrorDialog, neither button dismisses the dialog by itself, so a
     * listener must call dismiss if the dialog should close.
     */
    public void setPositiveListener(View.OnClickListener listener) {
        positive.setOnClickListener(listener);
    }

    public void setNegativeListener(View.OnClickListener listener) {
        negative.setOnClickListener(listener);
    }
}
