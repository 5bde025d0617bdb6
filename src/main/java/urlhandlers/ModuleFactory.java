/*
 * Builds the URL handler for one supported web app, picked by a numeric id. Each case returns an
 * anonymous subclass of the app's handler that overrides only the callbacks that app needs.
 * Sign-out, error and close callbacks become custom scheme events dispatched through the EventGate
 * passed to create. External links go through openOutside, which opens the URL outside the web
 * view and logs, rather than throws, when no activity can take it. The social handler is returned
 * as it is, with nothing overridden.
 */
package urlhandlers;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.WebView;

import app.logging.AppLog;
import app.webview.links.AccountUrlHandler;
import app.webview.links.OnlineSafetyUrlHandler;
import app.webview.links.SocialUrlHandler;
import app.webview.links.StoreUrlHandler;
import app.webview.links.WebUrlHandler;

import com.ralverio.ssowebview.ExternalUrlOpener;

import webview.events.EventGate;
import webview.events.WebViewEvents;

/**
 * The URL handlers of the web apps a web view supports, by id: 1 store, 2 account, 4 online safety,
 * 5 social. Their commands reach JavaScript as the web view's custom scheme events.
 */
public final class ModuleFactory {
    /**
     * The ids are not consecutive: 3 has no case, so create returns null for it, as it does for
     * any other unknown id.
     */
    public static final int STORE = 1;
    public static final int ACCOUNT = 2;
    public static final int ONLINE_SAFETY = 4;
    public static final int SOCIAL = 5;

    private ModuleFactory() {
    }

    /**
     * The id must not be null, because the switch unboxes the Integer. Callers must check for a
     * null result, which an unknown id produces.
     */
    public static WebUrlHandler create(Integer id, final EventGate events) {
        switch (id) {
            case STORE:
                // Only sign-out and external links are overridden here, so the store handler keeps
                // its own behaviour for every other callback.
                return new StoreUrlHandler() {
                    @Override
                    protected void onSignout(WebView webView, Uri uri, int source) {
                        // The source argument is not passed on: the event carries only the web
                        // view and the URI.
                        events.dispatch(WebViewEvents.createCustomSchemeSignedOutEvent(webView, uri));
                    }

                    @Override
                    protected void onOpenExternalUrl(WebView webView, Uri url) {
                        openOutside(webView, url);
                    }
                };
            case ACCOUNT:
                return new AccountUrlHandler() {
                    @Override
                    protected void onOpenExternalUrl(WebView webView, Uri url) {
                        openOutside(webView, url);
                    }

                    @Override
                    protected void onError(WebView webView, Uri uri, int errorCode) {
                        // The error code is passed into the event unchanged, so JavaScript
                        // receives the same number the handler reported.
                        events.dispatch(WebViewEvents.createCustomSchemeErrorEvent(webView, uri, errorCode));
                    }

                    @Override
                    protected void onClose(WebView webView, Uri uri) {
                        events.dispatch(WebViewEvents.createCustomSchemeCloseEvent(webView, uri));
                    }
                };
            case ONLINE_SAFETY:
                return new OnlineSafetyUrlHandler() {
                    @Override
                    protected void onError(WebView webView, Uri uri, int errorCode) {
                        events.dispatch(WebViewEvents.createCustomSchemeErrorEvent(webView, uri, errorCode));
                    }

                    @Override
                    protected void onClose(WebView webView, Uri uri) {
                        events.dispatch(WebViewEvents.createCustomSchemeCloseEvent(webView, uri));
                    }
                };
            case SOCIAL:
                // The social handler gets no EventGate, so none of its callbacks reach JavaScript
                // through this factory.
                return new SocialUrlHandler();
            default:
                return null;
        }
    }

    /**
     * Shared by the store and account handlers, so both treat external links the same way.
     */
    private static void openOutside(WebView webView, Uri url) {
        try {
            // Uses the web view's own Context to start the activity. The false flag is passed to
            // ExternalUrlOpener as it stands.
            ExternalUrlOpener.open(webView.getContext(), url, false);
        } catch (ActivityNotFoundException e) {
            // A missing handler app is only logged, so a link that nothing can open fails quietly
            // instead of crashing the web view.
            AppLog.log("no activity for " + url);
        }
    }
}
