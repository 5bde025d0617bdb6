/*
 * Claims report pages served over https from two host patterns, plus any URI with the sieccresult
 * scheme that the page uses to report its outcome. onValidateUri accepts a URI when either
 * validator matches. onHandleUri lets the https pages load in the WebView and consumes every
 * sieccresult URI, dispatching by authority to close or error handling. Error handling parses the
 * code query parameter and passes it to onError, and close calls onClose; both hooks do nothing
 * unless overridden.
 */
package com.draratro.snei.np.android.webapp.client.util;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GriefReportWebAppHandler extends WebAppHandler {

    /**
     * Only the "onlinesafetyreport." prefix is accepted, with any number of dot-free middle labels
     * before one of the two domains. The whole authority must match, so a port or user info makes
     * it fail.
     */
    private static final UriValidator griefUriValidator = new UriValidator() {

        private final List<Pattern> patterns;
        {
            patterns = new ArrayList<Pattern>();
            patterns.add(Pattern.compile("^onlinesafetyreport\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern.compile("^onlinesafetyreport\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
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

    private static final UriValidator resultUriValidator = new UriValidator() {

        @Override
        public boolean validate(Uri uri) {

            // NULLチェック
            if (null == uri) {
                return false;
            }

            String scheme = uri.getScheme();

            // スキームのチェック
            if ("sieccresult".equals(scheme) == false) {
                return false;
            }

            return true;
        }
    };

    @Override
    protected final boolean onValidateUri(Uri uri) {

        if (true == resultUriValidator.validate(uri)) {
            return true;
        }

        if (true == griefUriValidator.validate(uri)) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean onHandleUri(WebView webView, Uri uri) {

        if (true == resultUriValidator.validate(uri)) {

            // close時の処理、Errorがあった場合の処理
            handleResultUri(webView, uri);

            return true;
        }

        return false;
    }

    @Override
    protected final String getWebAppName() {
        return "GriefReportWebApp";
    }

    private boolean handleResultUri(WebView webView, Uri uri) {

        String authority = uri.getAuthority();
        if (TextUtils.isEmpty(authority)) {
            return false;
        }

        if (authority.equals("close")) {
            // close時の処理
            return closeWebView(webView, uri);
        }

        if (authority.equals("error")) {
            // エラー発生時の処理
            return handleErrorUri(webView, uri);
        }

        return false;
    }

    private boolean closeWebView(WebView webView, Uri uri) {
        onClose(webView, uri);
        return true;
    }

    private boolean handleErrorUri(WebView webView, Uri uri) {

        String codeValue = uri.getQueryParameter("code");
        if (TextUtils.isEmpty(codeValue)) {
            return false;
        }

        int code;
        try {
            code = Integer.parseInt(codeValue);
        } catch (NumberFormatException e) {
            return false;
        }

        onError(webView, uri, code);

        return true;
    }

    protected void onClose(WebView webView, Uri uri) {
        // Do nothing
    }

    protected void onError(WebView webView, Uri uri, int code) {
        // Do nothing
    }
}
