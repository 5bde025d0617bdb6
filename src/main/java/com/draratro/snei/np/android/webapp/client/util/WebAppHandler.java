package com.draratro.snei.np.android.webapp.client.util;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.draratro.snei.np.android.webapp.client.util.logging.Logger;

/**
 * WebAppClient calls validateUri to pick a handler, then handleUri to decide whether the WebView
 * loads the URI.
 */
public abstract class WebAppHandler {

    /** ロギングログタグ. */
    private static final String TAG = "WebAppHandler";

    /**
     * 与えられたURIから対象のWebApplicationとして処理可能かを検査する
     * @param uri WebApplicationのベースとなるURI
     * @return マッチする場合はtrueとする
     */
    protected abstract boolean onValidateUri(Uri uri);

    /**
     * uriで指定されたURIを処理する。
     * @param webView リクエストしたWebView
     * @param uri リクエストされたURI
     * @return 処理を担ったのならtrue、そうでなければfalse
     */
    protected abstract boolean onHandleUri(WebView webView, Uri uri);
    
    /**
     * Web Applicationの名称を取得する。
     * @return Web Applicationの名称
     */
    protected abstract String getWebAppName();
    
    /**
     * 与えられたURLのクエリを差し替える。
     * @param uriString 差し替えるURL文字列
     * @param modificationQueryParams 差し替えるクエリ情報。keyには差し替え対象となるクエリのkey。valueにはその値
     * @return 差し替えられたクエリを含むURL文字列
     */
    public final String modifyUriQuery(String uriString, Bundle modificationQueryParams) {
        
        if (TextUtils.isEmpty(uriString)) {
            Logger.log(TAG, "uriString is null or empty.");
            // An empty string and a null Bundle both return the original string unchanged.
            return uriString;
        }
        
        if (modificationQueryParams == null) {
            Logger.log(TAG, "modificationQueryParams is null.");
            return uriString;
        }
        
        Uri uri = Uri.parse(uriString);

        uri = onModifyUriQuery(uri, modificationQueryParams);
        if (uri == null) {
            Logger.log(TAG, "Return of onModifyUriQuery is null.");
            // Subclasses must never return null from onModifyUriQuery.
            throw new NullPointerException();
        }

        return uri.toString();
    }
    
    /**
     * 与えられたuriが紐付いているWebAppHandlerであるかをチェックする。
     * @param uri
     * @return 与えられたuriが紐付いているWebAppHandlerならtrue
     */
    final boolean validateUri(Uri uri) {
        // These package-private final wrappers let WebAppClient reach the protected hooks, and
        // subclasses cannot override them.
        return onValidateUri(uri);
    }
    
    /**
     * 与えられたuriの処理をこのWebAppHandlerで行う
     * @param webView
     * @param uri
     */
    final boolean handleUri(WebView webView, Uri uri) {
        return onHandleUri(webView, uri);        
    }
    
    /**
     * 与えられたURIのクエリを差し替える。
     * 
     * @param uri 差し替えるURI
     * @param modificationQueryParams 差し替えるクエリ情報。keyには差し替え対象となるクエリのkey。valueにはその値
     * @return 差し替えられたクエリを含むURI
     */
    protected Uri onModifyUriQuery(Uri uri, Bundle modificationQueryParams) {
        // Edits the main query; AccountWebAppHandler overrides this to edit the fragment's query
        // instead.
        return UriUtils.modifyQuery(uri, modificationQueryParams);
    }
}
