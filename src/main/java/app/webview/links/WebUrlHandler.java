package app.webview.links;

import android.net.Uri;
import android.webkit.WebView;

/**
 * Handles different types of web app's url.
 *
 */
public abstract class WebUrlHandler {

    /**
     * Checks whether this web url handler can handles the outbound url.
     *
     * @param uri
     *            The {@code Uri} to be handled.
     * @return {@code true} if this web app can process this url; {@code false} otherwise.
     */
    protected abstract boolean matchesUrl(Uri uri);

    /**
     * Checks whether the {@code Uri} should be handled.
     */
    final boolean canHandle(Uri uri) {
        // Final and package-private, so the router calls only these two methods and subclasses
        // supply behaviour through matchesUrl and handleUrl.
        return matchesUrl(uri);
    }

    /**
     * Dispatches an {@code Uri}.
     */
    final boolean dispatch(WebView webView, Uri uri) {
        // Called only after canHandle returned true for the same Uri in routeUrl.
        return handleUrl(webView, uri);
    }

    /**
     * Handles the outbound url.
     *
     * @param webView
     *            The {@code WebView} for which the url is meant.
     * @param uri
     *            The {@code Uri} to be handled.
     * @return {@code true} if consumed; {@code false} otherwise.
     */
    protected abstract boolean handleUrl(WebView webView, Uri uri);
}
