/*
 * Builds a view event whose payload joins the caller's data with a snapshot of the WebView's
 * state, read at construction time. The snapshot holds the view id, the url, a loading flag, the
 * title and the back/forward history flags.
 */
package com.draratro.sie.tesseract.ls.react.view.webview.events;

import android.webkit.WebView;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

/**
 * An event that carries the current state of a <code>WebView</code> along with its own data.
 */

public class WebViewEvent extends BaseEvent<WebViewEvent> {
    @Override
    public short getCoalescingKey() {
        return 0;
    }

    @Override
    public boolean canCoalesce() {
        return false;
    }

    public WebViewEvent(String eventName, WebView view, String url, ReadableMap eventData) {
        super(eventName, view.getId(), eventData);
        appendWebViewData(view, url);
    }

    private void appendWebViewData(WebView view, String s) {
        if ( view != null ) {
            WritableMap eventData = getEventData();
            eventData.putDouble("target", view.getId());
            eventData.putString("url", s);
            // Loading is true for any progress other than exactly 100, so a page at 99 reports
            // true. These keys are put after the caller's map was merged, so they overwrite caller
            // keys with the same names.
            eventData.putBoolean("loading", !(view.getProgress() == 100));
            eventData.putString("title", view.getTitle());
            eventData.putBoolean("canGoBack", view.canGoBack());
            eventData.putBoolean("canGoForward", view.canGoForward());
        }
    }
}
