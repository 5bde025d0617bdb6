/*
 * Hosts one web page inside the app in a WebView and returns to SelectActivity when the user
 * leaves. The "mode" extra chooses the layout, the header flags and which URL handlers
 * UrlOverrideClient consults, in registration order. PageWebViewClient and ProgressChromeClient
 * turn WebView callbacks into UI state through LoadingState and messages posted to
 * ActivityHandler. Those messages drive the spinner frames, the WebView fade-in, a 60-second
 * connection timeout and a delayed finish that also blocks repeated exits. The "url" extra is
 * loaded once in onCreate; later navigation updates currentUrl, which the option menu reads to
 * open or copy the page address.
 */
package com.alvilia.psxandroid.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralverio.companionutil.AppIdentity;
import com.ralverio.companionutil.CompanionUtilErrorDialog;
import com.ralverio.companionutil.ConnectManager;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.BaseChromeClient;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.VideoEnabledWebView;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.sso.WebViewDebugHook;
import com.alvilia.psxandroid.tracking.MediaTracker;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.LoadingState;
import com.alvilia.psxandroid.util.LocaleSettings;
import com.alvilia.psxandroid.util.Logger;
import app.webview.links.AccountUrlHandler;
import app.webview.links.OnlineSafetyUrlHandler;
import app.webview.links.StoreUrlHandler;
import app.webview.links.WebUrlHandler;
import app.webview.links.WebUrlRouter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * アプリ内でWebページを表示するActivity。
 */
public class InAppWebviewActivity extends BaseActivity {
    /** 行き先指定パラメータ */
    private static final String BUNDLE_PARAMS_MODE = "mode";

    /** Logタグ */
    private static final String logTag = InAppWebviewActivity.class.getSimpleName();

    /** paypalを表すURL群 */
    private static final HashSet<String> paypalUrls = new HashSet<String>();

    /** URLの振り分けを行うクライアント */
    private UrlOverrideClient urlOverrideClient;

    static {
        // Entries are compared with equals against the scheme-specific part of the decoded URL in
        // routeUrl, so each must start with "//" and carry no scheme. The forms ending in "?" are
        // claimed by routeUrl but never opened in a browser.
        paypalUrls.add("//account.wallet.example/liquid/cam/account/mywallet/add-paypal.action");
        paypalUrls.add("//account.wallet.example/liquid/cam/account/mywallet/add-paypal.action?");
        paypalUrls.add("//account.e1.wallet.example/liquid/cam/account/mywallet/add-paypal.action");
        paypalUrls.add("//account.e1.wallet.example/liquid/cam/account/mywallet/add-paypal.action?");
        paypalUrls.add("//account.int.wallet.example/liquid/cam/account/mywallet/add-paypal.action");
        paypalUrls.add("//account.int.wallet.example/liquid/cam/account/mywallet/add-paypal.action?");
    }

    /**
     * Read only by isSpecialUri, and only when DeviceUtil.isDebugMode() is true. An authority that
     * matches an entry exactly makes onUnhandledUrl return false instead of launching a browser.
     */
    private static final HashSet<String> whiteListHosts = new HashSet<>();

    // white listに含まれるホストは外部ブラウザに渡さずWebViewで読み込む
    static {
        whiteListHosts.add("onboard-e1.storage.example");
        whiteListHosts.add("e1-api.downloads.example");
    }
    /** 動作モード */
    public enum Mode {
        /**
         * Each label is what toString returns, so it is both the value parseMode accepts in the
         * "mode" extra and the value showMainView passes back to SelectActivity. The podracer
         * constant's label differs from its name.
         */
        other("other"),
        store("store"),
        grc("grc"),
        podracer("privacySetting");

        private final String mLabel;

        /**
         * Labels are fixed per constant, so renaming a label changes which intents select that
         * mode.
         */
        Mode(String label) {
            mLabel = label;
        }

        /**
         * parseMode compares against this label, not the constant name. An extra of
         * "privacySetting" selects podracer, while "podracer" matches nothing and falls back to
         * store.
         */
        @Override
        public String toString() {
            return mLabel;
        }
    }
    /** InAppWebviewActivityの動作モード。 */
    private Mode mode = Mode.other;

    /** 表示中のURLを保持する */
    private static class CurrentUrlHolder {
        /**
         * Set in onCreate from the intent or the restored WebView, then overwritten on every
         * onPageFinished. It can be null after a restore when getUrl returns null, which the menu
         * handlers check before use.
         */
        String url;
    }
    /** 表示中のURLを保持する */
    private final CurrentUrlHolder currentUrl = new CurrentUrlHolder();

    /**
     * The "" default is replaced by bundle.getString("url") whenever the intent has extras, so url
     * becomes null if that key is missing.
     */
    private static class SubWebInfo {
        /**
         * Replaced in parseSubWebInfo whenever extras exist, so callers must not rely on it being
         * non-null.
         */
        String url = "";
    }

    /** Message */
    private final ActivityHandler handler = new ActivityHandler(this);

    /** ローディング状態の管理 */
    private LoadingState webViewHelper;

    /** WebViewのフェード率。手動管理する */
    private float loadProgress = 0.0f;

    /** 表示中か */
    private boolean resumed = false;

    /** 未処理のshowMainViewURL */
    private String pendingMainView = null;

    /** 回転角度 */
    private float spinnerAngle = 0;

    /**
     * Baseline set from Debug.getNativeHeapSize in onLowMemory. The CLEAR_MEMORY case raises it by
     * 20% whenever allocation passes 90% of it.
     */
    private long nativeHeapLimit = 0;

    /**
     * While this menu is visible, dispatchKeyEvent consumes every key event just to hide it.
     */
    private RelativeLayout optionMenu;

    /** ヘッダの有無 */
    private boolean hasHeader = false;

    /** 独自のローディング用ヘッダの有無 */
    private boolean loadingHeaderEnabled = true;

    /** onJsAlert()で保留したJsResult */
    private JsResult pendingJsResult = null;

    /**
     * Bound to this activity's handler in onCreate and unbound in release. launchYoutubePlayer
     * reads the cached account id from it, so it must stay bound while the page can launch the
     * player.
     */
    private ConnectManager connectManager;

    /** ダイアログ。 */
    private CompanionUtilErrorDialog loadingDialog;

    /** 処理できるページを登録する。先頭から処理される。 */
    private List<WebUrlHandler> pageHandlers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Work happens in a set order: the helper is created first because the mode switch uses
        // it. Buttons are bound only after the layout is set, because bindButtons looks them up by
        // id. setupWebView runs after the switch because it reads mode and hasHeader.
        super.onCreate(savedInstanceState);
        Logger.i(logTag, "onCreate");
        webViewHelper = new LoadingState(this);

