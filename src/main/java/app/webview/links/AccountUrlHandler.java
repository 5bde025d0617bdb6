package app.webview.links;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Web client to handle navigation to the account webapp.
 *
 */
public class AccountUrlHandler extends WebUrlHandler {

    /**
     * Only https is claimed. The whole authority must match a pattern, so a port or user info
     * makes the match fail. Each middle label excludes dots, slashes, ? and #.
     */
    private static final UrlMatcher accountHostMatcher = new UrlMatcher() {

        private final List<Pattern> patterns = new ArrayList<>();

        {
            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*gamevendor\\.example$"));
            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*gameportal\\.example$"));
            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*gamegrid\\.example$"));
            patterns.add(Pattern.compile("^my\\.([^/?#.]+\\.)*members\\.brand\\.example$"));
            patterns.add(Pattern.compile("^cert\\.verify\\.example$"));
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*gamevendor\\.example$"));
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*gameportal\\.example$"));
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*gamegrid\\.example$"));
            patterns.add(Pattern.compile("^ca\\.([^/?#.]+\\.)*members\\.brand\\.example$"));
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

    private static final UrlMatcher appSchemeMatcher = new UrlMatcher() {
        @Override
        public boolean matches(Uri uri) {
            if (uri == null) {
                return false;
            }

            if (!"scepsappint".equals(uri.getScheme())) {
                return false;
            }

            return true;
        }
    };

    private static final UrlMatcher tokenSchemeMatcher = new UrlMatcher() {
        @Override
        public boolean matches(Uri uri) {
            if (uri == null) {
                return false;
            }

            if (!"sneiprls".equals(uri.getScheme())) {
                return false;
            }

            return true;
        }
    };

    /**
     * Always reports handled. onClose gets the full Uri with no query checks.
     */
    private boolean handleClose(WebView webView, Uri uri) {
        onClose(webView, uri);
        return true;
    }

    /**
     * Returns false without calling onError when code is absent, empty, not an integer or outside
     * the int range.
     */
    private boolean handleError(WebView webView, Uri uri) {

        String codeStr = uri.getQueryParameter("code");
        if (TextUtils.isEmpty(codeStr)) {
            return false;
        }

        int code;
        try {
            code = Integer.parseInt(codeStr);
        } catch (NumberFormatException ex) {
            return false;
        }

        onError(webView, uri, code);
        return true;
    }

    /**
     * Handles close and error?code={code}.
     */
    private boolean handleCloseOrError(WebView webView, Uri uri) {
        String authority = uri.getAuthority();
        if (TextUtils.isEmpty(authority)) {
            return false;
        }

        if (authority.equals("close")) {
            return handleClose(webView, uri);
        } else if (authority.equals("error")) {
            return handleError(webView, uri);
        }

        return false;
    }

    /**
     * Handles openexternalurl?url={url}.
     */
    private boolean handleOpenExternalUrl(WebView webView, Uri uri) {

        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // getQueryParameter decodes the value before it is parsed into a Uri.
        onOpenExternalUrl(webView, Uri.parse(url));
        return true;
    }

    /**
     * Handles the openexternalurl, error and close authorities.
     */
    private boolean handleAccountAuthority(WebView webView, Uri uri) {
        // Unlike handleCloseOrError, this path also accepts openexternalurl.
        String authority = uri.getAuthority();
        if (TextUtils.isEmpty(authority)) {
            return false;
        }

        if (authority.equals("openexternalurl")) {
            return handleOpenExternalUrl(webView, uri);
        } else if (authority.equals("error")) {
            return handleError(webView, uri);
        } else if (authority.equals("close")) {
            return handleClose(webView, uri);
        }

        return false;
    }

    private static boolean isAppScheme(Uri uri) {
        if (!appSchemeMatcher.matches(uri)) {
            return false;
        }
        return true;
    }

    private static boolean isTokenScheme(Uri uri) {
        if (!tokenSchemeMatcher.matches(uri)) {
            return false;
        }
        return true;
    }

    /**
     * Custom schemes are tested before hosts. A URL claimed here stops the router from asking
     * later handlers.
     */
    @Override
    protected final boolean matchesUrl(Uri uri) {
        if (isAppScheme(uri)) {
            return true;
        }

        if (isTokenScheme(uri)) {
            return true;
        }

        if (accountHostMatcher.matches(uri)) {
            return true;
        }

        return false;
    }

    /**
     * Both custom schemes are always consumed, even when the authority is unknown or the
     * sub-handler returns false, so the WebView never loads them. Matched https hosts return false
     * here and are left to the caller.
     */
    @Override
    protected boolean handleUrl(WebView webView, Uri uri) {

        if (isAppScheme(uri)) {
            handleCloseOrError(webView, uri);
            return true;
        }

        if (isTokenScheme(uri)) {
            handleAccountAuthority(webView, uri);
            return true;
        }

        return false;
    }

    /**
     * When this webapp has been invoked with an external url, this hook method is called so the client can perform an
     * action. Subclasses must override it.
     *
     * @param webView
     *            The {@code WebView} that has returned an external url.
     * @param url
     *            The external url to be processed by the client.
     */
    protected void onOpenExternalUrl(WebView webView, Uri url) {
        // Throws unless a subclass overrides it, so an openexternalurl link that reaches the base
        // class fails.
        throw new NullPointerException();
    }

    /**
     * When this webapp has returned an error, this hook method is called so the client can perform an action.
     *
     * @param webView
     *            The {@code WebView} that has returned an error.
     * @param uri
     *            The {@code Uri} received by the WebView.
     * @param errorCode
     *            The error code to be processed by the client.
     */
    protected void onError(WebView webView, Uri uri, int errorCode) {
        // Hook for subclasses.
    }

    /**
     * When this webapp has closed, this hook method is called so the client can perform an action.
     *
     * @param webView
     *            The {@code WebView} that has returned from the provider's website.
     * @param uri
     *            The {@code Uri} received by the WebView.
     */
    protected void onClose(WebView webView, Uri uri) {
        // Hook for subclasses.
    }

}
