package app.webview.links;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Web client to handle navigation to the Online Safety webapp.
 *
 */
public class OnlineSafetyUrlHandler extends WebUrlHandler {

    /**
     * Only https is claimed, and the whole authority must match, so a host with a port is not
     * claimed.
     */
    private static final UrlMatcher onlineSafetyMatcher = new UrlMatcher() {

        private final List<Pattern> patterns = new ArrayList<>();

        {
            patterns.add(Pattern.compile("^onlinesafetyreport\\.([^/?#.]+\\.)*gameportal\\.example$"));
            patterns.add(Pattern.compile("^onlinesafetyreport\\.([^/?#.]+\\.)*gamegrid\\.example$"));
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

    private static final UrlMatcher resultSchemeMatcher = new UrlMatcher() {
        @Override
        public boolean matches(Uri uri) {
            if (uri == null) {
                return false;
            }

            if (!"sieccresult".equals(uri.getScheme())) {
                return false;
            }

            return true;
        }
    };

    /**
     * Always reports handled. Any query on the Uri is passed to onClose unchecked.
     */
    private boolean handleClose(WebView webView, Uri uri) {
        onClose(webView, uri);
        return true;
    }

    /**
     * Missing, empty, non-integer or out-of-range codes return false and skip onError.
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
     * Handles Close and Error
     */
    private boolean handleAuthority(WebView webView, Uri uri) {
        // An empty authority, or any authority other than close or error, is ignored.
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
     * The result scheme is tested first. Either match makes the router pick this handler over
     * later ones.
     */
    @Override
    protected final boolean matchesUrl(Uri uri) {
        if (resultSchemeMatcher.matches(uri)) {
            return true;
        }

        if (onlineSafetyMatcher.matches(uri)) {
            return true;
        }

        return false;
    }

    /**
     * Result-scheme URLs are always consumed, whatever handleAuthority returns, so only close, and
     * error with a valid code, reach the hooks. Matched https hosts return false.
     */
    @Override
    protected boolean handleUrl(WebView webView, Uri uri) {

        if (resultSchemeMatcher.matches(uri)) {
            handleAuthority(webView, uri);
            return true;
        }

        return false;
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
     * When the Activity associated to this web app should be closed, this hook method is called so the client can
     * perform an action.
     *
     * @param webView
     *            The {@code WebView}.
     * @param uri
     *            The {@code Uri} received by the WebView.
     */
    protected void onClose(WebView webView, Uri uri) {
        // Hook for subclasses.
    }

}
