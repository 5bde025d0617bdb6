/*
 * Handler for the account web app that forwards close and error callbacks to JavaScript as
 * customSchemeClose and customSchemeError events through the shared emitter. Each of these
 * callbacks runs the base handler first and then emits. Whether an event reaches JavaScript
 * depends on the emitter being active and having a dispatcher; otherwise emit does nothing.
 */
package com.draratro.sie.tesseract.ls.react.view.webview.webapp;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.WebView;

import com.facebook.react.uimanager.events.Event;
import com.ralverio.ssowebview.ExternalUrlOpener;
import com.draratro.sie.tesseract.ls.react.view.webview.events.WebViewEventEmitter;
import com.draratro.sie.tesseract.ls.react.view.webview.events.WebViewEventFactory;
import com.draratro.snei.np.android.webapp.client.util.AccountWebAppHandler;

/**
 * Fired different events through <code>WebViewEventEmitter</code>.
 * The events for Podracer include:
 * <ul>
 *     <li>customSchemeClose</li>
 *     <li>customSchemeError</li>
 * </ul>
 */
public class EventEmissionAccountWebAppHandler extends AccountWebAppHandler {
    private final WebViewEventEmitter mEventEmitter;

    public EventEmissionAccountWebAppHandler(WebViewEventEmitter emitter) {
        super();
        mEventEmitter = emitter;
    }


    @Override
    protected void onClose(WebView webView, Uri uri) {
        // The base behavior runs before the event is built, so JavaScript is notified only after
        // the superclass has handled the close.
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

    @Override
    protected void onExternalBrowserUri(WebView webView, Uri uri) {
        // Default - launch a external browser
        try {
            // The superclass method is not called; this replaces it. An ActivityNotFoundException,
            // raised when no app can open the uri, is caught, so the callback returns normally.
            ExternalUrlOpener.open(webView.getContext(), uri, true);
        } catch (ActivityNotFoundException e) {
        }
    }
}
