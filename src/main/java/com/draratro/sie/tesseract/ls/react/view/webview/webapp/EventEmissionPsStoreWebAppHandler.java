package com.draratro.sie.tesseract.ls.react.view.webview.webapp;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.WebView;

import com.facebook.react.uimanager.events.Event;
import com.ralverio.ssowebview.ExternalUrlOpener;
import com.draratro.sie.tesseract.ls.react.view.webview.events.WebViewEventEmitter;
import com.draratro.sie.tesseract.ls.react.view.webview.events.WebViewEventFactory;
import com.draratro.snei.np.android.webapp.client.util.StoreWebAppHandler;

/**
 * This <code>StoreWebAppHandler</code> will emit predefined events through <code>WebViewEventEmitter</code>.
 * The event for PsStoreWebView include:
 * <ul>
 *     <li>customSchemeSignedOut</li>
 * </ul>
 */
public class EventEmissionPsStoreWebAppHandler extends StoreWebAppHandler {
    private final WebViewEventEmitter mEventEmitter;

    public EventEmissionPsStoreWebAppHandler(WebViewEventEmitter emitter) {
        super();
        mEventEmitter = emitter;
    }

    /**
     * The base method is not called. The account change is reported to JS only as a signed-out
     * event.
     */
    @Override
    protected void onAccountChange(WebView webView, Uri uri, int historyChangeIdx) {
        // Event when the user account has been changed
        Event event = WebViewEventFactory.newCustomSchemeSignedOutEvent(webView, uri);
        mEventEmitter.emit(event);
    }

    /**
     * The base method is not called. The URI is always handed to an external browser.
     */
    @Override
    protected void onExternalBrowserUri(WebView webView, Uri uri) {
        // Default - launch a external browser
        try {
            // If no activity can open the URI, the exception is caught and the link is ignored.
            ExternalUrlOpener.open(webView.getContext(), uri, true);
        } catch (ActivityNotFoundException e) {
        }
    }
}
