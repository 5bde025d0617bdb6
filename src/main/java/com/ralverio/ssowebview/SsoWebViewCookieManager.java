/*
 * Deletes WebView cookies for React Native by name or by domain, and can clear the whole cookie
 * store. Deletion writes expired copies of a cookie through CookieManager for every domain and
 * path variant that CookieUtils derives from the URL, then flushes the store. deleteCookieByName
 * first checks that the cookie is visible for the URL, while clearCookies lists the cookies for
 * each domain and deletes them one at a time. getCookiesForUrls always rejects.
 */
package com.ralverio.ssowebview;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import app.cookie.CookieUtils;

import java.util.List;
import java.util.Map;

public class SsoWebViewCookieManager extends ReactContextBaseJavaModule {
    private static final String REACT_CLASS = "SsoWebViewCookieManager";

    SsoWebViewCookieManager(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Returns true once at least one expired header has been set, which happens whenever both
     * variant lists are non-empty, whether or not the cookie existed.
     */
    private static boolean deleteCookie(final String cookieName, final String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        CookieUtils.extractDomainAndPath(url);

        String[] urlsToTry = new String[2];
        urlsToTry[0] = url;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        List<String> domains = CookieUtils.listDomainVariants(host);
        List<String> paths = CookieUtils.listPathVariants(path);
        String origin = uri.getScheme() + "://" + host + "/";
        urlsToTry[1] = origin;
        boolean removed = false;
        // Overwrite the cookie with an expired one for every URL, domain and path variant
        for (String candidateUrl : urlsToTry) {
            for (String domain : domains) {
                for (String cookiePath : paths) {
                    String expirationHeader =
                            CookieUtils.expireCookieHeader(cookieName, domain, cookiePath);
                    cookieManager.setCookie(candidateUrl, expirationHeader, null);
                    removed = true;
                }
            }
        }

        // Pushes the in-memory cookie changes to persistent storage before returning.
        cookieManager.flush();
        return removed;
    }

    @ReactMethod
    public void deleteCookieByName(String name, String url, Promise promise) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();

            String cookiesString = cookieManager.getCookie(url);
            // With no cookies for the URL there is nothing to delete, so the promise resolves
            // false and nothing is written.
            if (cookiesString == null || cookiesString.isEmpty()) {
                promise.resolve(false);
                return;
            }

            // getCookie joins "name=value" pairs with "; ", so "a=1; b=2" splits into "a=1" and
            // "b=2", and each name is the text before the first "=".
            String[] cookies = cookiesString.split("; ");
            boolean removed = false;
            for (String cookie : cookies) {
                String[] split = cookie.split("=", 2);
                if (split.length > 0) {
                    String cookieName = split[0].trim();
                    if (cookieName.equals(name)) {
                        // Use the deleteCookie method
                        removed = deleteCookie(name, url);
                        // Stops at the first match, because deleteCookie already covers every URL,
                        // domain and path variant of that name.
                        break;
                    }
                }
            }

            promise.resolve(removed);
        } catch (Exception e) {
            promise.reject("COOKIE_DELETE_ERROR", e);
        }
    }

    @ReactMethod
    public void getCookiesForUrls(ReadableArray ignoredUrls, Promise promise) {
        promise.reject("E_UNSUPPORTED", "getCookiesForUrls is not available in production builds");
    }

    // Clears all cookies
    @ReactMethod
    public void clearAllCookies(Promise promise) {
        CookieManager cookieManager = CookieManager.getInstance();
        try {
            cookieManager.removeAllCookies(
                    new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {
                            // Resolves later, inside the callback, with whether any cookies were
                            // removed; the catch only sees errors thrown while starting the call.
                            promise.resolve(value);
                        }
                    });
        } catch (Exception e) {
            promise.reject("Failed to clear all cookies", e);
        }
    }

    // Clears cookies for specific domains
    @ReactMethod
    public void clearCookies(ReadableArray domains, Promise promise) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();

            for (int i = 0; i < domains.size(); i++) {
                String domain = domains.getString(i);
                if (domain == null) continue;

                String baseUrl =
                        domain.startsWith("https://") || domain.startsWith("http://")
                                ? domain
                                : "https://" + domain.replaceFirst("^\\.", "");

                String cookieString = cookieManager.getCookie(baseUrl);

                for (Map<String, String> attributes :
                        CookieUtils.parseCookiePairs(cookieString)) {
                    String cookieName = attributes.get("name");
                    deleteCookie(cookieName, baseUrl);
                }
            }

            // Resolves true after the loop, whatever deleteCookie returned for each cookie.
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("Failed to clear cookies", e);
        }
    }
}
