/*
 * Sign-in web view screen built on the SSO web view activity. onCreate loads the browser layout,
 * sets up the web view with a progress bar, and starts loading. Links that leave the flow open in
 * an external browser, and the back key moves through the web view's history first. Before the
 * client request is made, its URL stored in the session is rewritten with extra UI and device
 * query parameters.
 */
package com.draratro.sie.tesseract;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alvilia.psxandroid.R;
import com.draratro.sie.tesseract.ls.react.view.webview.WebViewHelper;
import com.draratro.snei.np.android.sso.service.SsoWebViewActivity;

public class SsoServiceWebViewActivity extends SsoWebViewActivity {

	/**
	 * Kept so onKeyUp can check and walk the web view's back history.
	 */
	private WebView mWebView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        setContentView(R.layout.browser);

        mWebView = (WebView) findViewById(R.id.webView);

        setupWebView(R.id.webView, null, new SignInWebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // never report less than 5%
                final int MIN_PROGRESS = 5;
                // Clamps low values, so a reported 0 becomes 5.
                newProgress = Math.max(newProgress, MIN_PROGRESS);
                super.onProgressChanged(view, newProgress);

                ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar_Horizontal);
                if (progressBar != null) {
                    final int SHOW_PROGRESS_UNTIL = 100;
                    // The bar shows progress below 100 and is hidden once loading reaches 100.
                    if (newProgress < SHOW_PROGRESS_UNTIL) {
                        progressBar.setVisibility(ProgressBar.VISIBLE);
                        progressBar.setProgress(newProgress);
                    } else {
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
                }
            }
        }, savedInstanceState);

        startWebView();
	}

    @Override
    protected boolean onOutboundUri(WebView webview, Uri jumpUrl) {

      // If no activity can handle the URI, the exception is dropped and the method still returns
      // true.
      try {
          WebViewHelper.openExternalBrowser(webview.getContext(), jumpUrl, false);
      } catch (ActivityNotFoundException e) {
      }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back navigates inside the web view only while it has history; otherwise the key goes to
        // the superclass.
        if (KeyEvent.KEYCODE_BACK == keyCode && null != mWebView &&
                mWebView.canGoBack()) {
            mWebView.goBack();
            return  true;
        }
        return super.onKeyUp(keyCode, event);
    }

	@Override
	protected void onOverrideClientRequest(final Bundle session) {

        super.onOverrideClientRequest(session);

        // Reads the client URL from the session under key 3jt, appends the parameters, and writes
        // the result back under the same key.
        Uri originalClientUrl = Uri.parse(session.getString("3jt"));
        String device_profile = isLargeScreen() ? "tablet" : "mobile";
		Uri.Builder uriBuilder = originalClientUrl.buildUpon();
		uriBuilder.appendQueryParameter("ui", "pr");
		uriBuilder.appendQueryParameter("support_scheme", "sneiprls");
		uriBuilder.appendQueryParameter("device_profile", device_profile);
		uriBuilder.appendQueryParameter("device_base_font_size", "10");
		uriBuilder.appendQueryParameter("animation", "enable");
        uriBuilder.appendQueryParameter("service_logo", "ps");

        Uri newClientUrl = uriBuilder.build();
		session.putString("3jt", newClientUrl.toString());
	}

	private boolean isLargeScreen() {
		final int smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
		// A smallest width of 720 dp counts as large (tablet); 411 dp does not (mobile).
		return smallestScreenWidthDp >= 600;
	}
}
