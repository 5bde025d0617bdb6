/*
 * A mutable holder with package-visible fields and no logic; title starts as an empty string, the
 * other references start null and hasError starts false.
 */
package com.alvilia.psxandroid.activity;

import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/** One of the sub web view screen's pages: its frame, web view, error layout, url, error flag and title. */
class WebViewUnit {
    RelativeLayout frameLayout;
    WebView webView;
    LinearLayout errorLayout;
    String currentUrl;
    boolean hasError;
    String title = "";

    WebViewUnit(SubWebviewActivity activity) {
    }
}
