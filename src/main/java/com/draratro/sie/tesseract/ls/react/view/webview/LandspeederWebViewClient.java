/*
 * Decides URL loading through a WebAppClient and reports page loading to JavaScript through a
 * WebViewEventEmitter. The client holds three fixed URI handlers (ignore, blacklist, whitelist)
 * whose pattern sets are filled by the register*UrlPatterns methods, plus per-scope event handlers
 * created on demand. registerWebAppHandlers syncs the per-scope handlers with a given set of
 * scopes. Subclasses must implement onOutboundUri, which both the blacklist handler and the
 * WebAppClient call. mLastLoadFailed suppresses the finish event for a load that reported an
 * error.
 */
package com.draratro.sie.tesseract.ls.react.view.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.uimanager.events.Event;
import com.draratro.sie.tesseract.ls.react.view.webview.events.WebViewEventEmitter;
import com.draratro.sie.tesseract.ls.react.view.webview.events.WebViewEventFactory;
import com.draratro.sie.tesseract.ls.react.view.webview.webapp.EventEmissionWebAppHandlerFactory;
import com.draratro.sie.tesseract.ls.react.view.webview.webapp.UriManageWebAppHandler;
import com.draratro.snei.np.android.webapp.client.util.WebAppClient;
import com.draratro.snei.np.android.webapp.client.util.WebAppHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class LandspeederWebViewClient extends WebViewClient {

    private final WebViewEventEmitter mEventEmitter;

    /**
     * Returning true from onHandleUri reports the URI as handled and takes no action.
     */
    private final UriManageWebAppHandler mUriIgnoreWebAppHandler
                                                            = new UriManageWebAppHandler() {

        @Override
        protected boolean onHandleUri(WebView view, Uri uri) {
            // do ignore
            return true;
        }

        @Override
        protected String getWebAppName() {
            return "UriIgnore";
        }
    };

    /**
     * Passes the URI to the subclass's onOutboundUri and reports it as handled whatever that
     * returns.
     */
    private final UriManageWebAppHandler mUriBlacklistWebAppHandler
                                                             = new UriManageWebAppHandler() {

        @Override
        protected boolean onHandleUri(WebView view, Uri uri) {
            // open outside of the app
            LandspeederWebViewClient.this.onOutboundUri(view, uri);
            return true;
        }

        @Override
        protected String getWebAppName() {
            return "UriBlacklist";
        }
    };

    /**
     * Returning false marks the URI as not handled here.
     */
    private final UriManageWebAppHandler mUriWhitelistWebAppHandler
                                                            = new UriManageWebAppHandler() {

        @Override
        protected boolean onHandleUri(WebView view, Uri uri) {
            // let the WebView load it
            return false;
        }

        @Override
        protected String getWebAppName() {
            return "UriWhitelist";
        }
    };

    /**
     * Sends outbound URIs found by the library to the subclass's onOutboundUri and returns its
     * result.
     */
    private final WebAppClient mWebAppClient = new WebAppClient() {

        @Override
        protected boolean onOutboundUri(WebView webView, Uri uri) {
            return LandspeederWebViewClient.this.onOutboundUri(webView, uri);
        }
    };

    /**
     * Keyed by scope, holding only non-null handlers; a scope already present is never created or
     * registered again.
     */
    private final HashMap<Integer, WebAppHandler> mWebAppHandlerCache = new HashMap<>();
    /**
     * Set by onReceivedError and cleared by onPageStarted, so it covers only the current load.
     */
    private boolean mLastLoadFailed;

    public WebAppClient getWebAppClient() {
        return mWebAppClient;
    }

    /**
     * Example: cache {1, 2} and enabled {2, 3}. Handler 1 is unregistered and dropped, 2 is kept,
     * and 3 is created and registered if the factory returns one.
     */
    public void registerWebAppHandlers(final Set<Integer> enabledScopes) {

        final WebAppClient client = getWebAppClient();

        // Unregister unused event handlers
        for (Iterator<Integer> iterator = mWebAppHandlerCache.keySet().iterator(); iterator.hasNext(); ) {
            final Integer prevHandlerScope = iterator.next();
            if (!enabledScopes.contains(prevHandlerScope)) {
                final WebAppHandler handler = mWebAppHandlerCache.get(prevHandlerScope);
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping over the key set.
                iterator.remove();
                if (handler != null) {
                    client.unregisterHandler(handler);
                }
            }
        }

        // Register new event handlers
        for (Integer newHandlerScope : enabledScopes) {
            if (!mWebAppHandlerCache.containsKey(newHandlerScope)) {

                final WebAppHandler handler = EventEmissionWebAppHandlerFactory.factoryMethod(
                                            newHandlerScope.intValue(), mEventEmitter);

                // A scope the factory returns null for is not cached, so the next call tries it
                // again.
                if (handler != null) {
                    mWebAppHandlerCache.put(newHandlerScope, handler);
                    client.registerHandler(handler);
                }
            }
        }
    }

    public void unregisterAllWebAppHandlers() {
        final WebAppClient client = getWebAppClient();
        for (Map.Entry<Integer, WebAppHandler> entry : mWebAppHandlerCache.entrySet()) {
            final WebAppHandler handler = entry.getValue();
            if (handler != null) {
                client.unregisterHandler(handler);
            }
        }
        // The three fixed URI handlers are not in the cache, so they stay registered.
        mWebAppHandlerCache.clear();
    }

    public void registerIgnoreUrlPatterns(Set<String> patterns) {
        mUriIgnoreWebAppHandler.addPatterns(patterns);
    }

    public void registerWhitelistUrlPatterns(Set<String> patterns) {
        // add here whitelist pattern
        mUriWhitelistWebAppHandler.addPatterns(patterns);
    }

    public void registerBlacklistUrlPatterns(Set<String> patterns) {
        // redirect out of control pattern to open browser
        mUriBlacklistWebAppHandler.addPatterns(patterns);
    }

    /**
     * The fixed handlers are registered here, once for each client instance.
     */
    public LandspeederWebViewClient(WebViewEventEmitter webViewEventEmitter) {
        mEventEmitter = webViewEventEmitter;

        mWebAppClient.registerHandler(mUriIgnoreWebAppHandler);
        mWebAppClient.registerHandler(mUriBlacklistWebAppHandler);
        mWebAppClient.registerHandler(mUriWhitelistWebAppHandler);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return mWebAppClient.dispatchShouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        // Reset so an error from the previous load does not suppress this load's finish event.
        mLastLoadFailed = false;

        final Event event = WebViewEventFactory.newTopLoadingStartEvent(webView, url);
        mEventEmitter.emit(event);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);

        // Example: an error and then a finished callback for the same load emit only the error
        // event.
        if (!mLastLoadFailed) {
            final Event event = WebViewEventFactory.newTopLoadingFinishEvent(webView, url);
            mEventEmitter.emit(event);
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description,
            String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        mLastLoadFailed = true;

        final Event event = WebViewEventFactory.newTopLoadingErrorEvent(webView, failingUrl, errorCode, description);
        mEventEmitter.emit(event);
    }

    /**
     * Implementations return true when they handle the URI; LandspeederWebView opens it in an
     * external browser.
     */
    public abstract boolean onOutboundUri(WebView webView, Uri uri);
}