        // スクリーンショットの禁止
        if (AppIdentity.isSecureMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // A window feature has to be requested before any content view is set, and the mode switch
        // below sets one.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        initActivity();
        // parseMode yields store when there is no usable extra, so the field's initial value of
        // other is replaced here in every case.
        mode = parseMode(getIntent());
        // Each branch chooses a layout, the two header flags and the page handlers. Handlers are
        // registered in list order, so earlier entries get the first chance at a URL.
        switch (mode) {
            case grc:
                webViewHelper.setContentLayouts(R.layout.layout_activity_inappwebview,
                        R.layout.layout_activity_inappwebview_header_hide);
                hasHeader = true;
                loadingHeaderEnabled = true;
                pageHandlers.add(new DefaultWebViewHandler());
                break;
            // podracer is the only mode that sets loadingHeaderEnabled to false, which is what
            // makes showHeader, hideHeader and the loading-header toggles take effect. It
            // registers only ErrorPageHandler, so account URLs get no special routing here.
            case podracer:
                // podracerのみ独自レイアウト
                setContentView(R.layout.layout_activity_inappwebview_podracer);
                hasHeader = false;
                loadingHeaderEnabled = false;
                pageHandlers.add(new ErrorPageHandler());
                break;
            // Covers both store and other. UriOverrideHandler is registered before
            // DefaultWebViewHandler, so account URLs are tried before store URLs.
            default:
                webViewHelper.setContentLayouts(R.layout.layout_activity_inappwebview,
                        R.layout.layout_activity_inappwebview_header_hide);
                hasHeader = true;
                loadingHeaderEnabled = true;
                pageHandlers.add(new UriOverrideHandler());
                pageHandlers.add(new DefaultWebViewHandler());
                break;
        }

        bindButtons();
        // Handlers are registered after the switch has filled the list, so the router's order
        // matches the list order.
        urlOverrideClient = new UrlOverrideClient();
        for (WebUrlHandler pageHandler : pageHandlers) {
            urlOverrideClient.register(pageHandler);
        }
        if (Logger.DEBUG) {
           // The hook is set through a static setter, so it is set for UrlOverrideClient as a
           // class rather than for this instance.
           UrlOverrideClient.setDebugHook(new WebViewDebugHook("WebViewUtility"));
        }
        optionMenu = (RelativeLayout) findViewById(R.id.layout_option_menu);

        connectManager = new ConnectManager();
        // Passing the activity's handler lets ConnectManager post messages to the same queue that
        // ActivityHandler serves.
        connectManager.bind(this, handler);

        currentUrl.url = "";
        final WebView webView = getWebView();
        // On a restore the clients and settings are applied before restoreState, so the restored
        // page already runs with this activity's callbacks. currentUrl is then taken from the
        // WebView instead of the intent.
        if (savedInstanceState != null) {
            setupWebView(webView);
            webView.restoreState(savedInstanceState);

            currentUrl.url = webView.getUrl();

            showLoading(true);
        } else {
            setupWebView(webView);

            // Only a fresh start reads the "url" extra. A recreated activity ignores it and relies
            // on the saved WebView state.
            final SubWebInfo info = parseSubWebInfo(getIntent());
            Logger.i(logTag, "subWebInfo url: " + info.url);

            showLoading(true);
            // Hides the spinner image at once and posts FADE_LOADING_IMAGE after
            // animation_enter_back_duration, which sets its alpha back to 1. The spinner therefore
            // appears only after that delay.
            fadeLoadingImage(false);

            currentUrl.url = info.url;
            webView.loadUrl(info.url);
        }

        // release unregisters exactly the same name with the "1" suffix, so the two strings must
        // change together.
        AppState.registerScreen(InAppWebviewActivity.class.getSimpleName() + "1");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.e(logTag, "onNewIntent called: " + intent);
        // The new intent's extras are never read here, so mode and page URL stay as they were at
        // creation. Only a deferred return to the main view is dropped.
        pendingMainView = null;

        AppState.registerScreen(InAppWebviewActivity.class.getSimpleName() + "1");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        WebView webView = getWebView();
        if (webView != null) {
            Logger.w(logTag, "onLowMemory: freeMemory");
            // Asks the WebView to drop caches it can rebuild; the page itself stays loaded.
            webView.freeMemory();
        }
        // Records the current heap size as the baseline that the CLEAR_MEMORY case compares
        // against.
        nativeHeapLimit = Debug.getNativeHeapSize();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Focus changes go only to LoadingState; the base class is not called here.
        webViewHelper.onWindowFocusChanged(focused);
    }

