package app.webview.links;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Web client to handle navigation to the store webapp.
 *
 */
public class StoreUrlHandler extends WebUrlHandler {

    /**
     * Only https is claimed, with a whole-authority match. The second pattern accepts store or
     * webcheckout, and the third needs an api label right before gameportal.
     */
    private static final UrlMatcher storeHostMatcher = new UrlMatcher() {

        private final List<Pattern> patterns = new ArrayList<>();

        {
            patterns.add(Pattern.compile("^store\\.([^/?#.]+\\.)*gamevendor\\.example$"));
            patterns.add(Pattern.compile("^(store|webcheckout)\\.([^/?#.]+\\.)*gameportal\\.example$"));
            patterns.add(Pattern.compile("^gameweb\\.([^/?#.]+\\.)*api\\.gameportal\\.example$"));
            patterns.add(Pattern.compile("^store\\.([^/?#.]+\\.)*gamegrid\\.example$"));
        }

        @Override
        public boolean matches(Uri uri) {
            if (uri == null) {
                return false;
            }

            if (!"https".equals(uri.getScheme())) {
                return false;
            }

            String authority = uri.getAuthority();
            if (TextUtils.isEmpty(authority)) {
                return false;
            }

            for (Pattern pattern : patterns) {
                if (pattern.matcher(authority).matches()) {
                    return true;
                }
            }
            return false;
        }

    };

    private static final UrlMatcher sessionSchemeMatcher = new UrlMatcher() {
        @Override
        public boolean matches(Uri uri) {
            if (uri == null) {
                return false;
            }

            if (!"siemsls".equals(uri.getScheme())) {
                return false;
            }

            return true;
        }
    };

    private boolean handleOpenExternalUrl(WebView webView, Uri uri) {

        // getQueryParameter decodes the value. An absent or empty url returns false and no hook
        // runs.
        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        onOpenExternalUrl(webView, Uri.parse(url));
        return true;
    }

    /**
     * Source 1 is the only value passed from this class.
     */
    private boolean handleSignout(WebView webView, Uri uri) {
        onSignout(webView, uri, 1);
        return true;
    }

    /**
     * Handles signout and openexternalurl?url={url}.
     */
    private boolean handleAuthority(WebView webView, Uri uri) {
        String authority = uri.getAuthority();
        if (TextUtils.isEmpty(authority)) {
            return false;
        }

        if (authority.equals("signout")) {
            return handleSignout(webView, uri);
        } else if (authority.equals("openexternalurl")) {
            return handleOpenExternalUrl(webView, uri);
        }

        return false;
    }

    /**
     * The session scheme is checked first. A match here stops the router from asking later
     * handlers.
     */
    @Override
    protected final boolean matchesUrl(Uri uri) {
        if (sessionSchemeMatcher.matches(uri)) {
            return true;
        }

        if (storeHostMatcher.matches(uri)) {
            return true;
        }

        return false;
    }

    /**
     * Session-scheme URLs are always consumed, even for unknown authorities or an empty url
     * parameter. Store hosts return false.
     */
    @Override
    protected boolean handleUrl(WebView webView, Uri uri) {

        if (sessionSchemeMatcher.matches(uri)) {
            handleAuthority(webView, uri);
            return true;
        }

        return false;
    }

    /**
     * When the store web app mentions that a user has signed out, this hook method is called so the client can
     * perform an action. Subclasses must override it.
     *
     * @param webView
     *            The {@code WebView} that has signed out.
     * @param uri
     *            The {@code Uri} received by the WebView.
     * @param source
     *            The source callback being received.
     */
    protected void onSignout(WebView webView, Uri uri, int source) {
        // Throws unless overridden, so a signout link fails on the base class.
        throw new NullPointerException();
    }

    /**
     * When this webapp has returned an external url, this hook method is called so the client can perform an action.
     * Subclasses must override it.
     *
     * @param webView
     *            The {@code WebView} that has returned an external url.
     * @param url
     *            The external url to be processed by the client.
     */
    protected void onOpenExternalUrl(WebView webView, Uri url) {
        // As with onSignout, subclasses must replace this before openexternalurl links arrive.
        throw new NullPointerException();
    }
}
