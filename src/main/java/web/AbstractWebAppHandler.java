/*
 * Decides which URLs loaded in a WebView belong to the web app and routes them. shouldHandleUrl
 * parses the URL and asks isSupportedUri, which accepts the bare root of baseUri, any URI with one
 * of three custom schemes, or an https URI on a listed host. Supported URIs go to handleInboundUri
 * and the rest go to the subclass's handleOutboundUrl. For the custom schemes the authority picks
 * an action: openexternalurl forwards the url query parameter to handleOpenUrl, while error and
 * close become an int passed to handleResultCode.
 */
package web;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import app.util.Logger;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractWebAppHandler {

    private static final String TAG = "AbstractVersaWebAppHandler";

    // Result code reported when the page asks to be closed
    private static final int RESULT_CLOSED = -1895825153;

    // Base value combined with the code of an "error" request
    private static final int ERROR_RESULT_BASE = -2146238464;

    private final Uri appUri;
    /**
     * May be null, in which case no URI counts as the root and only the scheme and host checks can
     * make a URI supported.
     */
    private final Uri baseUri;

    public AbstractWebAppHandler(Uri appUri, Uri baseUri) {
        this.appUri = appUri;
        this.baseUri = baseUri;
    }

    private boolean isBaseUri(Uri uri) {
        if (baseUri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        if (!scheme.equalsIgnoreCase(baseUri.getScheme())) {
            return false;
        }

        String authority = uri.getAuthority();
        if (!authority.equals(baseUri.getAuthority())) {
            return false;
        }

        // A baseUri that carries any path of its own never matches, so every root request is then
        // refused here.
        if (!TextUtils.isEmpty(baseUri.getPath())) {
            return false;
        }

        String path = uri.getPath();
        if (!path.matches("/?")) {
            return false;
        }

        return true;
    }

    /**
     * The scheme comparison is exact and case-sensitive, unlike isBaseUri. A null URI is rejected
     * before any getter is called.
     */
    private static boolean isSneiprlsUri(Uri uri) {
        if (uri == null) {
            return false;
        }

        if (!"sneiprls".equals(uri.getScheme())) {
            return false;
        }

        return true;
    }

    private boolean handleSneiprlsAuthority(WebView webView, Uri uri) {
        String authority = uri.getAuthority();
        if (TextUtils.isEmpty(authority)) {
            return false;
        }

        if (authority.equals("openexternalurl")) {
            return handleSneiprlsOpenUrl(webView, uri);
        } else if (authority.equals("error")) {
            return handleSneiprlsError(webView, uri);
        } else if (authority.equals("close")) {
            return handleSneiprlsClose(webView, uri);
        }

        return false;
    }

    private boolean handleSneiprlsOpenUrl(WebView webView, Uri uri) {
        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        Uri targetUri = Uri.parse(url);

        handleOpenUrl(webView, targetUri);

        return true;
    }

    /**
     * Reads a decimal code such as ?code=42 and combines it with ERROR_RESULT_BASE through
     * CommonReasonCode.makeReasonCode. A missing code, a non-numeric value, or one beyond the int
     * range such as 99999999999 returns false without calling handleResultCode.
     */
    private boolean handleSneiprlsError(WebView webView, Uri uri) {
        String codeString = uri.getQueryParameter("code");
        if (TextUtils.isEmpty(codeString)) {
            return false;
        }

        int errorCode;

        try {
            errorCode = Integer.parseInt(codeString);
        } catch (NumberFormatException e) {
            return false;
        }

        int resultCode = CommonReasonCode.makeReasonCode(ERROR_RESULT_BASE, errorCode);

        handleResultCode(webView, uri, resultCode);

        return true;
    }

    /**
     * Reads nothing from the URI; every close request reports the fixed RESULT_CLOSED code.
     */
    private boolean handleSneiprlsClose(WebView webView, Uri uri) {
        int resultCode = RESULT_CLOSED;

        handleResultCode(webView, uri, resultCode);

        return true;
    }

    private static boolean isSiedsbdwcUri(Uri uri) {
        if (uri == null) {
            return false;
        }

        if (!"siedsbdwc".equals(uri.getScheme())) {
            return false;
        }

        return true;
    }

    /**
     * Same authority dispatch as the sneiprls family, with its own copies of the three handlers.
     * The copies share no code, so editing one family leaves the others unchanged.
     */
    private boolean handleSiedsbdwcAuthority(WebView webView, Uri uri) {
        String authority = uri.getAuthority();
        if (TextUtils.isEmpty(authority)) {
            return false;
        }

        if (authority.equals("openexternalurl")) {
            return handleSiedsbdwcOpenUrl(webView, uri);
        } else if (authority.equals("error")) {
            return handleSiedsbdwcError(webView, uri);
        } else if (authority.equals("close")) {
            return handleSiedsbdwcClose(webView, uri);
        }

        return false;
    }

    private boolean handleSiedsbdwcOpenUrl(WebView webView, Uri uri) {
        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        Uri targetUri = Uri.parse(url);

        handleOpenUrl(webView, targetUri);

        return true;
    }

    private boolean handleSiedsbdwcError(WebView webView, Uri uri) {
        String codeString = uri.getQueryParameter("code");
        if (TextUtils.isEmpty(codeString)) {
            return false;
        }

        int errorCode;

        try {
            errorCode = Integer.parseInt(codeString);
        } catch (NumberFormatException e) {
            return false;
        }

        int resultCode = CommonReasonCode.makeReasonCode(ERROR_RESULT_BASE, errorCode);

        handleResultCode(webView, uri, resultCode);

        return true;
    }

    private boolean handleSiedsbdwcClose(WebView webView, Uri uri) {
        int resultCode = RESULT_CLOSED;

        handleResultCode(webView, uri, resultCode);

        return true;
    }

    private static boolean isScepspcintUri(Uri uri) {
        if (uri == null) {
            return false;
        }

        if (!"scepspcint".equals(uri.getScheme())) {
            return false;
        }

        return true;
    }

    /**
     * The scepspcint family uses the same three actions under different method names. Its
     * openexternalurl, error and close paths behave like those of the other two schemes.
     */
    private boolean handleScepspcintAuthority(WebView webView, Uri uri) {
        String authority = uri.getAuthority();
        if (TextUtils.isEmpty(authority)) {
            return false;
        }

        if (authority.equals("openexternalurl")) {
            return handleOpenExternal(webView, uri);
        } else if (authority.equals("error")) {
            return handleErrorCode(webView, uri);
        } else if (authority.equals("close")) {
            return handleCloseResult(webView, uri);
        }
        return false;
    }

    private boolean handleOpenExternal(WebView webView, Uri uri) {
        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        Uri targetUri = Uri.parse(url);

        handleOpenUrl(webView, targetUri);

        return true;
    }

    private boolean handleErrorCode(WebView webView, Uri uri) {
        String codeString = uri.getQueryParameter("code");
        if (TextUtils.isEmpty(codeString)) {
            return false;
        }

        int errorCode;

        try {
            errorCode = Integer.parseInt(codeString);
        } catch (NumberFormatException e) {
            return false;
        }

        int resultCode = CommonReasonCode.makeReasonCode(ERROR_RESULT_BASE, errorCode);

        handleResultCode(webView, uri, resultCode);

        return true;
    }

    private boolean handleCloseResult(WebView webView, Uri uri) {
        int resultCode = RESULT_CLOSED;

        handleResultCode(webView, uri, resultCode);

        return true;
    }

    private static boolean isScepspcintScheme(Uri uri) {
        return scepspcintHandler.matches(uri);
    }

    /**
     * Each predicate is a stateless static instance that delegates to the matching scheme test, so
     * null URIs and other schemes give false.
     */
    private static final UriPredicate sneiprlsHandler = new UriPredicate() {
        @Override
        public boolean matches(Uri uri) {
            return isSneiprlsUri(uri);
        }
    };

    private static final UriPredicate siedsbdwcHandler = new UriPredicate() {
        @Override
        public boolean matches(Uri uri) {
            return isSiedsbdwcUri(uri);
        }
    };

    private static final UriPredicate scepspcintHandler = new UriPredicate() {
        @Override
        public boolean matches(Uri uri) {
            return isScepspcintUri(uri);
        }
    };

    // Accepts only https URIs whose authority is one of the known account hosts
    private static final UriPredicate httpsHostHandler = new UriPredicate() {

        // Filled once by the instance initializer below when this single anonymous instance is
        // created, and only read afterwards.
        private final List<Pattern> patterns;

        {
            patterns = new ArrayList<>();

            // Each pattern is anchored at both ends and must match the whole authority. The group
            // allows zero or more extra labels between the fixed first label and the fixed suffix:
            // for a pattern ^p\.(group)*s$ the hosts p.s, p.a.s and p.a.b.s match, but a host with
            // a label before p, or with a port such as :443 after s, does not.
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*ac\\.playstation\\.net$"));

            patterns.add(Pattern.compile("^ca\\.([^/?#.]+\\.)*account\\.sony\\.com$"));

            patterns.add(Pattern.compile("^web\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern.compile("^my\\.([^/?#.]+\\.)*account\\.sony\\.com$"));
            patterns.add(Pattern.compile("^link\\.([^/?#.]+\\.)*account\\.sony\\.com$"));

            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));

            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
            // This pattern has no wildcard group, so it accepts exactly one host.
            patterns.add(Pattern.compile("^cert\\.vno\\.co\\.kr$"));

        }

        @Override
        public boolean matches(Uri uri) {
            if (uri == null) {
                return false;
            }

            // The scheme must be exactly "https" in lower case, so http and HTTPS are refused
            // before any pattern is tried.
            String scheme = uri.getScheme();
            if (!"https".equals(scheme)) {
                return false;
            }

            String authority = uri.getAuthority();
            if (TextUtils.isEmpty(authority)) {
                return false;
            }

            // Returns on the first pattern that matches, so their order affects only speed, not
            // the result.
            for (Pattern pattern : patterns) {
                Matcher matcher = pattern.matcher(authority);
                if (matcher.matches()) {
                    return true;
                }
            }
            return false;
        }
    };

    private interface UriPredicate {

        boolean matches(Uri uri);

    }

    /**
     * The checks run in the order root, the three custom schemes, then the https hosts, and the
     * first hit returns true.
     */
    protected boolean isSupportedUri(Uri uri) {
        if (isBaseUri(uri)) {
            return true;
        }

        if (isSneiprlsScheme(uri)) {
            return true;
        }

        if (isSiedsbdwcScheme(uri)) {
            return true;
        }

        if (isScepspcintScheme(uri)) {
            return true;
        }

        if (httpsHostHandler.matches(uri)) {
            return true;
        }

        return false;
    }

    /**
     * Only a null or empty string is screened out here. Any other text is parsed by Uri.parse and
     * judged by isSupportedUri.
     */
    public boolean isSupportedUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            Logger.infoWithFormat(TAG, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(url);

        return isSupportedUri(uri);
    }

    public boolean shouldHandleUrl(WebView webView, String url) {
        if (webView == null) {
            Logger.infoWithFormat(TAG, "WebView is null.");
            return false;
        }

        if (TextUtils.isEmpty(url)) {
            Logger.infoWithFormat(TAG, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(url);

        boolean handled = false;

        if (!isSupportedUri(uri)) {
            handled = handleOutboundUrl(webView, uri);
            Logger.errorWithFormat(TAG, "handled=%b, outboundUri=%s", handled, uri);
        } else {
            handled = handleInboundUri(webView, uri);
            Logger.errorWithFormat(TAG, "handled=%b, inboundUri=%s", handled, uri);
        }

        return handled;
    }

    private boolean isSneiprlsScheme(Uri uri) {
        return sneiprlsHandler.matches(uri);
    }

    private static boolean isSiedsbdwcScheme(Uri uri) {
        return siedsbdwcHandler.matches(uri);
    }

    /**
     * The return value depends on the scheme, not on the authority handler. Base, sneiprls and
     * siedsbdwc URIs report true even when the authority was unknown. A scepspcint URI
     * reports true in the same way. Supported https hosts fall to the else branch and report
     * false.
     */
    protected boolean handleInboundUri(WebView webView, Uri uri) {
        // The branch order mirrors isSupportedUri, so a URI that is both the root and on a listed
        // https host is treated as the root.
        if (isBaseUri(uri)) {
            onRootUrl(webView, uri);
        } else if (isSneiprlsScheme(uri)) {
            handleSneiprlsAuthority(webView, uri);
        } else if (isSiedsbdwcScheme(uri)) {
            handleSiedsbdwcAuthority(webView, uri);
        } else if (isScepspcintScheme(uri)) {
            handleScepspcintAuthority(webView, uri);
            return true;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Receives every URI that isSupportedUri rejects, and its result becomes the return value of
     * shouldHandleUrl.
     */
    protected abstract boolean handleOutboundUrl(WebView webView, Uri uri);

    /**
     * Called only for the bare root of baseUri.
     */
    protected abstract void onRootUrl(WebView webView, Uri uri);

    /**
     * Receives either RESULT_CLOSED or the reason code built from an error request's code
     * parameter, along with the custom-scheme URI that asked for it.
     */
    protected abstract void handleResultCode(WebView webView, Uri uri, int resultCode);

    /**
     * Receives the decoded target taken from the url parameter, not the custom-scheme URI itself.
     */
    protected abstract void handleOpenUrl(WebView webView, Uri uri);
}
