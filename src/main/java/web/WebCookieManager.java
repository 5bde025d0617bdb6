/*
 * Wraps the shared Android CookieManager so callers can read, set, clear and flush WebView cookies
 * by URL string or Uri. refreshSessionCookies derives three URIs from one URL through AuthUrls and
 * passes each one whose cookies carry a session marker to AuthUrls.clearSessionCookie, along with
 * this manager.
 */
package web;

import auth.oauth.AuthUrls;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebCookieManager {
    private final CookieManager cookieManager;
    private final List<String> regionKeys = Arrays.asList("a_us", "a_ca");

    public WebCookieManager(Context context) {
        // CookieManager.getInstance returns one shared instance, so every WebCookieManager works
        // on the same cookie store.
        this.cookieManager = CookieManager.getInstance();
    }

    public String getCookieForUri(Uri uri) {
        return getCookieString(uri.toString());
    }

    public String getCookieString(String url) {
        return this.cookieManager.getCookie(url);
    }

    public void clearCookies() {
        this.cookieManager.removeAllCookie();
    }

    public void refreshSessionCookies(String urlString) {
        // The map keys are only labels, and each value is cast to Uri. A URI with no stored cookie
        // gives null and is skipped, while a cookie string that contains npsso= or dars= anywhere,
        // such as "a=1; npsso=xyz", is cleared.
        for (Map.Entry entry : (Set<Map.Entry>) MapUtils.mapOf("createAccountUri", AuthUrls.getCreateAccountUri(urlString), "rootUri", AuthUrls.getRootUri(urlString), "rootUriV2", AuthUrls.getRootUriV2(urlString)).entrySet()) {
            Uri uri = (Uri) entry.getValue();
            String cookieForUri = getCookieForUri(uri);
            if (cookieForUri != null) {
                if (cookieForUri.contains("npsso=") || cookieForUri.contains("dars=")) {
                    AuthUrls.clearSessionCookie(this, uri);
                }
            }
        }
    }

    public void setCookieForUri(Uri newCookieUri, String cookieString) {
        setCookieString(newCookieUri.toString(), cookieString);
    }

    public void setCookieString(String urlString, String cookieString) {
        this.cookieManager.setCookie(urlString, cookieString);
    }

    /**
     * Keys are URLs, and each string in a key's collection is set as a separate cookie; null
     * collections are skipped. Returns this so calls can be chained.
     */
    public WebCookieManager setCookies(Map<String, ? extends Collection<String>> cookieMap) {
        if (cookieMap.size() > 0) {
            for (Map.Entry<String, ? extends Collection<String>> entry : cookieMap.entrySet()) {
                Collection<String> cookies = entry.getValue();
                if (cookies != null) {
                    for (String cookie : cookies) {
                        this.cookieManager.setCookie(entry.getKey(), cookie);
                    }
                }
            }
        }
        return this;
    }

    /**
     * Writes the cookies held in memory to persistent storage.
     */
    public void flushCookies() {
        this.cookieManager.flush();
    }
}
