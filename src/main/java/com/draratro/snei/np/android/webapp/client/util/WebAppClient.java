/*
 * Routes WebView navigation requests to registered handlers. dispatchShouldOverrideUrlLoading
 * parses the URL, picks the first registered handler whose validateUri accepts it, and returns
 * that handler's handleUri result; when none matches it asks onOutboundUri. validateUrl runs the
 * same lookup and only reports whether a handler exists. The handler list is the only per-instance
 * state, while setLog configures the shared Logger for every instance.
 */
package com.draratro.snei.np.android.webapp.client.util;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.draratro.snei.np.android.webapp.client.util.logging.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 与えられたURLからWeb Applicationを特定し、必要な処理を行う。
 */
public class WebAppClient {

    /** ロギングログタグ. */
    private static final String TAG = "WebAppClient";

    /**
     * Copy-on-write, so the loop in findHandler iterates a snapshot and cannot fail if handlers
     * are registered or removed meanwhile. Registration order decides priority.
     */
    private CopyOnWriteArrayList<WebAppHandler> handlers = new CopyOnWriteArrayList<WebAppHandler>();

    /**
     * ロガーを設定する。
     * @param log ロガー
     */
    public static void setLog(Log log) {
        Logger.setLog(log);
    }

    /**
     * WebAppHandlerを登録する
     * @param handler
     */
    public void registerHandler(WebAppHandler handler) {
        if (handler == null) {
            return;
        }

        // There is no duplicate check: registering the same handler twice adds it twice, and one
        // unregisterHandler call removes only the first entry.
        handlers.add(handler);
    }

    /**
     * WebAppHandlerを登録解除する
     * @param handler
     */
    public void unregisterHandler(WebAppHandler handler) {
        if (handler == null) {
            return;
        }
        
        handlers.remove(handler);
        
    }

    /**
     * 与えられたURLに対応するWebAppHandlerに処理を委譲する。<br/>
     * WebViewClientのshouldOverrideUrlLoadingから呼び出す。<br/>
     * 引数は処理中のshouldOverrideUrlLoading内のものをそのまま引き渡す。
     * @param webView リクエストしたWebView
     * @param url リクエストしたURL
     * @return shouldOverrideUrlLoadingの戻り値。falseならWebViewが処理する。
     */
    public boolean dispatchShouldOverrideUrlLoading(WebView webView, String url) {

        if (webView == null) {
            Logger.log(TAG, "WebView is null.");
            return false;
        }

        if (TextUtils.isEmpty(url)) {
            Logger.log(TAG, "url is null or empty.");
            return false;
        }

        final Uri uri = Uri.parse(url);

        WebAppHandler handler = findHandler(uri);

        if (handler == null) {
            Logger.log(TAG, "outboundUri=%s", uri);
            // A URI that no handler claims ends up here. The default onOutboundUri returns true,
            // so the WebView does not load it unless a subclass overrides that method.
            return onOutboundUri(webView, uri);
        }

        boolean handled = handler.handleUri(webView, uri);
        Logger.log(TAG, "handled=%b, webApp=%s, uri=%s", handled, handler.getWebAppName(), uri);
        return handled;
    }
    
    /**
     * 指定されたURLが登録されているWeb Applicationかを検証する。
     * @param url 検証するURL
     * @return 登録されているWeb Applicationならtrue。そうでないならfalse。
     */
    public boolean validateUrl(String url) {
        
        // Unlike dispatch, an empty string is not rejected here. It parses to a URI with no
        // scheme, and every handler in this package checks the scheme first, so it stays
        // unclaimed.
        if (url == null) {
            Logger.log(TAG, "url is null.");
            return false;
        }

        final Uri uri = Uri.parse(url);

        WebAppHandler handler = findHandler(uri);

        if (handler != null) {
            return true;
        }

        return false;
    }

    /**
     * 与えられたuriに対応するWebAppHandlerを返す
     * @param uri
     * @return uriに対応するWebAppHandler
     */
    private WebAppHandler findHandler(final Uri uri) {
        WebAppHandler result = null;

        for (WebAppHandler handler : handlers) {
            if (handler.validateUri(uri)) {
                result = handler;
                break;
            }
        }
        return result;
    }

    /**
     * 登録されたWebAppHandlerのいずれにも対応しないURIを処理する。
     */
    protected boolean onOutboundUri(final WebView webView, final Uri uri) {
        return true;
    }



}
