/*
 * Registers a JavaScript object in a web view's pages that posts messages to a WebViewCompat
 * listener.
 */
package webkit;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.Set;

/** Gives the pages of a web view an object that posts messages to the listener. */
public final class WebMessaging {
    private WebMessaging() {
    }

    /**
     * Only pages whose origin matches one of allowedOriginRules get the object named jsObjectName.
     * Callers should check that the feature is supported before calling.
     */
    public static void addListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
            WebViewCompat.WebMessageListener listener) {
        WebViewCompat.addWebMessageListener(webView, jsObjectName, allowedOriginRules, listener);
    }
}
