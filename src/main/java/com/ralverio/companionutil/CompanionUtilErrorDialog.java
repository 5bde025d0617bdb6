/*
 * Builds a dialog without a title in code. A vertical layout holds a message above a button, and
 * the button stays hidden until setButton gives it text and a listener.
 */
package com.ralverio.companionutil;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A message and one button: a tap closes the dialog, then the button's listener decides what follows. */
public class CompanionUtilErrorDialog extends Dialog {
    private final TextView message;
    private final Button button;

    public CompanionUtilErrorDialog(Context context) {
        super(context);
        // requestWindowFeature must run before setContentView, or Android throws when the feature
        // is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(context);
        button = new Button(context);
        // Hidden by default, so a dialog that never gets setButton shows only its message and has
        // to be closed some other way.
        button.setVisibility(View.GONE);
        layout.addView(message);
        layout.addView(button);
        setContentView(layout);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setButton(String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the listener runs lets the listener open another dialog or
                // finish the activity while this one is no longer showing.
                dismiss();
                listener.onClick(v);
            }
        });
        button.setVisibility(View.VISIBLE);
    }
}
