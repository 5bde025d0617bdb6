/*
 * Recognizes HTTPS links to three host families so a router can claim them, but never consumes
 * them, because handleUrl always returns false.
 */
package app.webview.links;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Web client to handle navigation to the Social webapp.
 *
 */
public class SocialUrlHandler extends WebUrlHandler {

    /**
     * Requires the https scheme and an authority that fully matches one pattern, and null or empty
     * input fails. The middle group allows zero or more extra labels, so both
     * social.gameportal.example and social.eu.gameportal.example match.
     */
    private static final UrlMatcher socialHostMatcher = new UrlMatcher() {

        private final List<Pattern> patterns = new ArrayList<>();

        {
            patterns.add(Pattern.compile("^social\\.([^/?#.]+\\.)*gameportal\\.example$"));
            patterns.add(Pattern.compile("^my\\.([^/?#.]+\\.)*gameportal\\.example$"));
            patterns.add(Pattern.compile("^compete\\.([^/?#.]+\\.)*gameportal\\.example$"));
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

            // The authority includes any port or user info, so a value such as
            // social.gameportal.example:443 fails every anchored pattern.
            for (Pattern pattern : patterns) {
                if (pattern.matcher(authority).matches()) {
                    return true;
                }
            }
            return false;
        }

    };

    @Override
    protected final boolean matchesUrl(Uri uri) {
        if (socialHostMatcher.matches(uri)) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean handleUrl(WebView webView, Uri uri) {
        // Returning false reports the URL as not consumed, even though matchesUrl claimed it.
        return false;
    }
}
