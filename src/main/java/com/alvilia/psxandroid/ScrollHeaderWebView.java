/*
 * A WebView, built on VideoEnabledWebView so it keeps that class's video-end handling, that
 * reports each touch event to one optional listener before the normal WebView touch handling runs.
 */
package com.alvilia.psxandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollHeaderWebView extends VideoEnabledWebView {

    public ScrollHeaderWebView(Context context) {
        super(context);
    }

    public ScrollHeaderWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollHeaderWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private ScrollHeaderWebViewListener mWebViewListener;

    public void setWebViewListener(ScrollHeaderWebViewListener l) {
        mWebViewListener = l;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent m){
        // The listener returns nothing, so it cannot consume the event; the WebView handles every
        // touch whether or not a listener is set.
        if (mWebViewListener != null) {
            mWebViewListener.onTouch(m);
        }
        return super.onTouchEvent(m);
    }
}