    @Override
    public void onPause() {
        Logger.d(logTag, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.d(logTag, "onResume");
        super.onResume();
    }

    @Override
    protected void onStop() {
        Logger.d(logTag, "onStop");
        super.onStop();
        // From here until onStart, showMainView stores its path in pendingMainView instead of
        // starting SelectActivity.
        resumed = false;
        // Stops the spinner chain, which onStart restarts if loading is still in progress.
        handler.removeMessages(ActivityHandler.MOVING_IMAGE);

        WebView webView = getWebView();
        if (webView != null) {
            // Paired with webView.onResume in onRestart, so a stopped activity does not keep the
            // page running.
            webView.onPause();
        }
    }

    @Override
    protected void onStart() {
        Logger.d(logTag, "onStart");
        super.onStart();
        resumed = true;
        // Dropping a queued SHOW_MAIN_VIEW cancels its delayed finish and clears the repeat guard
        // in showMainView. This lets the pending path below start SelectActivity again.
        handler.removeMessages(ActivityHandler.SHOW_MAIN_VIEW);
        if (pendingMainView != null) {
            showMainView(pendingMainView);
        }

        // ローディング中のみアニメーション。
        if (webViewHelper.isLoading()) {
            handler.sendMessageDelayed(handler.obtainMessage(ActivityHandler.MOVING_IMAGE),
                    ActivityHandler.INTERVAL_MOVING_IMAGE);
        }

    }

    @Override
    protected void onRestart() {
        Logger.d(logTag, "onRestart");
        super.onRestart();

        // finish() does not return early, so the WebView below is still resumed before the
        // activity goes away.
        if (AppState.isAppReady()) {
            finish();
        }
        WebView webView = getWebView();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.d(logTag, "onDestroy");
        // Clears the waiting state before teardown so the helper no longer reports it.
        webViewHelper.setWaiting(false);
        this.setVisible(false);
        super.onDestroy();
        // Every message kind is removed so no delayed callback touches views after release
        // destroys the WebView. The weak reference in ActivityHandler covers only the activity
        // itself.
        handler.removeMessages(4);
        handler.removeMessages(ActivityHandler.MOVING_IMAGE);
        handler.removeMessages(ActivityHandler.MODE_8_JUMP_TOP);
        handler.removeMessages(ActivityHandler.SHOW_MAIN_VIEW);
        handler.removeMessages(ActivityHandler.SAVE_MESSAGE);
        handler.removeMessages(ActivityHandler.ANIMATION_FADE_IN_WEB_VIEW);
        handler.removeMessages(ActivityHandler.CLEAR_MEMORY);
        handler.removeMessages(ActivityHandler.FADE_LOADING_IMAGE);
        handler.removeMessages(ActivityHandler.ERROR_CONNECTION_TIMEOUT);
        // If finish() already ran, getWebView returns null and pageHandlers is already null, so
        // both parts of destroyWebView are skipped on this second call.
        release();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only WebView history goes into the bundle. A non-null bundle sends onCreate down its
        // restore branch instead of loading the intent URL.
        WebView webView = getWebView();
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Precedence is menu first, then back. Any key event, press or release, only hides an open
        // menu. A back release then leaves video fullscreen, else goes back in history, else
        // returns to the main view.
        boolean result = false;
        if (isViewVisible(optionMenu)) {
            setViewVisibility(optionMenu, View.GONE);
            result = true;
        } else {
            // Only the release of back is acted on; the press still reaches
            // super.dispatchKeyEvent.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                WebView webView = getWebView();
                if (webView instanceof VideoEnabledWebView
                        && ((VideoEnabledWebView) webView).exitVideoFullscreen()) {
                    result = true;

                } else if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    result = true;

                } else {
                    // Reached when there is no history, so back on the first page leaves this
                    // screen through the same guarded path as the close buttons.
                    showMainView("scecompcall://showMainView");
                    result = true;
                }
            } else {
                result = super.dispatchKeyEvent(event);
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WebView webView = getWebView();
        String url = getCurrentUrl();
        // 1101 is the request code launchYoutubePlayer uses when it starts YoutubePlayerActivity.
        switch (requestCode) {
        case 1101:
        case 1102:
            if (webView != null && url != null && !url.isEmpty()) {
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void finish() {
        // Tears down the WebView and empties the decor view before finishing. After this, every
        // findViewById-based getter returns null, which is why later callers check for null.
        destroyWebView();
        final ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView();
        viewGroup.removeAllViews();
        super.finish();
    }

    /**
     * 前後ボタンの活性・非活性設定。
     */
    private void updateNavButtons() {
        // Skipped once finishing, because the decor view may already have been emptied by finish.
        if (!this.isFinishing()) {
            ImageButton backBtn = (ImageButton) findViewById(R.id.buttonHeaderBack);
            ImageButton forwardBtn = (ImageButton) findViewById(R.id.buttonHeaderForward);
            // The podracer layout may lack these buttons, in which case nothing changes.
            if (backBtn != null && forwardBtn != null) {
                boolean back = getWebView().canGoBack();
                boolean next = getWebView().canGoForward();
                // Both buttons appear as soon as either direction is possible. For example, after
                // following one link, back is enabled and forward is shown but disabled. On a
                // first page with no history both become INVISIBLE, which keeps their layout
                // space.
                if (back || next) {
                    backBtn.setVisibility(View.VISIBLE);
                    backBtn.setEnabled(back);
                    forwardBtn.setVisibility(View.VISIBLE);
                    forwardBtn.setEnabled(next);
                } else {
                    backBtn.setVisibility(View.INVISIBLE);
                    forwardBtn.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * 動作モードの読み取り。
     */
    private Mode parseMode(Intent intent) {
        // Missing intent, missing extras, missing key and unknown labels all yield store.
        Mode mode = Mode.store;

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String value = bundle.getString(BUNDLE_PARAMS_MODE);
                if (value != null) {
                    if (value.equals(Mode.store.toString())) {
                        mode = Mode.store;
                    } else if (value.equals(Mode.podracer.toString())) {
                        mode = Mode.podracer;
                    } else if (value.equals(Mode.grc.toString())) {
                        mode = Mode.grc;
                    } else if (value.equals(Mode.other.toString())) {
                        mode = Mode.other;
                    }
                }
            }
        }
        return mode;
    }

    /**
     * Returns a fresh SubWebInfo each call; its url is null when extras exist but the "url" key
     * does not.
     */
    private SubWebInfo parseSubWebInfo(Intent intent) {
        final SubWebInfo info = new SubWebInfo();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                info.url = bundle.getString("url");
            }
        }
        return info;
    }

    /**
     * Each getter looks its view up by id on every call and returns null when the current layout
     * lacks that view or finish has emptied the decor. Callers go through setViewVisibility,
     * setViewAlpha and isViewVisible, which accept null.
     */
    private View findRootLayout() {
        return (View) findViewById(R.id.layout_inapp_root);
    }

    private WebView getWebView() {
        return (WebView) findViewById(R.id.webview);
    }

    private LinearLayout getHeaderLayout() {
        return (LinearLayout) findViewById(R.id.layout_webview_header);
    }

    private LinearLayout getLoadingHeaderLayout() {
        return (LinearLayout) findViewById(R.id.layout_webview_header_on_loading);
    }

    private LinearLayout getConnectErrorLayout() {
        return (LinearLayout) findViewById(R.id.layout_webview_connect_error);
    }

    private LinearLayout getUnknownErrorLayout() {
        return (LinearLayout) findViewById(R.id.layout_webview_unknown_error);
    }

    private RelativeLayout getLoadingLayout() {
        return (RelativeLayout) findViewById(R.id.layout_webview_loading);
    }

    /**
     * The image is searched only inside the loading layout, so it is null whenever that layout is
     * absent.
     */
    private ImageView getLoadingImageView() {
        final RelativeLayout content = getLoadingLayout();
        return content == null ? null : (ImageView) content.findViewById(R.id.loading_image_view);
    }

    private ImageView getDropShadow() {
        return (ImageView) findViewById(R.id.drop_shadow);
    }

    private ImageButton getBrowserButton() {
        final View root = findRootLayout();
        // Looked up under the root layout rather than the whole window, so a layout without
        // layout_inapp_root gives no browser button.
        return root == null ? null : (ImageButton) root.findViewById(R.id.buttonHeaderBrowser);
    }

    private String getCurrentUrl() {
        return currentUrl.url;
    }

    private WebUrlRouter getUrlOverrideClient() {
        return urlOverrideClient;
    }

    /**
     * The layer type chosen in setupWebView decides video handling: on a non-hardware layer, video
     * URLs go to the dedicated player.
     */
    private boolean isHardwareLayer(WebView webView) {
        return webView.getLayerType() == View.LAYER_TYPE_HARDWARE;
    }

    /**
     * Maps LayerType to the View constants. The null paint argument means the layer uses default
     * paint settings.
     */
    private void setLayerType(WebView webView, LayerType type) {
        switch (type) {
        case software:
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            break;
        case hardware:
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            break;
        case none:
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
            break;
        default:
            break;
        }
    }

    /** WebViewの共通設定を行う */
    private void configureWebView(WebView targetWebView) {
        // A locale is applied only when both language and country are known; otherwise the plain
        // preparation is used.
        if (LocaleSettings.getLanguage() != null && LocaleSettings.getCountry() != null) {
            AppUtils.applyLocale(targetWebView, this, LocaleSettings.getLanguage(), LocaleSettings.getCountry());
        } else {
            AppUtils.prepareWebView(targetWebView, this);
        }
    }

    /**
     * WebViewの初期セットアップ。<br/>
     * WebViewClientとWebChromeClientのセット。<br/>
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(21)
    private void setupWebView(WebView webView) {
        // Must run before any URL is loaded, because it installs the clients that drive all
        // loading UI. It reads mode and hasHeader, which onCreate sets first.
        configureWebView(webView);
        // podracer chooses the layer by API level alone, while the other modes follow
        // LoadingState.isHardwareAccelerated. This choice also decides whether video links open
        // YoutubePlayerActivity.
        if (mode == Mode.podracer) {
            if (Build.VERSION.SDK_INT >= 21) {
                setLayerType(webView, LayerType.hardware);
            }
            else {
                setLayerType(webView, LayerType.software);
            }
        } else {
            if (LoadingState.isHardwareAccelerated()) {
                setLayerType(webView, LayerType.hardware);
            } else {
                setLayerType(webView, LayerType.software);
            }
        }

        // New client instances are made on every call; destroyWebView later sets both clients to
        // null.
        webView.setWebViewClient(new PageWebViewClient());

        webView.setWebChromeClient(new ProgressChromeClient(webView));
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Only pages with a header allow pinch zoom. The built-in on-screen zoom buttons stay
        // hidden even then.
        if (hasHeader) {
            // ヘッダ表示ページはズーム可能
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        } else {
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
        }
        AppUtils.applyAppCacheSettings(webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // getDir with mode 0 (private) creates the directory if needed. Its path becomes the
        // WebView's database location.
        String dbPath = getDir("localStorage", 0).getPath();
        webView.getSettings().setDatabasePath(dbPath);

        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 the WebView blocks mixed content by default; compatibility mode lets an
            // HTTPS page load some HTTP content.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 third-party cookies are rejected by default, so they are turned on per
            // WebView here.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }

    /** ヘッダなどのボタンに処理を結びつける */
    private void bindButtons() {
        // 戻るボタン
        ImageButton backButton = (ImageButton) findViewById(R.id.buttonHeaderBack);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView webView = getWebView();
                    // With no history the tap does nothing. When an error layout is showing, the
                    // loading overlay replaces it before going back so the previous page loads
                    // behind the spinner.
                    if (webView != null && webView.canGoBack()) {
                        if (isViewVisible(getConnectErrorLayout())
                                || isViewVisible(getUnknownErrorLayout())) {
                            // エラー表示中はローディング表示に戻す。
                            showLoading(true);
                        }
                        webView.goBack();
                    }
                }
            });
        }

        // 進むボタン
        ImageButton forwardButton = (ImageButton) findViewById(R.id.buttonHeaderForward);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView webView = getWebView();
                    // Mirrors the back button: it does nothing without forward history and swaps
                    // any error layout for the loading overlay first.
                    if (webView != null && webView.canGoForward()) {
                        if (isViewVisible(getConnectErrorLayout())
                                || isViewVisible(getUnknownErrorLayout())) {
                            // エラー表示中はローディング表示に戻す。
                            showLoading(true);
                        }
                        webView.goForward();
                    }
                }
            });
        }

        // 更新ボタン
        ImageButton reloadButton = (ImageButton) findViewById(R.id.buttonHeaderReload);
        if (reloadButton != null) {
            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView webView = getWebView();
                    if (webView != null) {
                        // hideHeader affects only podracer mode, because the header flags in other
                        // modes leave it untouched.
                        hideHeader();
                        showLoading(true);
                        webView.reload();
                    }
                }
            });
        }

        // メニュー表示ボタン。
        ImageButton browserButton = getBrowserButton();
        if (browserButton != null) {
            // The button is forced visible whatever the layout declares, so the menu is reachable
            // whenever the button exists.
            setViewVisibility(browserButton, View.VISIBLE);
            browserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu();
                }
            });
        }

        // 閉じるボタン
        ImageButton closeButton = (ImageButton) findViewById(R.id.buttonHeaderClose);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All close paths go through showMainView, which waits until onStart when
                    // stopped and ignores repeats within the guard interval.
                    showMainView("scecompcall://showMainView");
                }
            });
        }

        // ローディング中閉じるボタン。
        ImageButton loadingCloseButton = (ImageButton) findViewById(R.id.buttonLoadingHeaderClose);
        if (loadingCloseButton != null) {
            loadingCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMainView("scecompcall://showMainView");
                }
            });
        }

        // リトライボタン
        Button btnRetry = (Button) findViewById(R.id.buttonRetry);
        if (btnRetry != null) {
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView webView = getWebView();
                    if (webView != null) {
                        hideHeader();
                        // Retry behaves like reload: it drops the header and shows the spinner
                        // before reloading the page.
                        showLoading(true);
                        webView.reload();
                    }
                }
            });
        }

        // 閉じるボタン
        Button btnClose = (Button) findViewById(R.id.buttonClose);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMainView("scecompcall://showMainView");
                }
            });
        }
    }

    /**
     * メインViewに戻す
     */
    private void showMainView(final String path) {
        // While stopped, the path is stored and replayed by onStart. While started, the delayed
        // SHOW_MAIN_VIEW message is both the guard and the finish. A second call during its 1000
        // ms window only logs, and when the message fires the handler confirms any pending alert,
        // stops loading and finishes.
        if (!resumed) {
            // 表示中でなければonStart()まで保留する。
            pendingMainView = path;
            Logger.w(logTag, "pending showMainView");
        } else {
            pendingMainView = null;
            if (handler.hasMessages(ActivityHandler.SHOW_MAIN_VIEW)) {
                Logger.d(logTag, "showMainView: Multiple guard");
            } else {
                final Intent intent = new Intent(this, SelectActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", path);
                bundle.putString("from", InAppWebviewActivity.class.getSimpleName());
                // The mode label goes back to SelectActivity together with the caller's name and
                // the target path.
                bundle.putString(BUNDLE_PARAMS_MODE, mode.toString());
                intent.putExtras(bundle);
                // REORDER_TO_FRONT brings an existing SelectActivity instance to the front instead
                // of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                handler.sendMessageDelayed(handler.obtainMessage(ActivityHandler.SHOW_MAIN_VIEW),
                        ActivityHandler.INTERVAL_MAIN_GUARD);
            }
        }
    }

    /** 接続エラー画面を表示する */
    private void showContent() {
        // Used as the final state after an error dialog closes, and directly when the network is
        // disabled. Resetting loadProgress and displayability means the next page must again cross
        // the progress threshold before it fades in.
        showHeader();
        showLoading(false);
        setViewVisibility(getWebView(), View.INVISIBLE);
        setViewVisibility(getConnectErrorLayout(), View.VISIBLE);
        setViewVisibility(getUnknownErrorLayout(), View.GONE);
        webViewHelper.setDisplayable(false);
        loadProgress = 0.0f;
    }

    /**
     * Same reset as showContent but with the unknown-error layout. ErrorPageHandler uses it for
     * error code 999.
     */
    private void showUnknownError() {
        showHeader();
        showLoading(false);
        setViewVisibility(getWebView(), View.INVISIBLE);
        setViewVisibility(getConnectErrorLayout(), View.GONE);
        setViewVisibility(getUnknownErrorLayout(), View.VISIBLE);
        webViewHelper.setDisplayable(false);
        loadProgress = 0.0f;
    }

    /**
     * The loading-header toggles act only when loadingHeaderEnabled is false, which onCreate sets
     * only in podracer mode. Other modes keep these views as their layout declares them.
     */
    private void showLoadingHeader() {
        if (!loadingHeaderEnabled) {
            setViewVisibility(getLoadingHeaderLayout(), View.VISIBLE);
        }
    }

    private void hideLoadingHeader() {
        if (!loadingHeaderEnabled) {
            setViewVisibility(getLoadingHeaderLayout(), View.GONE);
        }
    }

    /** ヘッダ出現 */
    private void showHeader() {
        // Like the loading header, the header and drop shadow change only in podracer mode. The
        // shadow is hidden while the header is shown and shown while it is hidden.
        if (!loadingHeaderEnabled) {
            setViewVisibility(getHeaderLayout(), View.VISIBLE);
            setViewVisibility(getDropShadow(), View.INVISIBLE);
        }
    }

    /** ヘッダ非表示 */
    private void hideHeader() {
        if (!loadingHeaderEnabled) {
            setViewVisibility(getHeaderLayout(), View.GONE);
            setViewVisibility(getDropShadow(), View.VISIBLE);
        }
    }

    /**
     * general visible flag updater
     * @param view
     * @param visible Visibility.
     */
    private void setViewVisibility(View view, int visible) {
        // Accepting null lets callers pass getter results straight in when a layout lacks the
        // view.
        if (view != null) {
            view.setVisibility(visible);
        }
    }

    private boolean isViewVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private void setViewAlpha(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    /** loading・Spinnerの表示/非表示指定。 */
    private void showLoading(boolean validReload) {
        // A pending fade step is cancelled first so it cannot raise the alpha after the reset
        // below.
        handler.removeMessages(ActivityHandler.ANIMATION_FADE_IN_WEB_VIEW);
        // If the fade-in has not finished, the WebView drops back to near-transparent and waiting
        // follows the argument. Once loadProgress has reached 1.0, a later call leaves the page
        // fully visible and only switches the overlay.
        if (loadProgress < 1.0f) {    // フェードイン未完了の場合
            loadProgress = 0.0f;
            setViewAlpha(getWebView(), 0.01f);
            webViewHelper.setWaiting(validReload);
        }
        setViewVisibility(getWebView(), View.VISIBLE);
        setViewVisibility(getConnectErrorLayout(), View.GONE);
        setViewVisibility(getUnknownErrorLayout(), View.GONE);
        webViewHelper.setLoading(validReload);
        // true shows the spinner layout, closes any dialog and starts spinner frames. false hides
        // the overlay and cancels both spinner frames and any queued SAVE_MESSAGE.
        if (validReload) {
            dismissDialog();
            setViewVisibility(getLoadingLayout(), View.VISIBLE);
            showLoadingHeader();
            hideHeader();
            handler.sendMessageDelayed(handler.obtainMessage(ActivityHandler.MOVING_IMAGE),
                    ActivityHandler.INTERVAL_MOVING_IMAGE);
        } else {
            setViewVisibility(getLoadingLayout(), View.GONE);
            hideLoadingHeader();
            handler.removeMessages(ActivityHandler.MOVING_IMAGE);
            handler.removeMessages(ActivityHandler.SAVE_MESSAGE);
        }
    }

    /**
     * スピン
     */
    private void animateSpinner() {
        // Each frame rotates the bitmap about its own centre and then scales it to the view's
        // current size. With 12 degrees every 40 ms, one full turn takes 30 frames, that is 1.2 s.
        // A view that is not laid out yet has width 0, so the frame scales to nothing.
        ImageView loadingImageView = getLoadingImageView();
        if (loadingImageView != null) {
            Resources res = getResources();
            Bitmap source = BitmapFactory.decodeResource(res,
                    R.drawable.companionutil_drawable_phone_loading);
            int width = source.getWidth();
            int height = source.getHeight();
            float scaleWidth = loadingImageView.getWidth();
            float scaleHeight = loadingImageView.getHeight();
            Matrix mtx = new Matrix();
            mtx.postRotate(spinnerAngle, width / 2.0f, height / 2.0f);
            mtx.postScale(scaleWidth / width, scaleHeight / height);
            spinnerAngle += 12.0f;
            loadingImageView.setScaleType(ImageView.ScaleType.MATRIX);
            loadingImageView.setImageMatrix(mtx);
            // The method posts its own next frame. The MOVING_IMAGE case calls it only while
            // loading, so the chain ends when loading ends.
            handler.sendMessageDelayed(handler.obtainMessage(ActivityHandler.MOVING_IMAGE),
                    ActivityHandler.INTERVAL_MOVING_IMAGE);
        }
    }

    /**
     * WebViewをフェードイン。
     */
    private void fadeInWebView() {
        // Each step adds 0.1 and repeats every 20 ms, so a fade from 0 takes about ten steps,
        // around 200 ms. The clamp keeps a float overshoot from exceeding 1.0, and rescheduling
        // stops once the value reaches it.
        handler.removeMessages(ActivityHandler.ANIMATION_FADE_IN_WEB_VIEW);
        loadProgress += ActivityHandler.STEP_WEB_VIEW_FADER;
        if (loadProgress >= 1.0f) {
            loadProgress = 1.0f;
        }
        setViewAlpha(getWebView(), loadProgress);
        if (loadProgress < 1.0f) {
            handler.sendMessageDelayed(handler.obtainMessage(ActivityHandler.ANIMATION_FADE_IN_WEB_VIEW),
                    ActivityHandler.INTERVAL_WEB_VIEW_FADER);
        }
    }

    /**
     * ローディング画像をフェード
     */
    private void fadeLoadingImage(boolean isShow) {
        ImageView loadingImageView = getLoadingImageView();
        if (loadingImageView != null) {
            // Fading in cancels a queued fade message so it cannot fire again later.
            if (isShow) {
                // フェードイン
                handler.removeMessages(ActivityHandler.FADE_LOADING_IMAGE);
                setViewAlpha(loadingImageView, 1.0f);
            } else {
                // フェードアウト
                handler.sendMessageDelayed(handler.obtainMessage(ActivityHandler.FADE_LOADING_IMAGE),
                        getResources().getInteger(R.integer.animation_enter_back_duration));
                setViewAlpha(loadingImageView, 0.0f);
            }
        }
    }

    /** 解放のとき */
    private void release() {
        // Unbinding comes last, after the WebView and dialog are gone, so nothing started here can
        // call into ConnectManager afterwards.
        destroyWebView();
        dismissDialog();
        AppState.unregisterScreen(InAppWebviewActivity.class.getSimpleName() + "1");
        connectManager.unbind();
    }

    /** webView周り */
    private void destroyWebView() {
        WebView webView = getWebView();
        if (webView != null) {
            // コンテンツURL設定中時のみloading中止
            if (webView.getUrl() != null) {
                // Loading is stopped only when a URL has been set.
                webView.stopLoading();
            }
            // webviewクライアントを破棄
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);

            webView.removeAllViews();
            webView.destroy();
        }
        // Setting pageHandlers to null marks the handlers as unregistered, so a second call from
        // release skips this loop.
        if (pageHandlers != null) {
            for (WebUrlHandler pageHandler : pageHandlers) {
                urlOverrideClient.unregister(pageHandler);
            }
            pageHandlers.clear();
            pageHandlers = null;
        }
    }

    /**
     * ダイアログを出す。
     */
    private void showErrorDialog(int messageId) {
        // Any earlier dialog is closed first, so at most one is ever open. When finishing, no
        // dialog is built, but displayability and loadProgress are still reset.
        dismissDialog();
        if (!this.isFinishing()) {
            showLoading(false);
            setViewVisibility(getWebView(), View.INVISIBLE);
            // A non-null loadingDialog also blocks the fade-in branch in onProgressChanged until
            // the dialog is closed.
            loadingDialog = new CompanionUtilErrorDialog(this);
            loadingDialog.setMessage(getResources().getString(messageId));
            loadingDialog.setButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both OK and cancel end on the connection-error layout, whatever message the
                    // dialog showed.
                    dismissDialog();
                    showContent();
                }
            });

            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissDialog();
                    showContent();
                }
            });
            loadingDialog.show();
        }

        webViewHelper.setDisplayable(false);
        loadProgress = 0.0f;
    }

    /**
     * ダイアログを消す。
     */
    private void dismissDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Setting the field to null is what lets onProgressChanged see that no dialog is open.
            loadingDialog = null;
        }
    }

    /**
     * Starts its own task because the URL leaves the app. Returns false only when no activity can
     * handle it.
     */
    private boolean openExternalUrl(final String url) {
        boolean result = true;
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException ex) {
            // 起動できず
            Logger.i(logTag, "launchYoutube: No Activity");
            result = false;
        }
        return result;
    }

    private boolean launchYoutubePlayer(final String url) {
        boolean result = true;
        try {
            // The video id is taken from the "v" query parameter, then "video_id", then a path of
            // exactly two segments starting with "embed". For example, a path of "/embed/abc"
            // gives "abc", while "/watch" with no query gives none and the method returns false.
            String videoId = Uri.parse(url).getQueryParameter("v");
            if (videoId == null) {
                videoId = Uri.parse(url).getQueryParameter("video_id");
            }
            if (videoId == null) {
                List<String> pathList = Uri.parse(url).getPathSegments();
                if (pathList.size() == 2) {
                    if (pathList.get(0).equals("embed")) {
                        videoId = pathList.get(1);
                    }
                }
            }
            if (videoId != null && !videoId.isEmpty()) {
                Intent intent = new Intent(this, YoutubePlayerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Bundle extras = new Bundle();
                extras.putString("videoId", videoId);
                // The cached account id travels as "key", and the player is allowed to offer
                // opening in a browser.
                extras.putString("key", connectManager.getCachedAccountId());
                extras.putBoolean("supportLaunchBrowser", true);
                intent.putExtras(extras);
                // Request code 1101 is the one onActivityResult groups with 1102.
                startActivityForResult(intent, 1101);
                result = true;
            } else {
                // 起動できず
                result = false;
            }
        } catch (ActivityNotFoundException ex) {
            // 起動できず
            Logger.i(logTag, "launchYoutubeLink: No Activity");
            result = false;
        }
        return result;
    }

    /** オプションメニューを表示する */
    private void showMenu() {
        setViewVisibility(optionMenu, View.VISIBLE);
    }

    private boolean startWebBrowser(Uri uri) {
        boolean result;
        try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // CATEGORY_BROWSABLE limits the targets to activities that accept links opened
                // from a browser. Returns false when none exists.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(intent);
                result = true;
        } catch (ActivityNotFoundException ex) {
            // 起動できず
            Logger.i(logTag, "startWebBrowser: No Activity");
            result = false;
        }
        return result;
    }

    private void sendExitAnalytics() {
        // The link parameters are fixed, and onClickMenuOpenUrl sends them only after the browser
        // actually started.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("link.action", "openbrowser");
        params.put("link.media", "browser");
        params.put("link.pos", "webviewheader");
        Analytics.INSTANCE.trackAction(Analytics.Action.ACTION_LINK_EXIT, params);
    }

    @SuppressLint("InflateParams") // ここはnullで問題ない
    private void showOpenInBrowserToast() {
        // display toast
        try {
            View layout = getLayoutInflater().inflate(R.layout.layout_toast, null);
            TextView textView = (TextView) layout.findViewById(R.id.toastText);
            textView.setText(getResources().getString(R.string.msg_website_open_in_browser));
            Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        } catch (InflateException ex) {
            Logger.e(logTag, ex.getClass() + ":" + ex.getMessage());
        } catch (Exception ex) {
            Logger.e(logTag, ex.getClass() + ":" + ex.getMessage());
        }
    }

    public void onClickMenuOther(View v) {
        setViewVisibility(optionMenu, View.GONE);
    }

    public void onClickMenuOpenUrl(View v) {
        // Each menu action closes the option menu before doing its work.
        setViewVisibility(optionMenu, View.GONE);
        // currentUrl changes only on onPageFinished, so during a load this opens the previous
        // page's address.
        if (currentUrl.url != null && !currentUrl.url.isEmpty()) {
            if (startWebBrowser(Uri.parse(currentUrl.url))) {
                sendExitAnalytics();
                showOpenInBrowserToast();
            }
        }
    }

    public void onClickMenuCopyUrl(View v) {
        setViewVisibility(optionMenu, View.GONE);
        if (currentUrl.url != null && !currentUrl.url.isEmpty()) {
            AppUtils.copyToClipboard(currentUrl.url, getApplicationContext());
        }
    }

    /**
     * WebViewによる画面描画。
     */
    protected class PageWebViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            Logger.v(logTag, "onLoadResource:" + url);
            // On a non-hardware layer, a video-info request made by the page starts the dedicated
            // player. When the player starts, the page is reloaded. The page URL must have a path
            // for this to happen.
            if (!isHardwareLayer(view) && (url.startsWith("http://www.youtube.com/get_video_info")
                    || url.startsWith("https://www.youtube.com/get_video_info"))) {
                // ソフトウェアレイヤーのときは専用プレイヤーで再生する。
                if (view.getUrl() != null
                        && Uri.parse(view.getUrl()).getPath() != null) {
                    if (launchYoutubePlayer(url)) {
                        view.reload();
                    }
                }
            }
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.d(logTag, "onPageStarted:" + url);
            super.onPageStarted(view, url, favicon);
            // The 60-second timeout is armed on every page start. onProgressChanged pushes it
            // back, and onPageFinished or an error cancels it.
            webViewHelper.setLoading(true);

            handler.removeMessages(ActivityHandler.ERROR_CONNECTION_TIMEOUT);
            handler.sendMessageDelayed(handler.obtainMessage(ActivityHandler.ERROR_CONNECTION_TIMEOUT),
                    ActivityHandler.INTERVAL_CONNECTION_TIMEOUT);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.d(logTag, "onPageFinished:" + url);
            super.onPageFinished(view, url);
            handler.removeMessages(ActivityHandler.ERROR_CONNECTION_TIMEOUT);
            // Loading is cleared only once LoadingState reports ready.
            if (webViewHelper.isReady()) {
                webViewHelper.setLoading(false);
            }
            // This is the only place currentUrl follows navigation, and updating the nav buttons
            // afterwards keeps them in step with history.
            currentUrl.url = url;
            updateNavButtons();
        }

        @TargetApi(23)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                WebResourceResponse errorResponse) {
            // HTTP status errors are only logged; the page the server sent is still shown without
            // any error UI.
            super.onReceivedHttpError(view, request, errorResponse);
            Logger.w(logTag, "onReceivedHttpError:" + errorResponse.getStatusCode());
        }

        private void handleReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handler.removeMessages(ActivityHandler.ERROR_CONNECTION_TIMEOUT);
            // A disabled network goes straight to the connection-error layout. Otherwise a timeout
            // code shows the timeout dialog, and any other code picks between two network messages
            // by whether the network is available. Every dialog later ends on showContent.
            if (!DeviceUtil.isNetworkEnabled(getApplicationContext())) {
                showContent();
            } else {
                if (errorCode == ERROR_TIMEOUT) {
                    // タイムアウトエラー
                    showErrorDialog(R.string.msg_error_server_connect_timeout_suggest);
                } else {
                    // 接続エラー
                    if (DeviceUtil.isNetworkAvailable(getApplicationContext())) {
                        showErrorDialog(R.string.msg_error_network_connection);
                    } else {
                        showErrorDialog(R.string.msg_error_comp_network_off);
                    }
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // From API 23 the request-based overload below does the handling, so this one acts
            // only on older releases and no error is handled twice.
            if (Build.VERSION.SDK_INT < 23) {
                Logger.w(logTag, "onReceivedError:" + failingUrl + " errorCode:" + errorCode
                        + " description:" + description);
                handleReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            final int errorCode = error.getErrorCode();
            final String description = error.getDescription().toString();
            final String failingUrl = request.getUrl().toString();
            Logger.w(logTag, "onReceivedError API23: isForMainFrame:" + request.isForMainFrame() + " failingUrl:" + failingUrl
                    + " errorCode:" + errorCode + " description:" + description);
            // Subresource failures such as images or scripts are logged but never switch the UI.
            if (request.isForMainFrame()) {
                handleReceivedError(view, errorCode, description, failingUrl);
            }
        }

        private boolean handleUrl(final WebView view, final String url) {
            boolean result = true;
            if (!getUrlOverrideClient().routeUrl(view, url)) {
                final String youtubeUrl = "http://www.youtube";
                final String youtubeUrlHttps = "https://www.youtube";
                if (url.startsWith(youtubeUrl) || url.startsWith(youtubeUrlHttps)) {
                    if (!isHardwareLayer(view) && launchYoutubePlayer(url)) {
                        // 専用プレイヤーで再生済み
                    } else {
                        openExternalUrl(url);
                    }
                } else {
                    result = false;
                }
            }
            return result;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;
            // API 24 added the request overload below and it handles those releases. Here older
            // releases do the routing, and newer ones defer to super, so each URL passes through
            // handleUrl only once.
            if (Build.VERSION.SDK_INT <= 23) {
                Logger.d(logTag, "shouldOverrideUrlLoading:" + url);
                result = handleUrl(view, url);
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final String url = request.getUrl().toString();
            Logger.d(logTag, "shouldOverrideUrlLoading API24: isForMainFrame:" + request.isForMainFrame()
                    + " isRedirect:" + request.isRedirect() + " url:" + url);
            // Every request, including subframe loads and redirects, goes through the same routing
            // as the older overload.
            return handleUrl(view, url);
        }
    }

    /**
     * 読み込み進捗に応じて表示を切り替える。
     */
    protected class ProgressChromeClient extends BaseChromeClient {
        public ProgressChromeClient(WebView childWebView) {
            super(childWebView);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Logger.v(logTag, "onProgressChanged + url[" + view.getUrl() + "] progress[" + newProgress + "]");
            // Events without a page URL still update the helper's progress but skip the display
            // logic.
            if (view.getUrl() != null) {
                // この数値を超えればページ描画完了扱い。
                int loadRating = 50;
                if (mode == Mode.podracer) {
                    loadRating = 90;
                }
                if (newProgress > loadRating) {
                    webViewHelper.setDisplayable(true);
                    updateNavButtons();
                    // The fade-in is queued once per load: either LoadingState still reports
                    // loading, or the page has not begun fading in and no dialog or error layout
                    // is showing. SAVE_MESSAGE then hides the overlay and starts the fade.
                    if (webViewHelper.isLoading() || (loadProgress == 0.0f
                            && loadingDialog == null
                            && !isViewVisible(getConnectErrorLayout())
                            && !isViewVisible(getUnknownErrorLayout()))) {
                        if (!handler.hasMessages(ActivityHandler.SAVE_MESSAGE)) {
                            handler.removeMessages(ActivityHandler.SAVE_MESSAGE);
                            handler.sendEmptyMessage(ActivityHandler.SAVE_MESSAGE);
                        }
                    }
                }
                // Only an armed timeout is pushed back, so the timeout fires only after 60 s with
                // no progress event and never after the page finished.
                if (handler.hasMessages(ActivityHandler.ERROR_CONNECTION_TIMEOUT)) {
                    handler.removeMessages(ActivityHandler.ERROR_CONNECTION_TIMEOUT);
                    handler.sendMessageDelayed(
                                    handler.obtainMessage(ActivityHandler.ERROR_CONNECTION_TIMEOUT),
                                    ActivityHandler.INTERVAL_CONNECTION_TIMEOUT);
                }
            }
            webViewHelper.setProgress(newProgress);
        }

        /**
         * WebViewが表示されていなければ即座にconfirmし、表示中ならJsResultを保留する。
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Logger.w(logTag, "onJsAlert unknown[" + message + "] [" + view.isShown() + "]");
            boolean handled = false;
            // A hidden WebView has its alert confirmed at once and consumed, so its script
            // continues with no dialog. For a visible one the method returns false, leaving the
            // alert to the WebView. The result is kept so the SHOW_MAIN_VIEW case can confirm it
            // before finishing.
            if (!view.isShown()) {
                result.confirm();
                handled = true;
            } else {
                pendingJsResult = result;
            }
            return handled;
        }

        @Override
        protected boolean shouldIgnoreIndicate(final String url) {
            boolean handled = false;
            // While MODE_8_JUMP_TOP is queued, a repeat indicate for the same URL is ignored. The
            // message only marks a time window: handleMessage has no case for it, so its presence
            // in the queue is all that counts.
            if (handler.hasMessages(ActivityHandler.MODE_8_JUMP_TOP)
                    && indicateUrl.equals(url)) {
                handled = true;
                Logger.d(logTag, "ignore multiple indicate[" + url + "]");
                Logger.w(logTag, "ignore multiple indicate");
            }
            return handled;
        }

        @Override
        protected void onIndicateStarted() {
            // A started indicate blocks repeats of its URL for 500 ms.
            handler.removeMessages(ActivityHandler.MODE_8_JUMP_TOP);
            handler.sendMessageDelayed(
                            handler.obtainMessage(ActivityHandler.MODE_8_JUMP_TOP),
                            ActivityHandler.INTERVAL_CLEAR_INDICATE_URL);
        }

        @Override
        protected void onIndicateCanceled() {
            // A cancelled indicate blocks repeats for 2000 ms instead.
            handler.removeMessages(ActivityHandler.MODE_8_JUMP_TOP);
            handler.sendMessageDelayed(
                            handler.obtainMessage(ActivityHandler.MODE_8_JUMP_TOP),
                            ActivityHandler.INTERVAL_CLEAR_INDICATE_URL_CANCEL);
        }
    }

    /**
     * Activityのメッセージ処理。
     */
    private static class ActivityHandler extends Handler {
        /** activity reference. */
        private final WeakReference<InAppWebviewActivity> activityRef;

        /** スピナーのアニメーション間隔 */
        private static final int INTERVAL_MOVING_IMAGE = 40;

        /** WebView表示フェードのインターバル */
        private static final int INTERVAL_WEB_VIEW_FADER = 20;

        /** WebView表示フェードの1回あたりの変化量 */
        private static final float STEP_WEB_VIEW_FADER = 0.1f;

        /** Indicate解除までの時間 */
        private static final int INTERVAL_CLEAR_INDICATE_URL = 500;

        /** Indicateキャンセル時の解除までの時間 */
        private static final int INTERVAL_CLEAR_INDICATE_URL_CANCEL = 2000;

        /** MAIN画面へ戻る処理の多重実行防止 */
        private static final int INTERVAL_MAIN_GUARD = 1000;

        /** 接続タイムアウト */
        private static final int INTERVAL_CONNECTION_TIMEOUT = 60 * 1000;

        /**
         * constructor
         * @param me activity instance.
         */
        public ActivityHandler(InAppWebviewActivity me) {
            super();
            // Holding the activity weakly lets delayed messages, up to the 60-second timeout, sit
            // in the queue without keeping a finished activity reachable. handleMessage drops them
            // once the reference is cleared.
            activityRef = new WeakReference<InAppWebviewActivity>(me);
        }

        /**
         * Codes must stay distinct, because the activity tells timers apart with hasMessages and
         * removeMessages, and onDestroy removes each of them.
         */
        private static final int MOVING_IMAGE                     = 102;
        private static final int MODE_8_JUMP_TOP                  = 103;
        private static final int SHOW_MAIN_VIEW                   = 104;
        private static final int SAVE_MESSAGE                     = 105;
        private static final int ANIMATION_FADE_IN_WEB_VIEW       = 106;
        private static final int CLEAR_MEMORY                     = 107;
        private static final int FADE_LOADING_IMAGE               = 108;
        private static final int ERROR_CONNECTION_TIMEOUT         = 109;

        @Override
        public void handleMessage(Message msg) {
            // Spinner frames arrive every 40 ms, so they are the one kind left out of the log.
            if (msg.what != MOVING_IMAGE) {
                // too much just at loading time.
                Logger.i(logTag, "what[" + msg.what + "]");
            }

            final InAppWebviewActivity activity = activityRef.get();
            // Once finishing, every message is ignored, so for example a late timeout never opens
            // a dialog on a closing screen.
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    // アニメーション
                    case MOVING_IMAGE:
                        // ローディング中のみ
                        if (activity.webViewHelper.isLoading()) {
                            // onStart, showLoading and animateSpinner can each post a frame, so
                            // queued duplicates are dropped before the next frame is drawn and
                            // only one chain survives.
                            removeMessages(MOVING_IMAGE);
                            activity.animateSpinner();
                        }
                        break;
                    // メインへ
                    case SHOW_MAIN_VIEW:
                        removeMessages(SHOW_MAIN_VIEW);
                        // Cancelling the timeout keeps an error dialog from appearing while the
                        // activity finishes.
                        removeMessages(ERROR_CONNECTION_TIMEOUT);
                        // 保留中のJsResultを解放する。
                        if (activity.pendingJsResult != null) {
                            activity.pendingJsResult.confirm();
                            activity.pendingJsResult = null;
                        }

                        WebView webView = activity.getWebView();
                        if (webView != null) {
                            if (webView.getUrl() != null) {
                                webView.stopLoading();
                            }
                        }
                        activity.finish();
                        break;
                    case SAVE_MESSAGE:
                        // The overlay is hidden here only when LoadingState is not yet ready.
                        // Waiting always ends and the fade-in starts 20 ms later.
                        if (!activity.webViewHelper.isReady()) {
                            activity.showLoading(false);
                        }
                        activity.webViewHelper.setWaiting(false);
                        activity.handler.sendMessageDelayed(
                                activity.handler.obtainMessage(ANIMATION_FADE_IN_WEB_VIEW),
                                INTERVAL_WEB_VIEW_FADER);
                        break;
                    case ANIMATION_FADE_IN_WEB_VIEW:
                        activity.fadeInWebView();
                        break;
                    case CLEAR_MEMORY:
                        long usedmem = Debug.getNativeHeapAllocatedSize();
                        Logger.w(logTag, "freeMemory after :" + usedmem /1024 + "kB/"
                                + activity.nativeHeapLimit/1024 + "kB");
                        // For example, with a limit of 100,000 KB and 95,000 KB allocated, 95,000
                        // exceeds 90,000, so the limit becomes 120,000 KB. The compound assignment
                        // converts the product back to long.
                        if ((usedmem > (activity.nativeHeapLimit * 0.9))) {
                            activity.nativeHeapLimit *= 1.2;
                            Logger.w(logTag, "change mLimitHeapSize:"
                                    + activity.nativeHeapLimit/1024 + "kB");
                        }
                        break;
                    case FADE_LOADING_IMAGE:
                        activity.fadeLoadingImage(true);
                        break;
                    case ERROR_CONNECTION_TIMEOUT:
                        WebView webView2 = activity.getWebView();
                        if (webView2 != null) {
                            // Loading is stopped before the dialog, so a slow server cannot finish
                            // the page behind it.
                            webView2.stopLoading();
                        }
                        activity.showErrorDialog(R.string.msg_error_server_connect_timeout_suggest);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Converted to View layer constants only in setLayerType.
     */
    enum LayerType {
        software,
        hardware,
        none,
    }

    private class UriOverrideHandler extends AccountUrlHandler {
        @Override
        protected boolean handleUrl(final WebView webview, final Uri uri) {
            // AccountUrlHandler decides first. Below API 19 any URL it declines is opened in a
            // browser and claimed. From API 19 the decline passes to the next registered handler.
            boolean result = super.handleUrl(webview, uri);
            if (!result) {
                // API19未満では外部ブラウザで開く
                if (Build.VERSION.SDK_INT < 19) {
                    startWebBrowser(uri);
                    result = true;
                }
            }
            return result;
        }

        @Override
        protected void onError(WebView webView, Uri uri, int errorCode) {
            super.onError(webView, uri, errorCode);
            // Error code 1 also notifies MediaTracker of a connection error; every other code gets
            // only the base handling.
            switch (errorCode) {
                case 1: // 接続エラー
                    MediaTracker.onConnectionError();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds no behaviour to StoreUrlHandler. Being static, it holds no reference to the activity.
     */
    private static class DefaultWebViewHandler extends StoreUrlHandler {
    }

    private class ErrorPageHandler extends OnlineSafetyUrlHandler {
        @Override
        protected void onClose(WebView webView, Uri uri) {
            // Closing the page always returns to the main view after the base handling.
            Logger.w(logTag, "onClose");
            super.onClose(webView, uri);
            returnToMain();
        }

        @Override
        protected void onError(WebView webView, Uri uri, int errorCode) {
            Logger.w(logTag, "onError errorCode :" + errorCode);
            super.onError(webView, uri, errorCode);
            handleErrorCode(errorCode);
        }

        private void handleErrorCode(int errorCode) {
            // Code 999 keeps the user on this screen with the unknown-error layout; every other
            // error code leaves for the main view.
            if (errorCode == 999) {
                showUnknownError();
            } else {
                returnToMain();
            }
        }

        private void returnToMain() {
                // Goes through showMainView, so it is deferred while stopped and ignored within
                // the guard window.
                showMainView("scecompcall://showMainView");
        }
    }

    /**
     * WebViewのURL読み込みを振り分けるクライアント。
     */
    private class UrlOverrideClient extends WebUrlRouter {
        @Override
        protected boolean onUnhandledUrl(WebView webView, Uri uri) {
            Logger.w(logTag, "onOutboundUri:" + uri);
            boolean result = true;
            // A whitelisted host in debug mode makes this return false instead of launching a
            // browser. Any other URL goes to the browser, and the result reports whether that
            // launch succeeded.
            if (isSpecialUri(uri)) {
                result = false;
            } else {
                result = startWebBrowser(uri);
            }
            return result;
        }

        @Override
        public boolean routeUrl(WebView webView, String url) {
            boolean isHandled = false;
            // The URL is decoded once, and that decoded form is what both the scheme-specific part
            // comparison and the base router receive.
            String decodedUrl = Uri.decode(url);
            try {
                Logger.d(logTag, "decodeUrl : " + decodedUrl);
                String spart = Uri.parse(decodedUrl).getSchemeSpecificPart();
                Logger.d(logTag, "schemeSpecificPart : " + spart);
                for (String paypalUrl : paypalUrls) {
                    if (paypalUrl.equals(spart)) {
                        // paypal登録ページは外部ブラウザで開く
                        if (resumed && !spart.endsWith("?")) {
                            webView.stopLoading();
                            startWebBrowser(Uri.parse(url));
                        }
                        isHandled = true;
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.e(logTag, e.getClass() + ":" + e.getMessage());
            }
            if (!isHandled) {
                isHandled = super.routeUrl(webView, decodedUrl);
            }
            return isHandled;
        }

        private boolean isSpecialUri (Uri uri) {
            boolean bool = false;
            // The authority includes any port, so "onboard-e1.storage.example:443" does not match
            // its entry. URIs with no authority are never special.
            if (uri != null && uri.getAuthority() != null) {
                final String autority = uri.getAuthority();
                Logger.d(logTag, "isSpecialUri : " + uri.toString());
                // white listに一致するか確認する。
                if (DeviceUtil.isDebugMode()) {
                    for (String host: whiteListHosts) {
                        if (host.equals(autority)) {
                            bool = true;
                            Logger.w(logTag, "match white list : " + host);
                            break;
                        }
                    }
                }
            }
            return bool;
        }
    }
}
