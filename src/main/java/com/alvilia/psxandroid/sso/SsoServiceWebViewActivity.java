/*
 * Shows a sign-in web page inside a WebView and adds header navigation buttons, a spinning loading
 * image, a fade-in once the page is mostly loaded, an error screen, error dialogs and a 60 second
 * load timeout. Before loading, the sign-in URL in the launch extras gets default query parameters
 * chosen from the requesting client package, and that package also decides whether screen
 * orientation is locked. All timed UI work goes through one Handler with four message codes: 1
 * spins the loading image every 40 ms, 2 ends loading and starts the fade, 3 raises WebView
 * opacity every 20 ms, and 4 is the load timeout. WebView page and progress callbacks post these
 * messages, and onDestroy removes all four and destroys the WebView.
 */
package com.alvilia.psxandroid.sso;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralverio.companionutil.AppIdentity;
import com.ralverio.companionutil.AuthManager;
import com.ralverio.companionutil.CompanionInitializer;
import com.ralverio.companionutil.CompanionUtilErrorDialog;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.LoadingState;
import com.alvilia.psxandroid.util.Logger;
import com.alvilia.psxandroid.util.AppUtils;
import com.draratro.snei.np.android.sso.service.BaseSsoWebViewActivity;

import java.lang.ref.WeakReference;

public class SsoServiceWebViewActivity extends BaseSsoWebViewActivity {
    private static final String logTag = SsoServiceWebViewActivity.class.getSimpleName();

    /**
     * Holds the loading, page-loaded, progress and window-focus flags that the callbacks and
     * handler set and read.
     */
    private LoadingState       webState;

    /**
     * Current WebView opacity during the fade-in; 0 means the page has not been revealed since the
     * last reset, and 1 means the fade has finished.
     */
    private float              pageAlpha     = 0.0f;
    /**
     * Rotation in degrees for the next loading-image frame; it grows by 12 on each frame.
     */
    private float              spinAngle     = 0.0f;

    private ActivityHandler  handler       = null;
    private Bundle           extras        = null;

    /**
     * Non-null only while an error dialog is showing; the progress callback checks this before
     * ending the loading state.
     */
    private CompanionUtilErrorDialog errorDialog   = null;

    /**
     * Package of the client that started sign-in; it picks the smcid and noEVBlock parameters and
     * the orientation mode, and it is saved under "clientPackageName" so a recreated activity can
     * reapply orientation.
     */
    private String clientPackage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation, the saved package restores the orientation choice; the null check
        // keeps a value that is already set.
        if(savedInstanceState != null && clientPackage == null){
            clientPackage = savedInstanceState.getString("clientPackageName", null);
            applyOrientation();
        }

        Logger.debug(logTag, "onCreate");
        webState = new LoadingState(this);

        CompanionInitializer.INSTANCE.initialize(getApplicationContext());

        // Sets the enter animation; finish() sets the matching exit animation.
        overridePendingTransition(R.anim.slide_in_main_to_sso, R.anim.slide_out_main_to_sso);
        Logger.debug(logTag, "ANI: slide_in_main_to_sso, slide_out_main_to_sso");
        setContentView(R.layout.layout_activity_signin_webview);

        // Runs after setContentView because it looks up the header buttons by id in the inflated
        // layout.
        bindHeaderButtons();
        // Must run before showLoading and before any WebView callback, since all of them use the
        // handler and it starts out null.
        initHandler();

        BaseSsoWebViewActivity.SsoWebViewClient pageListener = new BaseSsoWebViewActivity.SsoWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.info(logTag, "onPageStarted:" + url);
                super.onPageStarted(view, url, favicon);

                // A new page restarts the 60 s timeout: any pending timeout message is dropped and
                // a fresh one is posted, so the new page does not inherit an older deadline.
                webState.setLoading(true);
                // 4: ロードタイムアウト
                handler.removeMessages(4);
                handler.sendMessageDelayed(
                        handler.obtainMessage(4),
                        60000L);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.info(logTag, "onPageFinished:" + url);
                super.onPageFinished(view, url);

