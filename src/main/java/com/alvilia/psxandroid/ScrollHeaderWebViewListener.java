/*
 * Callback through which ScrollHeaderWebView hands over each touch event it receives, before its
 * own handling.
 */
package com.alvilia.psxandroid;

import android.view.MotionEvent;

public interface ScrollHeaderWebViewListener {
    public abstract void onTouch(MotionEvent m);
}
