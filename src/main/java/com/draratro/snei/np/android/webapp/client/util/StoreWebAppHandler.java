/*
 * Claims store pages over https and callback URIs with the siemsls scheme. onValidateUri accepts
 * either kind. onHandleUri lets store pages load in the WebView and consumes every siemsls URI,
 * routing by authority: signout calls onAccountChange with event 1, and openexternalurl decodes
 * its url parameter and passes it to onExternalBrowserUri. Both hooks throw NullPointerException
 * unless a subclass overrides them, so a URI that reaches either hook through this class alone
 * ends in that exception.
 */
package com.draratro.snei.np.android.webapp.client.util;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreWebAppHandler extends WebAppHandler {

    /**
     * All three patterns require a "store." prefix and a full-authority, case-sensitive match. For
     * example, a store host with one extra middle label passes, and one with a port does not.
     */
    private static final UriValidator storeUriValidator = new UriValidator() {

        private final List<Pattern> patterns;
        {
            patterns = new ArrayList<Pattern>();
            patterns.add(Pattern.compile("^store\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
            patterns.add(Pattern.compile("^store\\.([^/?#.]+\\.)*playstation\\.com$"));
            patterns.add(Pattern.compile("^store\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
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
        
    private static final UriValidator signoutUriValidator = new UriValidator() {

        @Override
        public boolean validate(Uri uri) {

            // NULLチェック
            if (null == uri) {
                return false;
            }

            String scheme = uri.getScheme();

            // スキームのチェック
            if ("siemsls".equals(scheme) == false) {
                return false;
            }

            return true;
        }
    };

    @Override
    protected final boolean onValidateUri(Uri uri) {
        
        if (true == signoutUriValidator.validate(uri)) {
            return true;
        }
                
        if (true == storeUriValidator.validate(uri)) {
            return true;
        }
        
        return false;
    }
    
    @Override
    protected boolean onHandleUri(WebView webView, Uri uri) {
        if (true == signoutUriValidator.validate(uri)) {
            
            // サインアウト、外部ブラウザ起動処理を行う
            handleStoreUri(webView, uri);
            
            return true;
        }
       
        return false;
    }
    
    @Override
    protected final String getWebAppName() {
        return "StoreWebApp";
    }
    
    private boolean handleStoreUri(WebView webView, Uri uri) {

        String authority = uri.getAuthority();
        if (TextUtils.isEmpty(authority)) {
            return false;
        }
        
        // Authority names are exact and case-sensitive; any other authority returns false.
        if (authority.equals("signout")) {
            // ログアウト処理
            return signOut(webView, uri);
        }
        
        if (authority.equals("openexternalurl")) {
            // 外部リンクを開くための処理
            return openExternalUrl(webView, uri);
        }

        return false;
    }
    
    private boolean signOut(WebView webView, Uri uri) {

        // The event value 1 is fixed here and passed through unchanged, and the callback URI is
        // forwarded with it.
        onAccountChange(webView, uri, 1);
        
        return true;
    }
    
    private boolean openExternalUrl(WebView webView, Uri uri) {
            
        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        Uri urlUri = Uri.parse(url);
        onExternalBrowserUri(webView, urlUri);

        return true;
    }

    protected void onAccountChange(WebView webView, Uri uri, int event) {
        throw new NullPointerException();
    }
    
    protected void onExternalBrowserUri(WebView webView, Uri uri) {
        throw new NullPointerException();
    }
}
