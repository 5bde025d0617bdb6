/*
 * Robolectric shadow of CookieManager. getInstance makes one Jar lazily and returns it until reset
 * clears it between tests. The Jar keeps its cookies in a java.net.CookieManager store: setCookie
 * fills in a missing Domain from the URL's host and a missing Path from the URL's directory,
 * getCookie answers with the store's cookies for a URL, and the remove calls empty the store.
 */
package com.draratro.sie.metropolis;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The web view engine's cookie jar as a device's keeps it (Robolectric's ignores Domain, Path and
 * Max-Age, and keeps a cookie that a Set-Cookie has expired): cookies by domain and path, an
 * expired Set-Cookie removes its cookie.
 */
@Implements(CookieManager.class)
public class HostCookies {
    /**
     * A single jar is shared by every caller until reset.
     */
    private static Jar jar;

    @Implementation
    protected static CookieManager getInstance() {
        if (jar == null) {
            jar = new Jar();
        }
        return jar;
    }

    @Resetter
    public static void reset() {
        // Robolectric calls the resetter between tests, so each test starts with an empty jar.
        jar = null;
    }

    static class Jar extends RoboCookieManager {
        private final java.net.CookieManager cookies = new java.net.CookieManager();

        @Override
        public void setCookie(String url, String value) {
            URI uri = URI.create(url);
            // The "Set-Cookie: " prefix makes HttpCookie.parse read the value as a response
            // header.
            for (HttpCookie cookie : HttpCookie.parse("Set-Cookie: " + value)) {
                if (cookie.getDomain() == null) {
                    cookie.setDomain(uri.getHost());
                }
                if (cookie.getPath() == null) {
                    String path = uri.getPath() == null ? "" : uri.getPath();
                    // The default path is the URL's directory: "/a/b/page" gives "/a/b", while
                    // "/page" or an empty path gives "/".
                    cookie.setPath(path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : "/");
                }
                // The store keys cookies by name, domain and path, so setting one again replaces
                // the earlier one.
                cookies.getCookieStore().add(uri, cookie);
            }
        }

        @Override
        public String getCookie(String url) {
            List<String> pairs = new ArrayList<>();
            for (HttpCookie cookie : cookies.getCookieStore().get(URI.create(url))) {
                pairs.add(cookie.getName() + "=" + cookie.getValue());
            }
            // Pairs are joined like a Cookie header, "a=1; b=2"; with no match the answer is null,
            // not an empty string.
            return pairs.isEmpty() ? null : String.join("; ", pairs);
        }

        @Override
        public void removeAllCookies(ValueCallback<Boolean> callback) {
            // removeAll reports whether anything was removed, and that result is handed to the
            // callback.
            boolean had = cookies.getCookieStore().removeAll();
            if (callback != null) {
                callback.onReceiveValue(had);
            }
        }

        @Override
        public void removeAllCookie() {
            cookies.getCookieStore().removeAll();
        }

        @Override
        public boolean hasCookies() {
            return !cookies.getCookieStore().getCookies().isEmpty();
        }
    }
}
