/*
 * On every measure pass, reports the height offered by the parent to an optional listener before
 * measuring normally.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CompanionUtilSoftKeyListenerLinearLayout extends LinearLayout {
    public CompanionUtilSoftKeyListenerLinearLayout(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (listener != null) {
            // Called before super.onMeasure and on each pass, so the same height can be reported
            // many times. Without a listener, nothing is reported.
            listener.onSoftKeyShown(height);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface OnSoftKeyShownListener {
        void onSoftKeyShown(int h);
    }

    private OnSoftKeyShownListener listener;

    public void setListener(final OnSoftKeyShownListener l) {
        listener = l;
    }
}
