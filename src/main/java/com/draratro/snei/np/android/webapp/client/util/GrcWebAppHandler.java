/*
 * Recognises https URIs whose authority matches one of four fixed host patterns and leaves them to
 * the WebView. WebAppClient selects this handler through onValidateUri, and onHandleUri always
 * returns false, so matching pages load in place instead of reaching the client's outbound path.
 */
package com.draratro.snei.np.android.webapp.client.util;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GrcWebAppHandler extends WebAppHandler {

    /**
     * Built once per class. Each authority is tried against the patterns in order, and the first
     * full, case-sensitive match accepts. An "account." host under a listed domain passes with or
     * without middle labels, but a host with a port or extra suffix does not.
     */
    private static final UriValidator grcUriValidator = new UriValidator() {

        private final List<Pattern> patterns;
        {
            patterns = new ArrayList<Pattern>();
            patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
            patterns.add(Pattern.compile("^cert\\.vno\\.co\\.kr$"));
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
        return grcUriValidator.validate(uri);
    }

    @Override
    protected boolean onHandleUri(WebView webView, Uri uri) {
        // デフォルトではWebViewで表示する
        return false;
    }

    @Override
    protected final String getWebAppName() {
        return "GrcWebApp";
    }
}
