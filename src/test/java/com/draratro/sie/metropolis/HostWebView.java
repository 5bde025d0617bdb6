package com.draratro.sie.metropolis;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * The browser engine's part that Robolectric's web view leaves out: a loaded page enters the
 * history, a POST load is kept as a GET load is, and a page has the title it gave (an earlier
 * page's is not known again).
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    String postUrl;
    byte[] postData;
    String title;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        pushEntryToHistory(url);
        title = null;
    }

    @Implementation
    protected void postUrl(String url, byte[] data) {
        postUrl = url;
        postData = data;
        pushEntryToHistory(url);
        title = null;
    }

    @Implementation
    @Override
    protected void goBack() {
        super.goBack();
        title = null;
    }

    @Implementation
    @Override
    protected String getTitle() {
        return title != null ? title : super.getTitle();
    }
}
