/*
 * Handler for grief reports that passes close and error callbacks to JavaScript as
 * customSchemeClose and customSchemeError events. Each callback runs the base handler before
 * emitting.
 */
package com.draratro.sie.tesseract.ls.react.view.webview.webapp;

import android.net.Uri;
import android.webkit.WebView;

import com.facebook.react.uimanager.events.Event;
import com.draratro.sie.tesseract.ls.react.view.webview.events.WebViewEventEmitter;
import com.draratro.sie.tesseract.ls.react.view.webview.events.WebViewEventFactory;
import com.draratro.snei.np.android.webapp.client.util.GriefReportWebAppHandler;

/**
 * Notify the events through <code>WebViewEventEmitter</code>.
 */
public class EventEmissionGriefReportWebAppHandler extends GriefReportWebAppHandler {
    private final WebViewEventEmitter mEventEmitter;

    public EventEmissionGriefReportWebAppHandler(WebViewEventEmitter emitter) {
        super();
        mEventEmitter = emitter;
    }

    @Override
    protected void onClose(WebView webView, Uri uri) {
        // The superclass runs first, and emission happens only while the emitter is active with a
        // dispatcher set.
        super.onClose(webView, uri);
        Event event = WebViewEventFactory.newCustomSchemeCloseEvent(webView, uri);
        mEventEmitter.emit(event);
    }

    @Override
    protected void onError(WebView webView, Uri uri, int code) {
        super.onError(webView, uri, code);
        Event event = WebViewEventFactory.newCustomSchemeErrorEvent(webView, uri, code);
        mEventEmitter.emit(event);
    }
}
