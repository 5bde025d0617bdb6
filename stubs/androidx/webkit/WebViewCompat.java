/*
 * Stand-in for androidx.webkit's WebViewCompat (androidx.webkit:webkit is not served by the registry here).
 * addWebMessageListener is built on the platform WebView: the page gets an object of the given name whose
 * postMessage(data) reaches the listener on the main thread, from an origin the rules allow ("*" allows
 * all); a reply is dispatched to the page object as a "message" event.
 */
package androidx.webkit;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.Set;

public final class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                JavaScriptReplyProxy replyProxy);
    }

    private WebViewCompat() {
    }

    public static void addWebMessageListener(final WebView webView, final String jsObjectName,
            final Set<String> allowedOriginRules, final WebMessageListener listener) {
        final JavaScriptReplyProxy reply = new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String message) {
                webView.evaluateJavascript(jsObjectName + ".dispatchEvent(new MessageEvent('message', {data: "
                        + JSONObject.quote(message) + "}));", null);
            }
        };
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(final String data) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        String url = webView.getUrl();
                        Uri page = url == null ? Uri.EMPTY : Uri.parse(url);
                        Uri origin = Uri.parse(page.getScheme() + "://" + page.getAuthority());
                        if (allowedOriginRules.contains("*") || allowedOriginRules.contains(origin.toString())) {
                            listener.onPostMessage(webView, new WebMessageCompat(data), origin, true, reply);
                        }
                    }
                });
            }
        }, jsObjectName);
    }
}
