/*
 * Extends Robolectric's web view shadow so tests see a history entry for each load, POST loads
 * included, and a title and progress held in package-visible fields. Each load or goBack clears
 * title, so getTitle falls back to the base shadow's title until title is set again; getProgress
 * returns progress, which is 0 until something sets it.
 */
package com.draratro.sie.metropolis;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * The browser engine's part that Robolectric's web view leaves out: a loaded page enters the
 * history, a POST load is kept as a GET load is, a page has the title it gave (an earlier
 * page's is not known again), and the page's progress is what the engine set: 10 once a page has started, 100 once
 * it has finished.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    String postUrl;
    byte[] postData;
    String title;
    int progress;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        pushEntryToHistory(url);
        title = null;
    }

    @Implementation
    protected void postUrl(String url, byte[] data) {
        // The POST target and body are only recorded; the base shadow's load is not called for
        // them.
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

    @Implementation
    protected int getProgress() {
        return progress;
    }
}
