/*
 * Builds the WebView's user agent by appending the app name and version, the account locale and
 * the device's default locale to the current user agent string. The setters store new values and
 * rebuild only when a value changes and both the locale and the app info are known, so nothing
 * changes until both have been set.
 */
package com.draratro.sie.tesseract.ls.react.view.webview;

import android.webkit.WebView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A helper class that sets up custom UserAgent strings carrying the app info and the
 * account and device locales.
 */
public class WebViewUserAgentHelper {

    /**
     * Both start null, so updateUserAgentString does nothing until each setter has run once.
     */
    private Locale mAccountLocale = null;
    private AppInfo mAppInfo = null;

    public final WebView mWebView;

    public WebViewUserAgentHelper(WebView webview) {
        mWebView = webview;
    }

    private void updateUserAgentString() {
        if (mWebView != null
                && mAppInfo != null
                && mAccountLocale != null) {
            String ua = createUserAgentString(mWebView, mAppInfo, mAccountLocale);
            mWebView.getSettings().setUserAgentString(ua);
        }
    }

    public void setAccountLocale(String language, String country) {
        Locale locale = new Locale(language, country);
        // Locale.equals(null) is false, so the first call always stores and rebuilds, while
        // repeating the same pair does nothing.
        if (!locale.equals(mAccountLocale)) {
            mAccountLocale = locale;
            updateUserAgentString();
        }
    }

    public void setAppInfo(String appName, String version) {
        AppInfo appInfo = new AppInfo(appName, version);
        if (!appInfo.equals(mAppInfo)) {
            mAppInfo = appInfo;
            updateUserAgentString();
        }
    }

    private static String createUserAgentString(WebView webView, AppInfo appInfo, Locale locale) {
        String baseUa = webView.getSettings().getUserAgentString();
        Locale defLocale = Locale.getDefault();
        // strip any suffix previously appended for this app name
        Matcher matcher = Pattern.compile(String.format(" %s/.*$", appInfo.getName())).matcher(baseUa);
        baseUa = matcher.replaceAll("");
        return new StringBuilder(baseUa)
                .append(" ")
                .append(appInfo.getName()).append("/").append(appInfo.getVersion())
                .append("/").append(locale.getLanguage().toLowerCase())
                .append("-").append(locale.getCountry().toUpperCase())
                .append("/").append(defLocale.getLanguage().toLowerCase())
                .append("-").append(defLocale.getCountry().toUpperCase())
                .toString();
    }

    private class AppInfo {
        private final String mName;
        private final String mVersion;

        public AppInfo(String name, String version) {
            mName = name;
            mVersion = version;
        }

        public String getName() {
            return mName;
        }

        public String getVersion() {
            return mVersion;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares name and version. A null argument or another type counts as unequal, which
            // is why the first setAppInfo always applies.
            if (obj instanceof AppInfo) {
                AppInfo another = (AppInfo)obj;
                return mName.equals(another.getName())
                        && mVersion.equals(another.getVersion());
            }
            return false;
        }
    }
}
