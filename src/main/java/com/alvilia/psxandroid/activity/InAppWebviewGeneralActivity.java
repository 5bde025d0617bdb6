/*
 * Hosts one WebView that loads the URL from the launching intent's "url" extra, or restores saved
 * WebView state when the activity is recreated. A weakly bound Handler subclass serialises the
 * timed work: the fade-in of the page, a 60-second load timeout that callbacks keep re-arming, a
 * native-heap check, and the delayed finish after control is handed to SelectActivity. The inner
 * WebViewClient and chrome client turn page events into those messages and into error dialogs or
 * the connect-error layout. URLs are routed by scheme: http/https stay in the WebView, video-site
 * links go to an in-app player or an external app, and other schemes go to external intents.
 * Header buttons, the Back key and an option menu drive navigation, reloading, closing, and
 * opening or copying the current URL.
 */
package com.alvilia.psxandroid.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralverio.companionutil.CompanionUtilErrorDialog;
import com.ralverio.companionutil.ConnectManager;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.BaseChromeClient;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.VideoEnabledWebView;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.LoadingState;
import com.alvilia.psxandroid.util.LocaleSettings;
import com.alvilia.psxandroid.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lifecycle callbacks, handler messages, button listeners and the web clients all share the fields
 * below. The handler is built in a field initializer, so its messages run on the thread that
 * constructs the activity, the same thread as the callbacks.
 */
public class InAppWebviewGeneralActivity extends BaseActivity {
    private static final String logTag = InAppWebviewGeneralActivity.class
            .getSimpleName();

    /**
     * Has a single constant. Its string form is sent as the "mode" extra when showMainView starts
     * SelectActivity.
     */
    public static enum LaunchMode {
        general("general");

        private final String mMode;
        LaunchMode(final String mode) {
            mMode = mode;
        }

        @Override
        public String toString() {
            return mMode;
        }

        /**
         * Exact, case-sensitive match against "general"; null or any other string gives false.
         */
        static boolean matchesGeneral(final String mode) {
            return (mode != null && general.toString().equals(mode));
        }
    };

    /**
     * The url starts as "", but parseSubWebInfo overwrites it with the "url" extra, which is null
     * when extras exist without that key.
     */
    private static class SubWebInfo {
        String url = "";
    }

    /**
     * Holds the URL shown by the option menu actions and read by onActivityResult.
     */
    private static class UrlHolder {
        String url;
    }

    /**
     * Set to "" in onCreate, then to the restored WebView URL (possibly null), then to each URL
     * reported by onPageFinished.
     */
    private final UrlHolder currentInfo = new UrlHolder();
    private ConnectManager connectManager;
    private CompanionUtilErrorDialog dialog;
    private RelativeLayout optionMenuLayout;
    private LoadingState loadingState;
    /**
     * Current WebView alpha during the fade: 0 means the fade has not started, 1.0 means fully
     * shown. showWebView restarts the fade only while this is below 1.0.
     */
    private float webAlpha = 0f;
    /**
     * True between onStart and onStop. While false, showMainView stores its URL in pendingUrl
     * instead of starting SelectActivity.
     */
    private boolean resumed = false;
    /**
     * URL for a showMainView call deferred while stopped. onStart replays it and onNewIntent
     * discards it.
     */
    private String pendingUrl = null;
    /**
     * Native-heap threshold for MSG_CHECK_MEMORY, in bytes. onLowMemory resets it to the current
     * native heap size.
     */
    private long heapLimit = 0;
    /**
     * Alert result left open while the default alert dialog is shown. MSG_SHOW_MAIN confirms it
     * before finishing, so the page script waiting on the alert is released.
     */
    private JsResult pendingJsResult = null;
    private final MessageHandler handler = new MessageHandler(this);

    /**
     * Holds the activity through a WeakReference, so a delayed message still queued cannot keep a
     * finished activity reachable.
     */
    private static class MessageHandler extends Handler {
        /**
         * MSG_INDICATE has no case in handleMessage. A pending one works only as a timer that
         * shouldIgnoreIndicate checks with hasMessages.
         */
        private final static int MSG_INDICATE = 103;
        private final static int MSG_SHOW_MAIN = 104;
        private final static int MSG_SHOW_WEBVIEW = 105;
        private final static int MSG_FADEIN_STEP = 106; // for webview fadein
        private final static int MSG_CHECK_MEMORY = 107;
        private final static int MSG_LOAD_TIMEOUT = 109; // for load timeout

