package com.alvilia.psxandroid;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The in-app browsers' chrome client. A page's full-screen video is shown over the window's
 * content until the page or the back key (VideoEnabledWebView.exitVideoFullscreen) ends it. The
 * repeat guard of the page's commands: a subclass keeps the url of the command being handled in
 * indicateUrl and tells with shouldIgnoreIndicate whether a repeat is dropped; onIndicateStarted
 * and onIndicateCanceled start its hold time.
 */
public abstract class BaseChromeClient extends WebChromeClient {

    protected String indicateUrl = "";

    private final WebView webView;
    private View customView;
    private CustomViewCallback customViewCallback;

    public BaseChromeClient(WebView webView) {
        this.webView = webView;
    }

    protected boolean shouldIgnoreIndicate(String url) {
        return false;
    }

    protected void onIndicateStarted() {
    }

    protected void onIndicateCanceled() {
    }

    public boolean isVideoFullscreen() {
        return customView != null;
    }

    public void exitFullscreen() {
        onHideCustomView();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        ((ViewGroup) webView.getRootView()).addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        ((ViewGroup) customView.getParent()).removeView(customView);
        customView = null;
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }
}
