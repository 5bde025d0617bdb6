/*
 * Claims https pages whose authority is under one domain with a "social.", "my." or "compete."
 * prefix and lets the WebView load them. onValidateUri is the single pattern check WebAppClient
 * uses to pick this handler. onHandleUri always returns false, so nothing is intercepted.
 */
package com.draratro.snei.np.android.webapp.client.util;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PsEventWebAppHandler extends WebAppHandler {

    private static final UriValidator psEventUriValidator = new UriValidator() {

        private final List<Pattern> patterns;
        {
            patterns = new ArrayList<Pattern>();
            // This "my." pattern only matches under playstation.com, and the account handler's
            // "my." pattern requires account.draratro.com, so the two never overlap.
            patterns.add(Pattern.compile("^social\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern.compile("^my\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern.compile("^compete\\.([^/?#.]+\\.)*playstation\\.com$"));
        }

        @Override
        public boolean validate(Uri uri) {

            // NULLチェック
            if (null == uri) {
                return false;
            }

            String scheme = uri.getScheme();

            // スキームのチェック
            if ("https".equals(scheme) == false) {
                return false;
            }

            String authority = uri.getAuthority();

            if (TextUtils.isEmpty(authority)) {
                return false;
            }

            // The first full match wins. The repeated label group lets extra labels such as
            // "social.a.b." come before the domain, but the literal dot after the prefix is
            // required and matching is case-sensitive.
            for (Pattern pattern : patterns) {
                Matcher matcher = pattern.matcher(authority);
                if (matcher.matches()) {
                    return true;
                }
            }

            return false;
        }
    };

    @Override
    protected final boolean onValidateUri(Uri uri) {
        return psEventUriValidator.validate(uri);
    }

    /**
     * Returning false leaves loading to the WebView; once a handler has been found, the client
     * does not fall back to onOutboundUri.
     */
    @Override
    protected boolean onHandleUri(WebView webView, Uri uri) {
        // デフォルトではWebViewで表示する
        return false;
    }

    @Override
    protected final String getWebAppName() {
        return "PsEventWebApp";
    }
}
