/*
 * Counts down on a button: each tick rewrites its label with the given text and the seconds left,
 * and when the countdown ends it calls finish() on the instance reached through the owner.
 */
package com.alvilia.psxandroid;

import android.os.CountDownTimer;
import android.widget.Button;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

class Adlfobwedo$4$1 extends CountDownTimer {
    final /* synthetic */ Adlfobwedo$4 owner;
    final /* synthetic */ Button val$button;
    final /* synthetic */ CharSequence val$text;

    Adlfobwedo$4$1(Adlfobwedo$4 outer, long l, long l2, Button button, CharSequence charSequence) {
        super(l, l2);
        this.owner = outer;
        this.val$button = button;
        this.val$text = charSequence;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // toSeconds truncates, so adding one rounds up: with 4999 ms left the label shows 5, not
        // 4.
        this.val$button.setText(String.format(Locale.getDefault(), Adlfobwedo.¢¢ºµ(1677), new Object[]{this.val$text, Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1)}));
    }

    @Override
    public void onFinish() {
        this.owner.this$0.finish();
    }
}
