/*
 * Wraps the WebView cookie store so that reads see persisted cookies. It uses CookieSyncManager
 * before Lollipop and CookieManager.flush from Lollipop on.
 */
package com.draratro.snei.np.android.sso.share.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class WebViewCookieManager {

    private final CookieManager cookieManager;
    private final CookieSyncManager syncManager;

    /**
     * On older versions CookieSyncManager.createInstance must run before the sync manager is used.
     * On newer ones syncManager stays null, which fits sync() and getCookie() branching on the
     * same version test.
     */
    @SuppressWarnings("deprecation")
    public WebViewCookieManager(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.syncManager = CookieSyncManager.createInstance(context);
            this.syncManager.sync();
        }
        else {
            this.syncManager = null;
        }

        this.cookieManager = CookieManager.getInstance();
    }

    @SuppressWarnings("deprecation")
    public void sync() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.syncManager.sync();
        }
        else {
            this.cookieManager.flush();
        }
    }

    public String getCookie(final String url) {
        if (this.syncManager != null) {
            this.syncManager.sync();
        }

        return this.cookieManager.getCookie(url);
    }

    public String getCookie(final Uri uri) {
        return getCookie(uri.toString());
    }

}
