/*
 * Routes URL loads coming from a WebView to subclass callbacks. dispatchShouldOverrideUrlLoading
 * asks onValidateUri whether a URI is inbound and sends rejected ones to onOutboundUri. Inbound
 * ones go through onHandleUri, which reports base-URI redirects, runs sneiprls-scheme actions, or
 * sends one account-creation redirect to an external browser. The host filters and the redirect
 * matcher are static and built once, so all instances share them.
 */
package com.draratro.snei.np.android.sso.share.webview;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractVersaWebAppHandler {

    private static final String LOG_TAG = "AbstractVersaWebAppHandler";

    private final static RedirectPairMatcher redirectMatcher = new RedirectPairMatcher();

    private final Uri serviceUri;
    private final Uri baseUri;

    /**
     * Either URI may be null: a null baseUri makes matchesBaseUri always false, and a null
     * serviceUri makes getServiceEntity return an empty string.
     */
    public AbstractVersaWebAppHandler(final Uri serviceUri, final Uri baseUri) {
        this.serviceUri = serviceUri;
        this.baseUri = baseUri;
    }

    public boolean validateUrl(final String url) {
        if (TextUtils.isEmpty(url)) {
            NpLog.debug(LOG_TAG, "url is null or empty.");
            return false;
        }

        final Uri uri = Uri.parse(url);

        return onValidateUri(uri);
    }

    /**
     * Follows the WebView convention: true means the URL was consumed and must not load, false
     * lets the WebView load it. An accepted page that onHandleUri does not recognise returns false
     * and loads normally.
     */
    public boolean dispatchShouldOverrideUrlLoading(final WebView view, final String url) {
        if (view == null) {
            NpLog.debug(LOG_TAG, "WebView is null.");
            return false;
        }

        if (TextUtils.isEmpty(url)) {
            NpLog.debug(LOG_TAG, "url is null or empty.");
            return false;
        }

        final Uri uri = Uri.parse(url);
        boolean result;

        if (!onValidateUri(uri)) {
            result = onOutboundUri(view, uri);

            NpLog.trace(LOG_TAG, "handled=%b, outboundUri=%s", Boolean.valueOf(result), uri);
        }
        else {
            result = onHandleUri(view, uri);

            NpLog.trace(LOG_TAG, "handled=%b, inboundUri=%s", Boolean.valueOf(result), uri);
        }

        return result;
    }

    /**
     * Receives every URI that onValidateUri rejects; its result is returned to the WebView
     * unchanged.
     */
    protected abstract boolean onOutboundUri(WebView view, Uri uri);

    /**
     * Called from the openexternalurl action and from handleCreateKoreaAccountUri when a URI
     * should open outside the WebView.
     */
    protected abstract void onExternalBrowserUri(WebView view, Uri uri);

    protected abstract void onRedirect(WebView view, Uri uri);

    /**
     * Called for the error and close actions with the reason code those handlers compute.
     */
    protected abstract void onError(WebView view, Uri uri, int reasonCode);

    /**
     * Accepts a URI when it targets the base URI, uses the sneiprls scheme, or is an https URI
     * whose authority fully matches a host pattern. Overriding this also changes which URIs reach
     * onHandleUri.
     */
    protected boolean onValidateUri(final Uri uri) {
        if (matchesBaseUri(uri)) {
            return true;
        }

        if (isSneiprlsUri(uri)) {
            return true;
        }

        if (sonyHostFilter.accepts(uri)) {
            return true;
        }

        return false;
    }

    /**
     * The first two checks mirror onValidateUri. A sneiprls URI counts as handled even when
     * dispatchHostAction recognises no action, so unknown actions are consumed rather than loaded.
     */
    protected boolean onHandleUri(final WebView view, final Uri uri) {
        if (matchesBaseUri(uri)) {
            onRedirect(view, uri);
            return true;
        }

        if (isSneiprlsUri(uri)) {
            dispatchHostAction(view, uri);
            return true;
        }

        if (matchesPageRedirect(view, uri)) {
            handleCreateKoreaAccountUri(view, uri);
            return true;
        }

        return false;
    }

    /**
     * Keeps the scheme, authority and fragment of the intercepted URI but replaces its path and
     * query, adding the ko_KR locale and the service entity from serviceUri.
     */
    protected void handleCreateKoreaAccountUri(final WebView view, final Uri uri) {
        final Uri.Builder builder = uri.buildUpon();

        builder.path("liquid/reg/account/create-account!input.action");

        builder.clearQuery();
        builder.appendQueryParameter("request_locale", Locale.KOREA.toString());
        builder.appendQueryParameter("service-entity", getServiceEntity());

        onExternalBrowserUri(view, builder.build());
    }

    /**
     * Extracts VALUE from a service_entity parameter of the form urn:service-entity:VALUE and
     * returns "" on any mismatch. For "urn:service-entity:abc" the first colon in
     * "service-entity:abc" is at index 14, so the name is "service-entity" and the result is
     * "abc".
     */
    private String getServiceEntity() {
        if (this.serviceUri == null) {
            return "";
        }

        final String serviceEntityStr = this.serviceUri.getQueryParameter("service_entity");

        if (TextUtils.isEmpty(serviceEntityStr)) {
            return "";
        }

        final Uri serviceEntityUri = Uri.parse(serviceEntityStr);
        final String scheme = serviceEntityUri.getScheme();

        if (!"urn".equals(scheme)) {
            return "";
        }

        final String serviceEntityNameAndValue = serviceEntityUri.getSchemeSpecificPart();

        if (TextUtils.isEmpty(serviceEntityNameAndValue)) {
            return "";
        }

        final int colonAt = serviceEntityNameAndValue.indexOf(":");

        if (colonAt < 0) {
            return "";
        }

        final String serviceEntityName = serviceEntityNameAndValue.substring(0, colonAt);

        if (!"service-entity".equals(serviceEntityName)) {
            return "";
        }

        final String serviceEntityValue = serviceEntityNameAndValue.substring(colonAt + 1);

        return serviceEntityValue;
    }

    /**
     * The scheme is compared case-insensitively while authority and path must match exactly; query
     * and fragment are ignored, so a callback carrying extra parameters still matches.
     */
    private boolean matchesBaseUri(final Uri inputUri) {
        return this.baseUri != null
                && inputUri.getScheme().equalsIgnoreCase(this.baseUri.getScheme())
                && inputUri.getAuthority().equals(this.baseUri.getAuthority())
                && inputUri.getPath().equals(this.baseUri.getPath());
    }

    /**
     * The origin is the WebView's current URL, so this tests the step from the displayed page to
     * the requested one; with no current URL it never matches.
     */
    private boolean matchesPageRedirect(final WebView view, final Uri uri) {
        final String originUrl = view.getUrl();

        if (TextUtils.isEmpty(originUrl)) {
            return false;
        }

        final Uri originUri = Uri.parse(originUrl);
        return redirectMatcher.matchesCreateAccountPair(originUri, uri);
    }

    private static interface UriFilter {
        boolean accepts(final Uri uri);
    }

    /**
     * Recognises the step from the create-account page to the multi-part EULA page on a single
     * account host.
     */
    private static final class RedirectPairMatcher {

        private final List<Pattern> patterns = new ArrayList<Pattern>();

        private RedirectPairMatcher() {
            // Anchored host patterns accept zero or more whole labels between the prefix and the
            // domain. For example, "account.ralverio.com" and "account.x.y.ralverio.com"
            // both match.
            patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
        }

        /**
         * Both URIs must be https and share one non-empty authority, which must fully match an
         * account-host pattern, and the paths must be the create-account page followed by the EULA
         * page. An authority with a port never matches, because matches() needs the whole string.
         */
        public boolean matchesCreateAccountPair(Uri uri1, Uri uri2) {
            if (uri1 == null || uri2 == null) {
                return false;
            }

            if (!"https".equals(uri1.getScheme()) || !"https".equals(uri2.getScheme())) {
                return false;
            }

            final String authority1 = uri1.getAuthority();

            if (TextUtils.isEmpty(authority1)) {
                return false;
            }

            if (!authority1.equals(uri2.getAuthority())) {
                return false;
            }

            final String path1 = uri1.getPath();
            final String path2 = uri2.getPath();

            boolean result = false;

            for (final Pattern pattern : patterns) {
                final Matcher authority1Matcher = pattern.matcher(authority1);

                if (authority1Matcher.matches()
                        && "/external/create-account!input.action".equals(path1)
                        && "/external/multi-part-eula!input.action".equals(path2)) {
                    result = true;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * Accepts https URIs whose whole authority matches a pattern: auth.api., account. or id. hosts
     * under three domains, each allowing extra labels before the domain, plus one exact host.
     */
    private static UriFilter sonyHostFilter = new UriFilter() {

        private final List<Pattern> patterns = new ArrayList<Pattern>();

        {
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));

            patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));

            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));

            // This pattern has no repeated label group, so subdomains of this host are not
            // accepted.
            patterns.add(Pattern.compile("^cert\\.vno\\.co\\.kr$"));
        }

        @Override
        public boolean accepts(final Uri uri) {
            if (uri == null) {
                return false;
            }

            if (!"https".equals(uri.getScheme())) {
                return false;
            }

            final String authority = uri.getAuthority();

            if (TextUtils.isEmpty(authority)) {
                return false;
            }

            for (final Pattern pattern : patterns) {
                final Matcher m = pattern.matcher(authority);

                if (m.matches()) {
                    return true;
                }
            }

            return false;
        }

    };

    private static UriFilter sneiprlsFilter = new UriFilter() {

        @Override
        public boolean accepts(final Uri uri) {
            if (uri == null) {
                return false;
            }

            final String scheme = uri.getScheme();

            if (!"sneiprls".equals(scheme)) {
                return false;
            }

            return true;
        }

    };

    private boolean isSneiprlsUri(final Uri uri) {
        if (!sneiprlsFilter.accepts(uri)) {
            return false;
        }

        return true;
    }

    /**
     * The authority names the action; names are compared exactly and case-sensitively, and an
     * unknown or empty name returns false.
     */
    private boolean dispatchHostAction(final WebView view, final Uri inboundUri) {
        final String host = inboundUri.getAuthority();

        if (TextUtils.isEmpty(host)) {
            return false;
        }

        if (host.equals("openexternalurl")) {
            return handleOpenExternalUrl(view, inboundUri);
        }
        else if (host.equals("error")) {
            return handleErrorUrl(view, inboundUri);
        }
        else if (host.equals("close")) {
            return handleCloseUrl(view, inboundUri);
        }
        else {
            return false;
        }
    }

    /**
     * The url parameter arrives decoded and is passed on as parsed; if it is missing or empty, no
     * callback runs.
     */
    private boolean handleOpenExternalUrl(final WebView view, final Uri inboundUri) {
        final String urlStr = inboundUri.getQueryParameter("url");

        if (TextUtils.isEmpty(urlStr)) {
            return false;
        }

        onExternalBrowserUri(view, Uri.parse(urlStr));

        return true;
    }

    /**
     * The code parameter must be a decimal int; a missing or unparsable value returns false
     * without calling onError.
     */
    private boolean handleErrorUrl(final WebView view, final Uri inboundUri) {
        final String codeStr = inboundUri.getQueryParameter("code");

        if (TextUtils.isEmpty(codeStr)) {
            return false;
        }

        int code;

        try {
            code = Integer.parseInt(codeStr);
        }
        catch (final NumberFormatException e) {
            return false;
        }

        final int reason = CommonReasonCode.makeReasonCode(-2146238464, code);
        onError(view, inboundUri, reason);

        return true;
    }

    private boolean handleCloseUrl(final WebView view, final Uri inboundUri) {
        // reason code reported when the page asks to close
        final int reason = -1895825153;
        onError(view, inboundUri, reason);

        return true;
    }

}