        private final WeakReference<InAppWebviewGeneralActivity> activityRef;
        public MessageHandler(final InAppWebviewGeneralActivity activity) {
            activityRef = new WeakReference<InAppWebviewGeneralActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            Logger.info(logTag, "what[" + msg.what + "]");

            // Messages arriving after the activity is collected or finishing are dropped, so a
            // late timeout or fade step does nothing.
            final InAppWebviewGeneralActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    // Sent 1000 ms after showMainView starts SelectActivity. Any duplicate and the
                    // load timeout are removed first, so the error dialog cannot appear while the
                    // activity closes.
                    case MSG_SHOW_MAIN:
                        activity.handler.removeMessages(MSG_SHOW_MAIN);
                        activity.handler.removeMessages(MSG_LOAD_TIMEOUT);
                        if (activity.pendingJsResult != null) {
                            activity.pendingJsResult.confirm();
                            activity.pendingJsResult = null;
                        }

                        WebView webView = activity.getWebView();
                        if (webView != null) {
                            // Stops loading only when the WebView has a URL, the same test
                            // destroyWebView uses.
                            if (webView.getUrl() != null) {
                                webView.stopLoading();
                            }
                        }
                        // The overridden finish() also destroys the WebView and clears the
                        // window's views.
                        activity.finish();
                        break;

                    // Posted by onProgressChanged once progress passes 50. If loading has not
                    // reached the ready state, the view is shown as not loading, which also drops
                    // other queued MSG_SHOW_WEBVIEW messages. Then the first fade step is
                    // scheduled 20 ms later.
                    case MSG_SHOW_WEBVIEW:
                        if (activity.loadingState.isReady() == false) {
                            activity.showWebView(false);
                        }
                        activity.loadingState.setWaiting(false);
                        activity.handler.sendMessageDelayed(
                                activity.handler.obtainMessage(MSG_FADEIN_STEP), 20);
                        break;

                    case MSG_FADEIN_STEP:
                        activity.fadeInStep();
                        break;
                    // Example: with a 100 MB limit, an allocation of 95 MB exceeds 90 MB, so the
                    // limit rises to 120 MB and the next check compares against 108 MB.
                    case MSG_CHECK_MEMORY:
                        final long memoryAfter = Debug.getNativeHeapAllocatedSize();
                        Logger.warn(logTag, "freeMemory after :" + memoryAfter/1024
                                + "kB/" + activity.heapLimit/1024 + "kB");
                        if (memoryAfter > activity.heapLimit * 0.9) {
                            activity.heapLimit *= 1.2;
                            Logger.warn(logTag, "change mLimitHeapSize:"
                                    + activity.heapLimit/1024 + "kB");
                        }
                        break;

                    // Fires when 60 s pass after the last onPageStarted or re-arming progress
                    // update with no finish or error. The load is stopped and the timeout dialog
                    // shown.
                    case MSG_LOAD_TIMEOUT:
                        WebView webview = activity.getWebView();
                        if (webview != null) {
                            webview.stopLoading();
                        }
                        activity.showErrorDialog(R.string.msg_error_server_connect_timeout_suggest);
                        break;
                }
            }
        }
    }

    /**
     * The window feature is requested before setContentLayouts because Android rejects feature
     * requests once content is set. The header buttons and option menu are looked up only after
     * the layouts are set, since they are found by id.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(logTag, "onCreate");

        loadingState = new LoadingState(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        initActivity();

        loadingState.setContentLayouts(R.layout.layout_activity_inappwebview_other,
                R.layout.layout_activity_inappwebview_other_header_hide);

        bindHeaderButtons();

        optionMenuLayout = (RelativeLayout)findViewById(R.id.layout_option_menu);

        connectManager = new ConnectManager();
        // The activity's handler is passed to the connect manager here; releaseResources unbinds
        // it.
        connectManager.bind(InAppWebviewGeneralActivity.this, handler);

        currentInfo.url = "";

        final WebView webview = getWebView();
        // On recreation the clients and settings are applied before restoreState, so the restored
        // history loads with the same handling. The current URL is taken from the WebView and may
        // be null.
        if (savedInstanceState !=  null) {
            configureWebView(webview);
            webview.restoreState(savedInstanceState);
            currentInfo.url = webview.getUrl();
            showWebView(true);
        } else {
            // parse intent
            configureWebView(webview);
            // With no extras the url stays "", and with extras lacking "url" it is null. Either
            // value is stored and passed to loadUrl as is.
            final SubWebInfo info = parseSubWebInfo(getIntent());
            Logger.info(logTag, "subWebInfo url: " + info.url);
            showWebView(true);
            currentInfo.url = info.url;
            webview.loadUrl(info.url);
        }

        // The "1"-suffixed screen name must match the string unregistered in releaseResources.
        AppState.registerScreen(InAppWebviewGeneralActivity.class.getSimpleName() + "1");
    }

    /**
     * A new intent does not load its URL. It only discards a deferred showMainView and
     * re-registers the screen.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Logger.error(logTag, "onNewIntent called: "+intent);

        pendingUrl = null;

        AppState.registerScreen(InAppWebviewGeneralActivity.class.getSimpleName() + "1");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        final WebView webview = getWebView();
        if (webview != null) {
            Logger.warn(logTag, "onLowMemory: freeMemory");
            webview.freeMemory();
        }
        // Resets the threshold compared by MSG_CHECK_MEMORY to the heap size at the moment memory
        // ran low.
        heapLimit = Debug.getNativeHeapSize();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        loadingState.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onPause() {
        Logger.debug(logTag, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.debug(logTag, "onResume");
        super.onResume();
    }

    /**
     * Pausing the WebView here pairs with the onResume call in onRestart. Clearing resumed makes
     * later showMainView calls wait for onStart.
     */
    @Override
    protected void onStop() {
        Logger.debug(logTag, "onStop");
        super.onStop();

        resumed = false;
        final WebView webview = getWebView();
        if (webview != null) {
            webview.onPause();
        }
    }

    @Override
    protected void onStart() {
        Logger.debug(logTag, "onStart");
        super.onStart();

        resumed = true;
        // Drops a finish left from before the stop; a replayed showMainView below schedules its own.
        handler.removeMessages(MessageHandler.MSG_SHOW_MAIN);

        // Replays a showMainView deferred while stopped; now that resumed is true, it starts
        // SelectActivity.
        if (pendingUrl != null) {
            showMainView(pendingUrl);
        }
    }

    /**
     * When the app reports ready, the activity finishes on restart. finish() has already removed
     * the views, so getWebView returns null and the resume below is skipped.
     */
    @Override
    protected void onRestart() {
        Logger.debug(logTag, "onRestart");
        super.onRestart();

        if (AppState.isAppReady()) {
            finish();
        }

        final WebView webview = getWebView();
        if (webview != null) {
            webview.onResume();
        }
    }

    /**
     * Every message kind the handler uses is removed, so no delayed fade, timeout or finish runs
     * against destroyed views. Resources are released last.
     */
    @Override
    protected void onDestroy() {
        Logger.debug(logTag, "onDestroy");
        loadingState.setWaiting(false);
        setVisible(false);
        super.onDestroy();
        handler.removeMessages(4);
        handler.removeMessages(MessageHandler.MSG_INDICATE);
        handler.removeMessages(MessageHandler.MSG_SHOW_MAIN);
        handler.removeMessages(MessageHandler.MSG_SHOW_WEBVIEW);
        handler.removeMessages(MessageHandler.MSG_FADEIN_STEP);
        handler.removeMessages(MessageHandler.MSG_CHECK_MEMORY);
        handler.removeMessages(MessageHandler.MSG_LOAD_TIMEOUT);
        releaseResources();
    }

    /**
     * Writes the WebView's back/forward state into the bundle that onCreate restores when it is
     * non-null.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        final WebView webview = getWebView();
        if (webview != null) {
            webview.saveState(outState);
        }
    }

    /**
     * While the option menu is visible, any key event closes it and is consumed, whether key-down
     * or key-up.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (isVisible(optionMenuLayout)) {
            setVisibilityOf(optionMenuLayout, View.GONE);
            return true;
        }
        // Back acts on key-up only. It first leaves fullscreen video, then goes back in WebView
        // history, and otherwise hands off to the main view. Each of these consumes the event.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            final WebView webview = getWebView();
            if (webview != null && webview instanceof VideoEnabledWebView) {
                if (((VideoEnabledWebView)webview).exitVideoFullscreen()) {
                    return true;
                }
            }
            if (webview != null && webview.canGoBack()) {
                webview.goBack();
            } else {
                showMainView("scecompcall://showMainView");
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final WebView webView = getWebView();
        final String url = getCurrentUrl();
        // 1101 is the request code launchYoutubeVideo uses to start YoutubePlayerActivity.
        switch (requestCode) {
            case 1101:
            case 1102:
                if (webView != null && url != null && !url.isEmpty()) {
                }
                break;
        }
    }

    /**
     * Destroys the WebView and empties the decor view before finishing. Later getWebView lookups,
     * including the one in onDestroy's releaseResources, then find no view and skip their work.
     */
    @Override
    public void finish() {
        destroyWebView();
        ((ViewGroup)getWindow().getDecorView()).removeAllViews();
        super.finish();
    }

    /**
     * Called from onPageFinished and from progress updates above 50. Example: if only back is
     * possible, both buttons are shown and forward is disabled. If neither is possible, both
     * become INVISIBLE and keep their layout space.
     */
    private void updateNavButtons() {
        if (isFinishing()) {
            return;
        }

        final ImageButton back = (ImageButton)findViewById(R.id.buttonHeaderBack);
        final ImageButton forward = (ImageButton)findViewById(R.id.buttonHeaderForward);
        if (back != null && forward != null) {
            final WebView webview = getWebView();
            final boolean canGoBack = webview.canGoBack();
            final boolean canGoForward = webview.canGoForward();

            if (canGoBack || canGoForward) {
                back.setVisibility(View.VISIBLE);
                back.setEnabled(canGoBack);
                forward.setVisibility(View.VISIBLE);
                forward.setEnabled(canGoForward);
            } else {
                back.setVisibility(View.INVISIBLE);
                forward.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns an info whose url is "" when the intent or its extras are null.
     */
    private SubWebInfo parseSubWebInfo(final Intent intent) {
        final SubWebInfo info = new SubWebInfo();

        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                info.url = extras.getString("url");
            }
        }
        return info;
    }

    private View getRootLayout() {
        final View layout = findViewById(R.id.layout_inapp_root);
        return layout;
    }

    /**
     * Looked up on every call rather than cached, so it returns null once finish() has removed the
     * views. Callers null-check it, except updateNavButtons.
     */
    private WebView getWebView() {
        final WebView webview = (WebView) findViewById(R.id.webview);
        return webview;
    }

    private LinearLayout getConnectErrorLayout() {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.layout_webview_connect_error);
        return layout;
    }

    private LinearLayout getUnknownErrorLayout() {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.layout_webview_unknown_error);
        return layout;
    }

    /**
     * Searches only under the root layout and returns null when that layout is absent.
     */
    private ImageButton getBrowserButton() {
        final View layout = getRootLayout();
        if (layout != null) {
            return (ImageButton) layout.findViewById(R.id.buttonHeaderBrowser);
        }
        return null;
    }

    private String getCurrentUrl() {
        return currentInfo.url;
    }

    enum LayerType {
        software,
        hardware,
        none
    }

    /**
     * Decides video routing: with a hardware layer, video links skip the in-app player.
     */
    private boolean isHardwareLayer(final WebView webView) {
        return webView.getLayerType() == View.LAYER_TYPE_HARDWARE;
    }

    private void setLayerType(final WebView webView, final LayerType layerType) {
        switch (layerType) {
            case none:
                webView.setLayerType(View.LAYER_TYPE_NONE, null);
                break;
            case hardware:
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                break;
            case software:
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                break;
        }
    }

    /**
     * Applies the stored language and country when both are set; otherwise uses the default
     * WebView preparation.
     */
    private void initWebViewSecurity(final WebView webview)
    {
        if (LocaleSettings.getLanguage() != null && LocaleSettings.getCountry() != null) {
            AppUtils.applyLocale(webview, this, LocaleSettings.getLanguage(), LocaleSettings.getCountry());
        } else {
            AppUtils.prepareWebView(webview, this);
        }
    }

    /**
     * The layer type chosen here later controls whether video links open the in-app player. Both
     * onCreate paths call this before restoreState or loadUrl.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void configureWebView(final WebView webview) {

        initWebViewSecurity(webview);

        if (LoadingState.isHardwareAccelerated()) {
            setLayerType(webview, LayerType.hardware);
        } else {
            setLayerType(webview, LayerType.software);
        }

        webview.setWebViewClient(new ViewClient());
        webview.setWebChromeClient(new ChromeClient(webview));

        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);

        AppUtils.applyAppCacheSettings(webview);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Web storage data goes into a private app directory named "localStorage".
        final String databasePath = this.getDir("localStorage", Context.MODE_PRIVATE).getPath();
        webview.getSettings().setDatabasePath(databasePath);

        // Mixed-content mode and third-party cookies exist only from Lollipop, so both are set
        // behind the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
        }
    }

    /**
     * Each button is optional. Any id missing from the inflated layout is skipped, so either
     * content layout works.
     */
    private void bindHeaderButtons() {
        final ImageButton backButton = (ImageButton) findViewById(R.id.buttonHeaderBack);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final WebView webview = getWebView();
                    if (webview != null && webview.canGoBack()) {
                        // If an error layout is showing, the WebView is made visible again in
                        // loading state before navigating, so the new page has somewhere to
                        // appear.
                        if (isVisible(getConnectErrorLayout()) || isVisible(getUnknownErrorLayout())) {
                            showWebView(true);
                        }
                        webview.goBack();
                    }
                }
            });
        }

        final ImageButton forwardButton = (ImageButton) findViewById(R.id.buttonHeaderForward);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final WebView webview = getWebView();
                    if (webview != null && webview.canGoForward()) {
                        if (isVisible(getConnectErrorLayout()) || isVisible(getUnknownErrorLayout())) {
                            showWebView(true);
                        }
                        webview.goForward();
                    }
                }
            });
        }

        final ImageButton reloadButton = (ImageButton) findViewById(R.id.buttonHeaderReload);
        if(reloadButton != null) {
            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Reload puts the view back in loading state first, which also dismisses any
                    // error dialog.
                    final WebView webview = getWebView();
                    if (webview != null) {
                        showWebView(true);
                        webview.reload();
                    }
                }
            });
        }

        // The browser button opens the option menu; its entries are handled by the onClickMenu
        // methods.
        final ImageButton browserButton = getBrowserButton();
        if(browserButton != null) {
            setVisibilityOf(browserButton, View.VISIBLE);
            browserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showOptionMenu();
                }
            });
        }

        final ImageButton closeButton = (ImageButton) findViewById(R.id.buttonHeaderClose);
        if(closeButton!= null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showMainView("scecompcall://showMainView");
                }
            });
        }

        // Retry behaves like the reload header button.
        final Button retryButton = (Button) findViewById(R.id.buttonRetry);
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final WebView webview = getWebView();
                    if (webview != null) {
                        showWebView(true);
                        webview.reload();
                    }
                }
            });
        }

        final Button closeBtn = (Button) findViewById(R.id.buttonClose);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showMainView("scecompcall://showMainView");
                }
            });
        }
    }

    /**
     * Example: pressing Back twice within a second starts SelectActivity once. The second call
     * hits the MSG_SHOW_MAIN guard, and the activity finishes when that message fires 1000 ms
     * after the first call.
     */
    private void showMainView(final String url) {
        if (resumed) {
            pendingUrl = null;
            if (handler.hasMessages(MessageHandler.MSG_SHOW_MAIN)) {
                Logger.debug(logTag, "showMainView: Multiple guard");
                return;
            }

            // REORDER_TO_FRONT brings an existing SelectActivity forward rather than stacking a
            // new one. The extras tell it the URL, the caller's class name and the mode.
            final Intent intent = new Intent(this, SelectActivity.class);
            final Bundle extras = new Bundle();
            extras.putString("url", url);
            extras.putString("from", InAppWebviewGeneralActivity.class.getSimpleName());
            extras.putString("mode", LaunchMode.general.toString());

            intent.putExtras(extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);

            handler.sendMessageDelayed(handler.obtainMessage(MessageHandler.MSG_SHOW_MAIN),
                    1000L);
        } else {
            // Stopped: the URL is kept and onStart replays this call.
            pendingUrl = url;
            Logger.warn(logTag, "pending showMainView");
        }
    }

    /**
     * Used after an error dialog closes and when the network is disabled. It leaves the
     * connect-error layout showing with the WebView hidden, and resets the fade so the next load
     * fades in from zero.
     */
    private void resetViews() {
        showWebView(false);
        setVisibilityOf(getWebView(), View.INVISIBLE);
        setVisibilityOf(getConnectErrorLayout(), View.VISIBLE);
        setVisibilityOf(getUnknownErrorLayout(), View.GONE);
        loadingState.setDisplayable(false);
        webAlpha = 0;
    }

    private void setVisibilityOf(final View view, final int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private boolean isVisible(final View view) {
        return (view != null && View.VISIBLE == view.getVisibility());
    }

    private void setAlphaOf(final View view, final float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    /**
     * Cancels any running fade. If the page was not fully shown, it restarts from 0 with the view
     * at 0.01 alpha. Showing as loading dismisses an error dialog; showing as not loading drops
     * queued MSG_SHOW_WEBVIEW messages.
     */
    private void showWebView(final boolean isLoading) {
        handler.removeMessages(MessageHandler.MSG_FADEIN_STEP);
        if (webAlpha < 1.0f) {
            webAlpha = 0f;
            setAlphaOf(getWebView(), 0.01f);
            loadingState.setWaiting(isLoading);
        }
        setVisibilityOf(getWebView(), View.VISIBLE);
        setVisibilityOf(getConnectErrorLayout(), View.GONE);
        setVisibilityOf(getUnknownErrorLayout(), View.GONE);
        loadingState.setLoading(isLoading);
        if (isLoading) {
            dismissDialog();
        } else {
            handler.removeMessages(MessageHandler.MSG_SHOW_WEBVIEW);
        }
    }

    /**
     * Each step adds 0.1 and reschedules itself 20 ms later until alpha reaches 1.0. A fade from 0
     * takes about ten steps, roughly 200 ms plus handler latency.
     */
    private void fadeInStep() {
        handler.removeMessages(MessageHandler.MSG_FADEIN_STEP);
        webAlpha += 0.1f;
        if (webAlpha >= 1.0f) {
            webAlpha = 1.0f;
        }
        setAlphaOf(getWebView(), webAlpha);

        if (webAlpha < 1.0f) {
            handler.sendMessageDelayed(handler.obtainMessage(MessageHandler.MSG_FADEIN_STEP),
                            20L);
        }
    }

    /**
     * Called from onDestroy. The connect manager bound in onCreate is unbound last.
     */
    private void releaseResources() {
        destroyWebView();
        dismissDialog();
        AppState.unregisterScreen(InAppWebviewGeneralActivity.class.getSimpleName() + "1");
        connectManager.unbind();
    }

    /**
     * Clients are detached before destroy() so no page callback reaches this activity once the
     * WebView is gone.
     */
    private void destroyWebView() {
        final WebView webview = getWebView();
        if (webview != null) {
            if (webview.getUrl() != null) {
                webview.stopLoading();
            }
            webview.setWebChromeClient(null);
            webview.setWebViewClient(null);
            webview.removeAllViews();
            webview.destroy();
        }
    }

    /**
     * Any existing dialog is dismissed first, so at most one is held in the dialog field. A
     * non-null dialog keeps onProgressChanged from starting the fade until it closes.
     */
    private void showErrorDialog(final int stringId) {
        dismissDialog();

        if (isFinishing() == false) {
            showWebView(false);
            setVisibilityOf(getWebView(), View.INVISIBLE);

            dialog = new CompanionUtilErrorDialog(this);
            dialog.setMessage(getResources().getString(stringId));
            dialog.setButton(
                    getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
                    new View.OnClickListener() {
                        // OK and cancel both end in resetViews, leaving the connect-error layout
                        // visible.
                        @Override
                        public void onClick(final View v) {
                            dismissDialog();
                            resetViews();
                        }
                    });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    dismissDialog();
                    resetViews();
                }
            });
            dialog.show();
            // With displayable off and alpha at 0, the page stays hidden until a later load passes
            // 50% progress.
            loadingState.setDisplayable(false);
            webAlpha = 0f;
        }
    }

    /**
     * Safe to call repeatedly; the field is cleared so a second call does nothing.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Hands the URL to any app that handles it, in a new task. Returns false only when no activity
     * is found.
     */
    private boolean launchYoutubeApp(final String url) {
        boolean result = true;
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            result = false;
            Logger.info(logTag, "launchYoutube: No Activity");
        }
        return result;
    }

    /**
     * Launch in-app Youtube video player.
     *
     * @param url video url
     * @return true : player launched.
     *         false: no video id, or Activity not found.
     */
    private boolean launchYoutubeVideo(final String url) {
        // Returns false both when no id is found and when the player activity cannot be started.
        boolean result = false;
        try {
            boolean isYoutubeActivityLaunched = false;
            final Uri uri = Uri.parse(url);

            // Retrieve video id
            // [url] http://xxxxxxxxxx/?v=[id]&xxxxx
            String videoId = Uri.parse(url).getQueryParameter("v");
            if (videoId == null) {
                // [url] http://xxxxxxxxxx/?video_id=[id]&xxxxx
                videoId = uri.getQueryParameter("video_id");
            }
            if (videoId == null) {
                // [url] http://xxxxxxxxxx/embed/[id]
                final List<String> pathSegments = uri.getPathSegments();
                // Only a path of exactly two segments starting with "embed" counts. For example,
                // /embed/abc123 gives the id "abc123", while /embed/abc123/extra gives none.
                if (pathSegments.size() == 2
                        && pathSegments.get(0).equals("embed")) {
                    videoId = pathSegments.get(1);
                }
            }

            if (videoId != null && !videoId.isEmpty()) {
                final Intent intent = new Intent(this, YoutubePlayerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                final Bundle params = new Bundle();
                params.putString("videoId", videoId);
                // The player receives the cached account id under "key" and is started with
                // request code 1101.
                params.putString("key", connectManager.getCachedAccountId());
                params.putBoolean("supportLaunchBrowser", true);
                intent.putExtras(params);

                startActivityForResult(intent, 1101);
                isYoutubeActivityLaunched = true;
            }
            result = isYoutubeActivityLaunched;
        } catch (final ActivityNotFoundException e) {
            result = false;
            Logger.info(logTag, "launchYoutubeLink: No Activity");
        }

        return result;
    }

    /**
     * The BROWSABLE category limits matches to activities that accept links from browsers. Returns
     * false when none exists.
     */
    private boolean launchLink(final String url) {
        boolean result = true;
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            result = false;
            Logger.info(logTag, "launchLink: No Activity");
        }
        return result;
    }

    private void showOptionMenu() {
        setVisibilityOf(optionMenuLayout, View.VISIBLE);
    }

    /**
     * Same pattern as launchLink but takes a parsed Uri. Used by the "open in browser" menu entry.
     */
    private boolean startWebBrowser(final Uri uri) {
        boolean result = true;
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (final android.content.ActivityNotFoundException anfe) {
            result = false;
            Logger.info(logTag, "startWebBrowser: No Activity");
        }
        return result;
    }

    /**
     * Sent only after the browser launch succeeds, tagged with the header as the link position.
     */
    private void sendExitAnalytics() {
        final Map<String, Object> data = new HashMap<String, Object>();
        data.put("link.action", "openbrowser");
        data.put("link.media", "browser");
        data.put("link.pos", "webviewheader");
        Analytics.INSTANCE.trackAction(Analytics.Action.ACTION_LINK_EXIT, data);
    }

    /**
     * Reports page progress to the handler and LoadingState, and routes URLs by scheme.
     */
    protected class ViewClient extends WebViewClient {

        /**
         * With a software or no layer, a request to one of the video-info prefixes below opens the
         * in-app player. The page is reloaded only if that launch succeeded.
         */
        @Override
        public void onLoadResource(final WebView view, final String url) {
            Logger.verbose(logTag, "onLoadResource:" + url);

            // Without a hardware layer, play Youtube videos in the internal player
            if (!isHardwareLayer(view)) {
                if (url.startsWith("http://www.youtube.com/get_video_info") ||
                    url.startsWith("https://www.youtube.com/get_video_info")) {
                    if (view.getUrl() != null && Uri.parse(view.getUrl()).getPath() != null) {
                        if (launchYoutubeVideo(url)) {
                            view.reload();
                        }
                    }
                }
            }

            super.onLoadResource(view, url);
        }

        /**
         * Each page start restarts the 60-second timeout, so a redirect chain gets a fresh window
         * per page.
         */
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            Logger.debug(logTag, "onPageStarted:" + url);

            super.onPageStarted(view, url, favicon);

            loadingState.setLoading(true);

            handler.removeMessages(MessageHandler.MSG_LOAD_TIMEOUT);
            handler.sendMessageDelayed(
                    handler.obtainMessage(MessageHandler.MSG_LOAD_TIMEOUT),
                    60000L);
        }

        /**
         * Cancels the timeout and records the finished URL for the option menu. The loading flag
         * is cleared only once LoadingState reports ready.
         */
        @Override
        public void onPageFinished(final WebView view, final String url) {
            Logger.debug(logTag, "onPageFinished:" + url);

            super.onPageFinished(view, url);

            handler.removeMessages(MessageHandler.MSG_LOAD_TIMEOUT);

            if (loadingState.isReady()) {
                loadingState.setLoading(false);
            }

            // URL
            currentInfo.url = url;

            // NavButton
            updateNavButtons();
        }

        /**
         * Only logs; an HTTP error status does not trigger any error layout or dialog.
         */
        @TargetApi (23)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Logger.warn(logTag, "onReceivedHttpError:" + errorResponse.getStatusCode());
        }

        /**
         * Decision order: network disabled shows the connect-error layout with no dialog;
         * otherwise a timeout error code gets the timeout dialog; other errors get a dialog chosen
         * by whether a network is connected.
         */
        private void handleLoadError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            handler.removeMessages(MessageHandler.MSG_LOAD_TIMEOUT);
            if (!DeviceUtil.isNetworkEnabled(getApplicationContext())) {
                resetViews();
            } else if (errorCode == WebViewClient.ERROR_TIMEOUT) {
                showErrorDialog(R.string.msg_error_server_connect_timeout_suggest);
            } else {
                if(DeviceUtil.isNetworkConnected(getApplicationContext())) {
                   showErrorDialog(R.string.msg_error_network_connection);
                } else {
                    showErrorDialog(R.string.msg_error_comp_network_off);
                }
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // Acts only below API 23, where the request-based overload is not called, so each
            // error is handled once per device.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.warn(logTag, "onReceivedError:" + failingUrl
                        + " errorCode:" + errorCode
                        + " description:" + description);

                handleLoadError(view, errorCode, description, failingUrl);
            }
        }

        @TargetApi (23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            final int errorCode = error.getErrorCode();
            final String description = error.getDescription().toString();
            final String failingUrl = request.getUrl().toString();

            Logger.warn(logTag, "onReceivedError API23: isForMainFrame:" + request.isForMainFrame()
                    + " failingUrl:" + failingUrl
                    + " errorCode:" + errorCode
                    + " description:" + description);

            // Subresource failures are logged but ignored, so a missing image does not replace the
            // page with an error.
            if (request.isForMainFrame()) {
                handleLoadError(view, errorCode, description, failingUrl);
            }
        }

        private boolean shouldSkipUrl(final String url) {
            return false;
        }

        /**
         * Returns true when the WebView must not load the URL itself. Video-site links are always
         * intercepted, even when neither the player nor an app could be launched. http/https links
         * return false and load in the WebView. For other schemes, a failed launch returns false
         * and the WebView attempts the load.
         */
        private boolean handleUrl(final WebView view, final String url) {
            boolean result = true;
            if (shouldSkipUrl(url)) {
                launchLink(url);
            } else if (url.startsWith("http://www.youtube") ||
                       url.startsWith("https://www.youtube")) {
                if (isHardwareLayer(view) || !launchYoutubeVideo(url)) {
                    launchYoutubeApp(url);
                }
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                result = false;
            } else {
                result = launchLink(url);
            }
            return result;
        }

        /**
         * Up to API 23 this string overload does the routing. From API 24 it defers to the
         * superclass, because the request-based overload below is the one called.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            boolean result;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                // up to Android M
                Logger.debug(logTag, "shouldOverrideUrlLoading:" + url);
                result = handleUrl(view, url);
            } else {
                // after Android N
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }

        /**
         * Applies to every navigation request, including subframes and redirects, without
         * filtering on isForMainFrame.
         */
        @TargetApi (24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final String url = request.getUrl().toString();

            Logger.debug(logTag, "shouldOverrideUrlLoading API24: isForMainFrame:" + request.isForMainFrame()
                    + " isRedirect:" + request.isRedirect()
                    + " url:" + url);

            return handleUrl(view, url);
        }
    }

    /**
     * Turns load progress into fade and timeout messages, decides how JavaScript alerts are shown,
     * and times indicate requests with MSG_INDICATE.
     */
    protected class ChromeClient extends BaseChromeClient {

        public ChromeClient(final WebView videoEnabledWebView) {
            super(videoEnabledWebView);
        }

        @Override
        public void onProgressChanged(final WebView view, final int progress) {
            super.onProgressChanged(view, progress);

            Logger.verbose(logTag, "onProgressChanged + url[" + view.getUrl() + "]"
                    + " progress[" + progress + "]");

            // Updates without a URL only pass the progress to LoadingState.
            if (view.getUrl() != null) {
                if (progress > 50) {
                    updateNavButtons();
                    loadingState.setDisplayable(true);
                    // The page is revealed while loading, or when it is hidden with no dialog and
                    // no error layout showing. The hasMessages check posts at most one
                    // MSG_SHOW_WEBVIEW at a time.
                    if (loadingState.isLoading() ||
                        (webAlpha == 0 && dialog == null &&
                                !(isVisible(getConnectErrorLayout()) || isVisible(getUnknownErrorLayout())))) {

                        if (!handler.hasMessages(MessageHandler.MSG_SHOW_WEBVIEW)) {
                            handler.removeMessages(MessageHandler.MSG_SHOW_WEBVIEW);
                            handler.sendEmptyMessage(MessageHandler.MSG_SHOW_WEBVIEW);
                        }
                    }
                }
                // The timeout is re-armed only if one is pending. Each progress update on a live
                // load pushes it to 60 s after that update, so a slow but progressing page does
                // not time out.
                if (handler.hasMessages(MessageHandler.MSG_LOAD_TIMEOUT)) {
                    handler.removeMessages(MessageHandler.MSG_LOAD_TIMEOUT);
                    handler.sendMessageDelayed(
                        handler.obtainMessage(MessageHandler.MSG_LOAD_TIMEOUT),
                        60000L);
                }
            }

            loadingState.setProgress(progress);
        }

        @Override
        public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
            Logger.warn(logTag, "onJsAlert unknown[" + message + "]"
                    + " [" + view.isShown() + "]");

            // An alert from a hidden view is confirmed at once and suppressed by returning true.
            // For a visible view, false lets WebView show its default dialog, and the result is
            // kept so MSG_SHOW_MAIN can confirm it if the activity finishes first.
            if (view.isShown() == false) {
                result.confirm();
            } else {
                pendingJsResult = result;
                return false;
            }
            return true;
        }

        @Override
        protected boolean shouldIgnoreIndicate(final String url) {
            // A repeat of the same indicate URL is ignored while the MSG_INDICATE timer from the
            // previous one is still pending.
            if (handler.hasMessages(MessageHandler.MSG_INDICATE) && indicateUrl.equals(url)) {
                Logger.debug(logTag, "ignore multiple indicate[" + url + "]");
                Logger.warn(logTag, "ignore multiple indicate");
                return true;
            }
            return false;
        }

        @Override
        protected void onIndicateStarted() {
            // Starting opens a 500 ms window for duplicate suppression.
            handler.removeMessages(MessageHandler.MSG_INDICATE);
            handler.sendMessageDelayed(
                    handler.obtainMessage(MessageHandler.MSG_INDICATE),
                    500L);
        }

        @Override
        protected void onIndicateCanceled() {
            // Cancelling opens a longer 2000 ms window.
            handler.removeMessages(MessageHandler.MSG_INDICATE);
            handler.sendMessageDelayed(
                    handler.obtainMessage(MessageHandler.MSG_INDICATE),
                    2000L);
        }
    }

    /**
     * Each menu handler hides the option menu before acting.
     */
    public void onClickMenuOther(View v) {
        setVisibilityOf(optionMenuLayout, View.GONE);
    }

    public void onClickMenuOpenUrl(View v) {
        setVisibilityOf(optionMenuLayout, View.GONE);
        // Nothing happens when the current URL is null or empty. Analytics and the toast follow
        // only a successful browser launch.
        if (currentInfo.url != null && !currentInfo.url.isEmpty()) {
            if (startWebBrowser(Uri.parse(currentInfo.url))) {
                sendExitAnalytics();
                showOpenInBrowserToast();
            }
        }
    }

    public void onClickMenuCopyUrl(View v) {
        setVisibilityOf(optionMenuLayout, View.GONE);
        if (currentInfo.url != null && !currentInfo.url.isEmpty()) {
            // Copies the current URL from the last page finish or the initial load, not
            // necessarily the page on screen.
            AppUtils.copyToClipboard(currentInfo.url, getApplicationContext());
        }
    }

    /**
     * Shows a custom long toast. Inflation or view lookup failures are logged instead of thrown,
     * so the browser launch that preceded it is unaffected.
     */
    @SuppressLint("InflateParams")
    private void showOpenInBrowserToast() {
        try {
            LayoutInflater inflater = getLayoutInflater();
            View toastLayout = inflater.inflate(R.layout.layout_toast, null);
            TextView textView = (TextView)toastLayout.findViewById(R.id.toastText);
            textView.setText(getResources().getString(R.string.msg_website_open_in_browser));

            Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
            toast.setView(toastLayout);
            toast.show();
        } catch (InflateException ie) {
            Logger.error(logTag, ie.getClass()+":"+ie.getMessage());
        } catch (Exception e) {
            Logger.error(logTag, e.getClass()+":"+e.getMessage());
        }
    }
}
