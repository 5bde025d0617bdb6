/*
 * Claims account-flow URIs and turns app-scheme callbacks from the page into hook calls.
 * onValidateUri accepts a URI when any of three static validators matches: the scepsappint scheme,
 * the sneiprls scheme, or https with an authority from the host pattern list. onHandleUri routes
 * scepsappint and sneiprls URIs by authority to close, error or external-URL helpers, which read
 * query parameters and call the overridable onClose, onError or onExternalBrowserUri hooks.
 * Matching https pages return false, so the WebView loads them itself. onModifyUriQuery edits the
 * query inside the fragment, not the main query.
 */
package com.draratro.snei.np.android.webapp.client.util;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountWebAppHandler extends WebAppHandler {

    /**
     * Shared by every instance. Its pattern list is filled once in the anonymous class's instance
     * initializer and is only read afterwards, in validate.
     */
    private static final UriValidator accountUriValidator = new UriValidator() {

        private final List<Pattern> patterns;
        {
            patterns = new ArrayList<Pattern>();
            // Each pattern must match the whole authority. The optional group allows any number of
            // extra labels, so "id.sonyentertainmentnetwork.com" and
            // "id.np.sonyentertainmentnetwork.com" both pass. The authority includes any port or
            // user info, so "id.ralverio.com:443" does not match.
            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
            patterns.add(Pattern.compile("^my\\.([^/?#.]+\\.)*account\\.sony\\.com$"));
            patterns.add(Pattern.compile("^cert\\.vno\\.co\\.kr$"));
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
            patterns.add(Pattern.compile("^ca\\.([^/?#.]+\\.)*account\\.sony\\.com$"));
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

            // An opaque URI such as "https:foo" has no authority and stops here, before any
            // pattern runs.
            if (TextUtils.isEmpty(authority)) {
                return false;
            }

            // Patterns are tried in list order and the first full match accepts. The regexes are
            // case-sensitive, so an authority written in upper case matches none of them.
            for (Pattern pattern : patterns) {
                Matcher matcher = pattern.matcher(authority);
                if (matcher.matches()) {
                    return true;
                }
            }

            return false;
        }
    };
    
    /**
     * Accepts any URI whose scheme is exactly scepsappint, whatever its authority, path or query;
     * handleAccountUri inspects the authority later.
     */
    private static final UriValidator scepsUriValidator = new UriValidator() {

        @Override
        public boolean validate(Uri uri) {

            // NULLチェック
            if (null == uri) {
                return false;
            }

            String scheme = uri.getScheme();

            // スキームのチェック
            if ("scepsappint".equals(scheme) == false) {
                return false;
            }

            return true;
        }
    };
    
    private static final UriValidator sneiPrlsUriValidator = new UriValidator() {

        @Override
        public boolean validate(Uri uri) {

            // NULLチェック
            if (null == uri) {
                return false;
            }

            String scheme = uri.getScheme();

            // スキームのチェック
            if ("sneiprls".equals(scheme) == false) {
                return false;
            }

            return true;
        }
    };

    /**
     * The two custom schemes are tested before the https host list. Because the schemes are
     * disjoint, the order only saves work. A true result makes WebAppClient pick this handler, so
     * an unknown scepsappint or sneiprls authority is still claimed here.
     */
    @Override
    protected final boolean onValidateUri(Uri uri) {
        if (true == isScepsUri(uri)) {
            return true;
        }
        
        if (true == isSneiPrlsUri(uri)) {
            return true;
        }

        if (accountUriValidator.validate(uri)) {
            return true;
        }
        
        return false;
    }
    
    @Override
    protected boolean onHandleUri(WebView webView, Uri uri) {
        
        if (true == isScepsUri(uri)) {
            // close、errorの処理を行う
            handleAccountUri(webView, uri);
            
            return true;
        }
        
        if (true == isSneiPrlsUri(uri)) {
            // 外部ブラウザ起動&WebView終了、エラーコード取得処理を行う
            handleSneiPrlsUri(webView, uri);
            
            return true;
        }

        return false;
    }
    
    @Override
    protected Uri onModifyUriQuery(Uri uri, Bundle modificationQueryParams) {
        return UriUtils.modifyFragmentUriQuery(uri, modificationQueryParams);
    }
    
    @Override
    protected final String getWebAppName() {
        return "AccountWebApp";
    }

    /**
     * scepsappintスキームのURIを処理する
     * @param webView
     * @param uri
     */
    private boolean handleAccountUri(WebView webView, Uri uri) {
        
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
    
    /**
     * scepsappintスキームのURIかを検証する
     * @param uri
     * @return true/false
     */
    private static boolean isScepsUri(Uri uri) {
        if (scepsUriValidator.validate(uri) == false) {
            return false;
        }
        
        return true;
    }
    
    /**
     * sneiprlsスキームのURIかを検証する
     * @param uri
     * @return true/false
     */
    private static boolean isSneiPrlsUri(Uri uri) {
        if (sneiPrlsUriValidator.validate(uri) == false) {
            return false;
        }
        
        return true;
    }

    /**
     * page内のリンクを外部ブラウザで開くための処理と、エラー処理、WebView終了処理を行う
     * @param webView
     * @param uri
     */
    private boolean handleSneiPrlsUri(WebView webView, Uri uri) {

        String authority = uri.getAuthority();
        if (TextUtils.isEmpty(authority)) {
            return false;
        }
        
        if (authority.equals("openexternalurl")) {
            // 外部リンクを開くための処理
            return openExternalUrl(webView, uri);
        }
        
        if (authority.equals("error")) {
            // エラー発生時の処理
            return handleErrorUri(webView, uri);
        }
        
        if (authority.equals("close")) {
            // close時の処理
            return closeWebView(webView, uri);
        }

        return false;
    }
    
    private boolean openExternalUrl(WebView webView, Uri uri) {

        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        Uri urlUri = Uri.parse(url);
        // With the default onExternalBrowserUri below, this call throws NullPointerException; only
        // an override changes that.
        onExternalBrowserUri(webView, urlUri);

        return true;
    }
    
    private boolean closeWebView(WebView webView, Uri uri) {
        onClose(webView, uri);
        return true;
    }
    
    private boolean handleErrorUri(WebView webView, Uri uri) {
        
        // The code must parse as a base-10 int. "code=-5" gives -5, while "code=abc" or a value
        // beyond int range such as "code=3000000000" returns false and onError is not called.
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
    
    /**
     * The default does nothing, so a close callback is consumed with no further effect unless a
     * subclass overrides this hook.
     */
    protected void onClose(WebView webView, Uri uri) {
        // Do nothing
    }
    
    protected void onExternalBrowserUri(WebView webView, Uri uri) {
        throw new NullPointerException();
    }
    
    /**
     * Receives the parsed integer code together with the original callback URI, so an override can
     * also read the URI's other query parameters.
     */
    protected void onError(WebView webView, Uri uri, int code) {
        // Do nothing
    }
}
