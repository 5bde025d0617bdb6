package app.webview.links;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.concurrent.CopyOnWriteArrayList;

import app.logging.AppLog;

import com.alvilia.psxandroid.sso.WebViewDebugHook;

/**
 * Web Url router that will delegate to the respective web url handlers registered to this router.
 *
 */
public class WebUrlRouter {

    /**
     * Copy-on-write, so register and unregister may run while a route is iterating. Iteration
     * follows registration order.
     */
    private final CopyOnWriteArrayList<WebUrlHandler> handlers = new CopyOnWriteArrayList<>();

    /** Debug builds log each routing under the hook's tag too. */
    private static WebViewDebugHook debugHook;

    public static void setDebugHook(WebViewDebugHook hook) {
        debugHook = hook;
    }

    /**
     * The first handler in registration order that claims the Uri wins. Returns null when none
     * does.
     */
    private WebUrlHandler findHandler(Uri uri) {
        for (WebUrlHandler handler : handlers) {
            if (handler.canHandle(uri)) {
                return handler;
            }
        }

        return null;
    }

    public boolean routeUrl(WebView webView, String rawUrl) {

        if (webView == null) {
            AppLog.log("WebView is null.");
            return false;
        }

        if (TextUtils.isEmpty(rawUrl)) {
            AppLog.log("url is null or empty.");
            return false;
        }

        // Uri.parse does not validate, so malformed strings still reach the handlers.
        Uri uri = Uri.parse(rawUrl);

        WebUrlHandler webApp = findHandler(uri);
        if (webApp == null) {
            AppLog.log("outboundUri=" + uri);
            return onUnhandledUrl(webView, uri);
        }

        boolean isHandled = webApp.dispatch(webView, uri);
        AppLog.log("handled=" + isHandled + ", webApp=" + webApp + ", uri=" + uri);
        if (debugHook != null) {
            debugHook.log("handled=" + isHandled + ", webApp=" + webApp + ", uri=" + uri);
        }

        return isHandled;
    }

    /**
     * Registers a web url handler to this router.
     *
     * @param handler
     *            The handler to register.
     */
    public void register(WebUrlHandler handler) {
        if (handler == null) {
            return;
        }

        // Duplicates are kept, and unregister removes one occurrence per call.
        handlers.add(handler);
    }

    /**
     * Unregisters a web url handler from this router.
     *
     * @param handler
     *            The handler to unregister.
     */
    public void unregister(WebUrlHandler handler) {
        if (handler == null) {
            return;
        }

        handlers.remove(handler);
    }

    /**
     * Hook for subclasses to handle a url that was not handled by the registered handlers. Subclasses must override it.
     *
     * @param webView
     *            The {@code WebView} for which the url is meant.
     * @param unhandledUri
     *            The {@code Uri} that was not handled by any registered handler.
     * @return {@code true} if consumed; {@code false} otherwise.
     */
    protected boolean onUnhandledUrl(WebView webView, Uri unhandledUri) {
        // Throws unless overridden, so a URL no handler claims fails on the base router.
        throw new NullPointerException();
    }

}