                // Finishing the page cancels the timeout; the history may have changed, so the
                // back and forward buttons are refreshed.
                handler.removeMessages(4);
                updateNavButtons();
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only logs; the WebView still renders the error page, and no error screen or
                // dialog is shown.
                Logger.warn(logTag, "onReceivedHttpError:" + errorResponse.getStatusCode());
            }

            // Common handling for main-frame load failures. Checks run in order: airplane mode
            // goes straight to the error screen without a dialog, then code -8
            // (WebViewClient.ERROR_TIMEOUT) shows the timeout message, then a connected network
            // gets the generic connection message, and otherwise the network-off message.
            private void handleLoadError(WebView view, int errorCode,
                    String description, String url) {
                // 通信エラー時にLoadingTimeOutを待たないように
                handler.removeMessages(4);

                // A dialog must not be built on an activity that is already closing.
                if (isFinishing()){
                    return;
                }

                if (DeviceUtil.isAirplaneMode(getApplicationContext())) {
                    showErrorState();
                } else if (errorCode == -8) {
                    // タイムアウト
                    showErrorDialog(R.string.msg_error_server_connect_timeout_suggest);
                } else if (DeviceUtil.isNetworkConnected(getApplicationContext())) {
                    showErrorDialog(R.string.msg_error_network_connection);
                } else {
                    showErrorDialog(R.string.msg_error_comp_network_off);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String url) {
                // Limited to releases before API 23, so that on API 23 and later the request-based
                // overload below is the only path that handles errors.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Logger.warn(logTag, "onReceivedError:" + url + " errorCode:" + errorCode + " description:" + description);
                    handleLoadError(view, errorCode, description, url);
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                int errorCode = error.getErrorCode();
                String description = error.getDescription().toString();
                String failingUrl = request.getUrl().toString();
                Logger.warn(logTag, "onReceivedError API23: isForMainFrame:" + request.isForMainFrame() + " failingUrl:" + failingUrl + " errorCode:" + errorCode + " description:" + description);
                // Only failures of the page itself lead to error UI; failed sub-resources such as
                // images or scripts are just logged.
                if (request.isForMainFrame()) {
                    handleLoadError(view, errorCode, description, failingUrl);
                }
            }
        };

        BaseSsoWebViewActivity.SsoWebChromeClient progressListener = new BaseSsoWebViewActivity.SsoWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Logger.info(logTag, "onProgressChanged:" + newProgress);
                // Past 50% progress the page counts as loaded enough to show. For example, at
                // progress 60 while still loading, message 2 is posted; it hides the spinner and
                // starts the fade-in.
                if (newProgress > 50) {
                    updateNavButtons();
                    webState.setPageLoaded(true);
                    // The second condition covers progress updates after loading has already ended
                    // while the page is still hidden at alpha 0, as long as no error dialog or
                    // error screen is up.
                    if (webState.isLoading() || (pageAlpha == 0.0f && errorDialog == null && !isViewVisible(getErrorLayout()))) {
                        // 2: ローディング終了
                        handler.removeMessages(2);
                        handler.sendEmptyMessage(2);
                    }
                }

                // Each progress update pushes a pending timeout 60 s further out, so the timeout
                // fires only after 60 s with no progress; it is never created here.
                if (handler.hasMessages(4)) {
                    handler.removeMessages(4);
                    handler.sendMessageDelayed(
                            handler.obtainMessage(4),
                            60000L);
                }

                webState.setProgress(newProgress);
            }
        };


        // Starts the spinner before the first page request so the blank WebView is hidden from the
        // start.
        showLoading(true);

        WebView webView = getWebView();
        final View errorLayout = getErrorLayout();
        if (errorLayout != null) {
            // The retry button on the error screen shows the spinner again and reloads the current
            // page, which also hides the error layout through showLoading.
            final Button btnRetry = (Button)errorLayout.findViewById(R.id.buttonRetry);
            if (btnRetry != null) {
                btnRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebView webView = getWebView();
                        if (webView != null) {
                            showLoading(true);
                            webView.reload();
                        }
                    }
                });
            }
        }

        // The settings and layer type are applied before the base class sets up the WebView with
        // the two listeners.
        setupWebView(webView);
        initializeWebView(getWebViewId(), pageListener, progressListener, extras);

        startSignIn();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Stores the focus state in the shared loading state.
        webState.setWindowFocused(hasFocus);
    }

    @Override
    protected void onPause() {
        Logger.debug(logTag, "onPause");
        super.onPause();
        Analytics.INSTANCE.onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        Logger.debug(logTag, "onResume");
        super.onResume();
        Analytics.INSTANCE.onActivityResumed(this);
    }

    @Override
    protected void onStart() {
        Logger.debug(logTag, "onStart");
        super.onStart();
        Analytics.INSTANCE.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        Logger.debug(logTag, "onStop");
        super.onStop();
        Analytics.INSTANCE.onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        Logger.debug(logTag, "onDestroy");
        setVisible(false);
        super.onDestroy();
        // Runs after super.onDestroy; it tears down the WebView and dialog and removes every
        // queued handler message so no delayed work touches the destroyed views.
        releaseResources();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.debug(logTag, "onSaveInstanceState");
        // Keeps the client package across recreation; onCreate reads it back before applying
        // orientation.
        outState.putString("clientPackageName", clientPackage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug(logTag, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        Analytics.INSTANCE.onActivityConfigurationChanged(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyAction = event.getAction();
        int keyCode = event.getKeyCode();

        if (keyAction == KeyEvent.ACTION_DOWN) {
            // Back first steps back through the WebView history; only when there is no page to go
            // back to does the key fall through to the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                WebView webView = getWebView();
                if (webView != null) {
                    if(webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected boolean onOutboundUri(WebView view, Uri uri) {
        Logger.warn(logTag, "onOutboundUri:" + uri);
        // Any URI the base class passes here as outbound is sent to an external browser, and true
        // is returned whether or not a browser was found.
        openInBrowser(uri);
        return true;
    }

    @Override
    protected boolean isDebugMode() {
        // On debug builds the app's own debug flag decides; on other builds the base class
        // decides.
        if (DeviceUtil.isDebugBuild()) {
            return AppIdentity.isDebugEnabled();
        } else {
            return super.isDebugMode();
        }
    }

    @Override
    protected void onPrepareExtras(Bundle extras) {
        super.onPrepareExtras(extras);

        if (extras != null) {
            // Rewrites the sign-in URL in the extras and records the client package before the
            // base class uses them.
            appendQueryParams(extras);
        }

        // Runs after appendQueryParams, which has just set clientPackage from the extras.
        applyOrientation();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit animation replaces the default transition.
        overridePendingTransition(R.anim.slide_in_sso_to_main, R.anim.slide_out_sso_to_main);
        Logger.debug(logTag, "ANI: slide_in_sso_to_main, slide_out_sso_to_main");
    }

    /**
     * Returns an empty string when the key is missing, so clientPackage becomes "" rather than
     * null and orientation falls back to the user setting.
     */
    private String readClientPackage(Bundle extras){
        return extras.getString("1tq", "");
    }

    /**
     * Each parameter is added only when the URL does not already carry it, so values supplied by
     * the caller win. For example, a URL that already has ui=abc keeps it, and only the missing
     * parameters are appended.
     */
    private void appendQueryParams(Bundle extras) {
        try {
            String url = extras.getString("3jt", "");
            String cp = readClientPackage(extras);
            Uri uri = Uri.parse(url);
            Uri.Builder builder = uri.buildUpon();

            // Set before any parameter is built, so orientation follows the client package even if
            // a later step throws.
            clientPackage = cp;

            if (uri.getQueryParameter("ui") == null) {
                builder.appendQueryParameter("ui", "pr");
            }

            if (uri.getQueryParameter("support_scheme") == null) {
                builder.appendQueryParameter("support_scheme", "sneiprls");
            }

            if (uri.getQueryParameter("device_profile") == null) {
                if (DeviceUtil.isTablet(getApplicationContext())) {
                    builder.appendQueryParameter("device_profile", "tablet");
                } else {
                    builder.appendQueryParameter("device_profile", "mobile");
                }
            }

            if (uri.getQueryParameter("device_base_font_size") == null) {
                builder.appendQueryParameter("device_base_font_size",
                        String.valueOf(AuthManager.getBaseFontSize(getApplicationContext())));
            }

            if (uri.getQueryParameter("service_logo") == null) {
                builder.appendQueryParameter("service_logo", "ps");
            }

            if (uri.getQueryParameter("app_context") == null) {
                builder.appendQueryParameter("app_context", "inapp_aos");
            }

            if (uri.getQueryParameter("smcid") == null) {
                // Three known packages map to fixed smcid values; for any other package P the
                // value is "psapp:signin:" followed by P, and an empty package gives
                // "psapp:signin:".
                if ("com.alvilia.psxandroid".equals(cp)) {
                    builder.appendQueryParameter("smcid", "psapp:signin");
                } else if ("com.ralverio.mobilemessenger".equals(cp)) {
                    builder.appendQueryParameter("smcid", "psapp:signin:psmsgr");
                } else if ("com.ralverio.mobilecommunity".equals(cp)) {
                    builder.appendQueryParameter("smcid", "psapp:signin:pscommunity");
                } else {
                    builder.appendQueryParameter("smcid", "psapp:signin:" + readClientPackage(extras));
                }
            }

            if (uri.getQueryParameter("noEVBlock") == null) {
                // noEVBlock=true is added only for the two listed packages; other packages get no
                // noEVBlock parameter.
                if ("com.alvilia.psxandroid".equals(cp) || "com.ralverio.systemcompanionappsample".equals(cp)) {
                    builder.appendQueryParameter("noEVBlock", "true");
                }
            }

            // The rewritten URL is written back under the same key only at the end, so any
            // exception before this leaves the original URL in place.
            extras.putString("3jt", builder.build().toString());
        } catch (Exception e) {
            Logger.error(logTag, e.getClass() + ":" + e.getMessage());
        }
    }

    private void applyOrientation() {
        // The two listed packages get a locked orientation; null, empty or any other package lets
        // the user's rotation setting apply.
        if (clientPackage != null && ("com.alvilia.psxandroid".equals(clientPackage) || "com.ralverio.systemcompanionappsample".equals(clientPackage))) {
            DeviceUtil.lockOrientation(this);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    private void updateNavButtons() {
        // Returns early while finishing so the WebView is not queried during teardown.
        if (isFinishing())
            return;

        ImageButton btnBack    = (ImageButton)findViewById(R.id.buttonHeaderBack);
        ImageButton btnForward = (ImageButton)findViewById(R.id.buttonHeaderForward);
        if (btnBack == null || btnForward == null) {
            return;
        }

        boolean canGoBack = getWebView().canGoBack();
        boolean canGoForward = getWebView().canGoForward();
        // Both buttons appear as soon as either direction is possible, each enabled by its own
        // flag; otherwise both become INVISIBLE, which keeps their space in the header.
        if (canGoBack || canGoForward) {
            btnBack.setVisibility(View.VISIBLE);
            btnBack.setEnabled(canGoBack);
            btnForward.setVisibility(View.VISIBLE);
            btnForward.setEnabled(canGoForward);
        } else {
            btnBack.setVisibility(View.INVISIBLE);
            btnForward.setVisibility(View.INVISIBLE);
        }
    }

    private boolean openInBrowser(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The browsable category limits the match to activities that accept links; if none
            // matches, false is returned and nothing opens.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.info(logTag, "startWebBrowser: No Activity");
            return false;
        }
    }

    private void finishSafely() {
        // Keeps finish() and its exit animation from running a second time when the close button
        // is tapped more than once.
        if (!isFinishing()) {
            finish();
        }
    }

    private WebView getWebView() {
        return (WebView) findViewById(R.id.webview);
    }

    private int getWebViewId() {
        return R.id.webview;
    }

    private View getLoadingHeader() {
        return findViewById(R.id.layout_webview_header_on_loading);
    }

    private LinearLayout getErrorLayout() {
        return (LinearLayout)findViewById(R.id.layout_webview_connect_error);
    }

    private RelativeLayout getLoadingLayout() {
        return (RelativeLayout)findViewById(R.id.layout_webview_loading);
    }

    private ImageView getLoadingImageView() {
        RelativeLayout loadingLayout = getLoadingLayout();
        return loadingLayout != null ? (ImageView)loadingLayout.findViewById(R.id.loading_image_view): null;
    }

    private void configureWebView(WebView webView) {
        // The stored web settings are used only when both configs exist; if either is missing, the
        // default setup is applied.
        if (AppState.getPrimaryWebConfig()==null || AppState.getSecondaryWebConfig()==null) {
            AppUtils.initWebSettings(webView, this);
        } else {
            AppUtils.initWebSettings(webView, this, AppState.getPrimaryWebConfig(), AppState.getSecondaryWebConfig());
        }
    }

    private void setupWebView(WebView webView) {
        configureWebView(webView);
        // Hardware layers on Lollipop and later, software layers before it; the alpha fade is
        // applied to this layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private void bindHeaderButtons() {
        ImageButton btnBack = (ImageButton)findViewById(R.id.buttonHeaderBack);
        if (btnBack != null) {
            // Back and forward start hidden; updateNavButtons shows them once the WebView has
            // history.
            btnBack.setVisibility(View.INVISIBLE);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView webView = getWebView();
                    if (webView != null && webView.canGoBack()) {
                        // If the error screen is up, the spinner replaces it before navigating so
                        // the result is revealed through the normal fade-in.
                        if (isViewVisible(getErrorLayout())) {
                            showLoading(true);
                        }
                        webView.goBack();
                    }
                }
            });
        }

        ImageButton btnForward = (ImageButton)findViewById(R.id.buttonHeaderForward);
        if (btnForward != null) {
            btnForward.setVisibility(View.INVISIBLE);
            btnForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView webView = getWebView();
                    if (webView != null && webView.canGoForward()) {
                        if (isViewVisible(getErrorLayout())) {
                            showLoading(true);
                        }
                        webView.goForward();
                    }
                }
            });
        }

        ImageButton btnReload = (ImageButton)findViewById(R.id.buttonHeaderReload);
        if (btnReload != null) {
            btnReload.setVisibility(View.VISIBLE);
            btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView webView = getWebView();
                    if (webView != null) {
                        showLoading(true);
                        webView.reload();
                    }
                }
            });
        }

        ImageButton btnBrowser = (ImageButton)findViewById(R.id.buttonHeaderBrowser);
        if (btnBrowser != null) {
            // The external browser button is always hidden on this screen.
            btnBrowser.setVisibility(View.GONE);
        }

        ImageButton btnClose = (ImageButton)findViewById(R.id.buttonHeaderClose);
        if (btnClose != null) {
            btnClose.setVisibility(View.VISIBLE);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishSafely();
                }
            });
        }

        Button btnRetry = (Button)findViewById(R.id.buttonRetry);
        if (btnRetry != null) {
            btnRetry.setVisibility(View.VISIBLE);
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView webView = getWebView();
                    if (webView != null) {
                        showLoading(true);
                        webView.reload();
                    }
                }
            });
        }
    }

    /**
     * Leaves the loading header visible so the header buttons stay usable on the error screen.
     * Resetting pageLoaded and pageAlpha makes the next successful load fade in from zero.
     */
    private void showErrorState() {
        showLoading(false);
        setViewVisibility(getWebView(), View.INVISIBLE);
        setViewVisibility(getErrorLayout(), View.VISIBLE);
        setViewVisibility(getLoadingHeader(), View.VISIBLE);
        webState.setPageLoaded(false);
        pageAlpha = 0.0f;
    }

    private void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private boolean isViewVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE ? true : false;
    }

    private void setViewAlpha(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    /**
     * Cancels any running fade first. If the page had not fully faded in, opacity restarts at zero
     * and the WebView is made nearly transparent; a fully shown page stays visible under the
     * spinner.
     */
    private void showLoading(boolean showLoading) {
        // 3: WebViewフェードイン更新
        handler.removeMessages(3);

        if (pageAlpha < 1.0f) {
            pageAlpha = 0.0f;
            setViewAlpha(getWebView(), 0.01f);
        }

        setViewVisibility(getWebView(), View.VISIBLE);
        // The error layout is always removed here, so both entering and leaving the loading state
        // clear the error screen.
        setViewVisibility(getErrorLayout(), View.GONE);
        webState.setLoading(showLoading);

        if (showLoading) {
            // A new load replaces any open error dialog, and the first spinner frame is posted
            // after 40 ms.
            dismissErrorDialog();
            setViewVisibility(getLoadingLayout(), View.VISIBLE);
            setViewVisibility(getLoadingHeader(), View.VISIBLE);

            // 1: ローディングアニメーション更新
            handler.sendMessageDelayed(
                    handler.obtainMessage(1),
                    40L);
        } else {
            setViewVisibility(getLoadingLayout(), View.GONE);
            setViewVisibility(getLoadingHeader(), View.GONE);

            // Stops the spinner frames and drops any queued message 2, since loading has already
            // ended.
            handler.removeMessages(1);
            handler.removeMessages(2);
        }
    }

    /**
     * Draws one spinner frame and schedules the next. The bitmap is rotated about its own centre
     * and then scaled to the view size. At 12 degrees every 40 ms the image turns 300 degrees per
     * second, a full turn every 30 frames. The chain stops once the loading flag clears or the
     * image view is missing.
     */
    private void rotateLoadingImage() {
        ImageView imageView = getLoadingImageView();
        if (imageView != null) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.drawable_phone_loading_podracer_signin);
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();
            float layoutWidth = imageView.getWidth();
            float layoutHeight = imageView.getHeight();

            Matrix matrix = new Matrix();
            matrix.postRotate(spinAngle, imageWidth / 2.0f, imageHeight / 2.0f);
            matrix.postScale(layoutWidth / imageWidth, layoutHeight / imageHeight);

            spinAngle += 12.0f;

            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrix);

            handler.sendMessageDelayed(
                    handler.obtainMessage(1),
                    40L);
        }
    }

    /**
     * Each step adds 0.1 opacity and schedules the next after 20 ms, so a fade from 0 takes about
     * ten steps, around 200 ms; the value is clamped at 1, which ends the chain.
     */
    private void fadeInWebView() {
        handler.removeMessages(3);

        pageAlpha += 0.1f;
        if (pageAlpha >= 1.0f)
            pageAlpha = 1.0f;
        setViewAlpha(getWebView(), pageAlpha);

        if (pageAlpha < 1.0f) {
            handler.sendMessageDelayed(
                    handler.obtainMessage(3),
                    20L);
        }
    }

    private void initHandler() {
        handler = new ActivityHandler(this);
        pageAlpha = 0.0f;
    }

    /**
     * Only one dialog exists at a time because any earlier one is dismissed first. The spinner is
     * hidden and the WebView made invisible behind the dialog. Both OK and cancel lead to the
     * error screen, where the retry button is available.
     */
    private void showErrorDialog(int resourceId) {
        dismissErrorDialog();
        if (isFinishing())
            return;

        showLoading(false);
        setViewVisibility(getWebView(), View.INVISIBLE);

        errorDialog = new CompanionUtilErrorDialog(this);
        errorDialog.setMessage(getResources().getString(resourceId));
        errorDialog.setPositiveButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissErrorDialog();
                        showErrorState();
                    }
                });
        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissErrorDialog();
                showErrorState();
            }
        });
        errorDialog.show();
        // Reset so the page fades in again from zero after a later successful load.
        webState.setPageLoaded(false);
        pageAlpha = 0.0f;
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            // Clearing the field matters because the progress callback treats a non-null dialog as
            // still showing.
            errorDialog = null;
        }
    }

    private void releaseResources() {
        // The WebView is destroyed first, then the dialog is closed, then every pending message
        // code is removed so no queued spinner, fade, loading-end or timeout work runs afterwards.
        destroyWebView();
        dismissErrorDialog();

        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
    }

    private void destroyWebView() {
        WebView webView = getWebView();
        if (webView != null) {
            // stopLoading is called only if a page was ever requested; both clients are detached
            // before destroy so no late callback reaches this activity.
            if (webView.getUrl() != null) {
                webView.stopLoading();
            }
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.removeAllViews();
            webView.destroy();
        }
    }

    /**
     * Holds the activity only through a weak reference, so queued delayed messages do not keep it
     * alive; messages for a collected or finishing activity are dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<SsoServiceWebViewActivity> activityRef;

        public ActivityHandler(SsoServiceWebViewActivity activity) {
            this.activityRef = new WeakReference<SsoServiceWebViewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Code 1 arrives every 40 ms while loading, so it is left out of the log.
            if (msg.what != 1) {
                Logger.info(logTag, "what[" + msg.what + "]");
            }

            SsoServiceWebViewActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch(msg.what) {
            case 1:
                // ローディングアニメーション更新
                if (activity.webState.isLoading()) {
                    // Removes any other queued frame before drawing, so only one spinner chain
                    // runs even if showLoading posted an extra one.
                    activity.handler.removeMessages(1);
                    activity.rotateLoadingImage();
                }
                break;
            case 2:
                // ローディング終了
                activity.showLoading(false);
                activity.handler.sendMessageDelayed(
                        activity.handler.obtainMessage(3),
                        20L);
                break;
            case 3:
                // WebViewフェードイン更新
                activity.fadeInWebView();
                break;
            case 4:
                // ロードタイムアウト
                WebView webView = activity.getWebView();
                if (webView != null) {
                    // Stops the stalled load before showing the timeout dialog, so a late page
                    // cannot appear behind the dialog.
                    webView.stopLoading();
                }
                activity.showErrorDialog(R.string.msg_error_server_connect_timeout_suggest);
                break;
            }
        }
    }
}
