package com.alvilia.psxandroid;

import android.view.View;
import android.webkit.WebChromeClient;

/** A chrome client whose page video can go full screen (the engine's custom view) and be ended by the app. */
public class BaseChromeClient extends WebChromeClient {
    private CustomViewCallback fullscreen;

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        fullscreen = callback;
    }

    @Override
    public void onHideCustomView() {
        fullscreen = null;
    }

    public boolean isVideoFullscreen() {
        return fullscreen != null;
    }

    public void exitFullscreen() {
        CustomViewCallback callback = fullscreen;
        fullscreen = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
    }
}
