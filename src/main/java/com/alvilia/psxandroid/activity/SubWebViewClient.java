/*
 * Drives each unit's load cycle together with the activity. onPageStarted clears the unit's error
 * flag, and a main-frame error sets it and shows a dialog. onPageFinished either follows an
 * about:blank start by posting the unit's url, or on success records the url and posts the fade-in
 * message.
 */
package com.alvilia.psxandroid.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.util.DeviceUtil;

/**
 * The sub web view screen's pages: a launch first shows about:blank (the history's first entry), then loads the
 * unit's url; a finished page fades in unless it failed; a main-frame error shows the error dialog. Links: a
 * YouTube video plays in the app's player (else in the YouTube app), other web links stay in the page, any other
 * scheme goes to the app that shows it.
 */
class SubWebViewClient extends WebViewClient {
    private final SubWebviewActivity activity;

    SubWebViewClient(SubWebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.webViewUnits[activity.currentUnitIndex].hasError = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        String unitUrl = activity.getCurrentUrl();
        if (url.startsWith("about:blank")) {
            if (unitUrl != null && !unitUrl.isEmpty() && !unitUrl.startsWith("about:blank")) {
                // Posted as message 101 rather than loaded here, so the load runs after this
                // callback returns. It is skipped when the unit's url is empty or is itself
                // about:blank, which would otherwise load again on every finish.
                activity.handler.sendMessage(activity.handler.obtainMessage(101, unitUrl));
            }
        } else if (!activity.webViewUnits[activity.currentUnitIndex].hasError) {
            // A failed page also reaches onPageFinished; the error flag keeps it from being
            // recorded or faded in.
            activity.webViewUnits[activity.currentUnitIndex].currentUrl = url;
            activity.handler.sendEmptyMessage(105);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            activity.webViewUnits[activity.currentUnitIndex].hasError = true;
            // The message depends on whether a network connection exists when the error arrives.
            activity.showMessageDialog(DeviceUtil.isNetworkConnected(activity)
                    ? R.string.msg_error_network_connection : R.string.msg_error_comp_network_off);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (url.startsWith("http://www.youtube") || url.startsWith("https://www.youtube")) {
            // If the in-app player returns false, the same url goes to an outside viewer.
            if (!activity.launchYoutubePlayer(url)) {
                activity.launchViewUrl(url);
            }
            return true;
        }
        String scheme = Uri.parse(url).getScheme();
        // Returning false lets the WebView load these itself; any other scheme, or none, is handed
        // to an outside app.
        if ("http".equals(scheme) || "https".equals(scheme) || "about".equals(scheme)) {
            return false;
        }
        activity.launchViewUrl(url);
        return true;
    }
}
