/*
 * Hosts an authentication web page inside AuthActivity. onCreate sets the layout, configures the
 * web view with a progress-tracking chrome client and starts loading. The back key steps through
 * page history before leaving, navigation is limited to a pattern of account hosts, and web errors
 * are reported to React Native telemetry with the trace id from the request URI.
 */
package com.draratro.sie.metropolis.account;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import app.resid.ColorIds;
import app.resid.ViewIds;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.ralverio.telemetry.NativeTelemetryEventEmitter;
import com.draratro.sie.metropolis.MainApplication;
import com.draratro.snei.np.android.sso.service.AuthActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class AccountWebViewActivity extends AuthActivity {
    private WebView webView2 = null;

    /**
     * Builds the error map with a fixed severity of major and a feature area of passkey.
     * parentTracingId is added only when the request URI carries a traceId query parameter, and
     * the emitter targets whichever React context is current when the error occurs.
     */
    private void sendErrorTelemetry(int errorCode, String errDesc, String stackTrace) {
        ReactContext context = ((MainApplication) getApplication()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        NativeTelemetryEventEmitter nativeTelemetryEventEmitter = new NativeTelemetryEventEmitter((ReactApplicationContext) context);

        Map<String, Object> errObj = new HashMap<String, Object>();
        errObj.put("reasonCode", errorCode);
        errObj.put("errorMessage", errDesc);
        errObj.put("stack", stackTrace);
        errObj.put("severity", "major");
        errObj.put("mobileFeatureArea", "passkey");
        String traceId = getRequestUri().getQueryParameter("traceId");
        if (traceId != null) {
            errObj.put("parentTracingId", traceId);
        }

        nativeTelemetryEventEmitter.sendApplicationError(errObj);
    }

    @Override
    public void onWebError(int errorCode, String errDesc, String stackTrace) {
        sendErrorTelemetry(errorCode, errDesc, stackTrace);
    }

    @Override
    protected boolean isSecureWindow() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int layoutId = ColorIds.colorPrimary;
        setContentView(layoutId);
        // Kept in a field so onKeyUp can query its history.
        webView2 = (WebView) findViewById(ViewIds.viewSecond);
        final int progressId = ViewIds.viewFirst;
        AuthWebChromeClient webChromeClient = new AuthWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Bump up progress to at least a small value in
                // order to ensure progress bar's visibility.
                progress = Math.max(progress, 5);
                super.onProgressChanged(view, progress);
                // The progress bar is looked up on each callback. Values from 5 to 99 show it at
                // that level and 100 hides it, so a page reporting 0 still shows a bar at 5.
                ProgressBar progressBar = (ProgressBar) findViewById(progressId);
                if (progressBar != null) {
                    if (progress < 100) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(progress);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        };
        // Configuration comes before startLoad so the page loads with this chrome client already
        // attached.
        configureWebView(ViewIds.viewSecond, null, webChromeClient, savedInstanceState);
        startLoad();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back first steps through page history and consumes the key; the default handling
            // runs only when no history is left.
            if (webView2 != null && webView2.canGoBack()) {
                webView2.goBack();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected boolean shouldOverrideLoad(WebView view, Uri url) {
        // Only the "ca." and "my." account hosts and their subdomains are loaded;
        // navigation to any other host is overridden.
        Pattern domains = Pattern.compile("^(ca|my)\\.([^/?#.]+\\.)*account\\.vendor\\.example$");
        // getAuthority includes any user info and port, so a URL with an explicit port never
        // matches and its load is overridden; a null authority is overridden too.
        String authority = url.getAuthority();
        return authority == null || !domains.matcher(authority).matches();
    }
}
