/*
 * Registers a React Native view manager that creates LandspeederWebView instances and maps
 * JavaScript props, commands and events onto them. createViewInstance builds each view with a
 * chrome client that forwards title, geolocation and file-chooser callbacks to the view. It then
 * applies default settings through the same prop setters JavaScript calls later, gives the static
 * URL pattern sets to the view's web view client, and finally runs the injected WebViewConfig.
 * setSource defers loading to the main thread and falls back to about:blank, commands arrive as
 * integer ids from getCommandsMap, and onDropViewInstance detaches and destroys the view.
 */
package com.draratro.sie.tesseract.ls.react.view.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.views.scroll.ScrollEventType;
import com.facebook.react.views.webview.WebViewConfig;
import com.draratro.sie.tesseract.ls.react.view.webview.events.WebViewEventFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manages instances of {@link LandspeederWebView}.
 *
 * It handles configuring a {@link LandspeederWebView} with any properties set, as well as
 * the events it exports to JavaScript.
 *
 * LandspeederWebViewManager这一个reactNativeModule里与RCTLandspeederWebView这一JS实体相连接
 */
public class LandspeederWebViewManager extends SimpleViewManager<LandspeederWebView> {
    /**
     * getName returns this, so it must match the native component name the JavaScript side asks
     * for.
     */
    private static final String REACT_CLASS = "RCTLandspeederWebView";

    /**
     * These ids must stay in step with the names in getCommandsMap and the cases in
     * receiveCommand.
     */
    public static final int COMMAND_GO_BACK = 1;
    public static final int COMMAND_GO_FORWARD = 2;
    public static final int COMMAND_RELOAD = 3;
    public static final int COMMAND_STOP_LOADING = 4;

    /**
     * JavaScript prop names that receive the direct events exported in
     * getExportedCustomDirectEventTypeConstants.
     */
    public static final String PROP_CONTENT_TITLE_CHANGED = "onContentTitleChanged";
    public static final String PROP_BACK_NO_CONTENT_HISTORY = "onBackNoContentHistory";
    public static final String PROP_CUSTOM_SCHEME_EVENT_ERROR = "onCustomSchemeEventError";
    public static final String PROP_CUSTOM_SCHEME_EVENT_CLOSE = "onCustomSchemeEventClose";
    public static final String PROP_CUSTOM_SCHEME_EVENT_SIGNED_OUT = "onCustomSchemeEventSignedOut";

    private static final String HTTP_METHOD_POST = "POST";
    private static final String HTTP_METHOD_GET = "GET";

    private static final String HTML_ENCODING = "UTF-8";
    private static final String HTML_MIME_TYPE = "text/html; charset=utf-8";

    private static final String BLANK_URL = "about:blank";

    /**URL pattern sets registered on every web view client*/
    private static final Set<String> IGNORE_URI_PATTERN_SET = new HashSet<>();
    private static final Set<String> WHITELIST_URI_PATTERN_SET = new HashSet<>();
    private static final Set<String> BLACKLIST_URI_PATTERN_SET = new HashSet<>();

    /**the react application Context*/
    private final ReactApplicationContext mReactAppContext;
    /**extra configuration applied to each created webView*/
    private final WebViewConfig mWebViewConfig;
    /**posts work to the main thread*/
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    static {
        // Each set holds regular expressions, filled once at class load. Because the sets are
        // static, every view created by any manager instance gets the same sets.
        WHITELIST_URI_PATTERN_SET.add("^https?:\\/\\/status.([^.]+\\.)?playstation\\.com\\/.*$");

        BLACKLIST_URI_PATTERN_SET.add("https?:\\/\\/account\\.([^.]+\\.)?sonyentertainmentnetwork\\.com\\/liquid\\/cam\\/account\\/mywallet\\/add\\-paypal\\.action\\??.*$");

        IGNORE_URI_PATTERN_SET.add("https?:\\/\\/account\\.([^.]+\\.)?sonyentertainmentnetwork\\.com\\/liquid\\/cam\\/account\\/mywallet\\/add\\-paypal\\.action\\?$");
    }

    public LandspeederWebViewManager(ReactApplicationContext reactAppContext) {
        // The default configuration does nothing, so views keep only the settings
        // createViewInstance applies.
        this(reactAppContext, new WebViewConfig() {
            @Override
            public void configWebView(WebView view) {
            }
        });
    }

    /**
     * initiate the reactAppContext and WebViewConfig
     * @param reactAppContext the ReactApplicationContext
     * @param webViewConfig the configuration applied to each created web view
     */
    public LandspeederWebViewManager(ReactApplicationContext reactAppContext, WebViewConfig webViewConfig) {
        mReactAppContext = reactAppContext;
        mWebViewConfig = webViewConfig;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected LandspeederWebView createViewInstance(ThemedReactContext reactContext) {
        // The view is built with both the application context and the themed context of the
        // surface it is shown in.
        LandspeederWebView webView = new LandspeederWebView(mReactAppContext, reactContext);

        /**
         * fill in a WebChromeClient that forwards title, geolocation and file chooser requests
         * to our LandspeederWebView
         */
        webView.setWebChromeClient(new android.webkit.WebChromeClient() {
            public void onReceivedTitle(WebView view, String title) {
                webView.onReceivedTitle(view, title);
            }

            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants or denies location by the view's current geolocation flag. The false
                // third argument means the choice is not retained, so each prompt reads the flag
                // again.
                callback.invoke(origin, webView.isGeolocationEnabled(), false);
            }

            // This method is not an override, so it has no @Override and the unused warning is
            // suppressed. It passes the single-file callback on to the view.
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
                webView.openFileChooser(reactContext, filePathCallback, acceptType, capture);
            }

            @SuppressLint("NewApi")
            @Override
            public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // The returned value tells the WebView whether the chooser was handled and whether
                // the callback will be invoked.
                return webView.onShowFileChooser(reactContext, view, filePathCallback, fileChooserParams);
            }
        });

        /**zoom support*/
        webView.getSettings().setSupportZoom(true);
        // Built-in pinch zoom is on, while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        /**file access*/
        webView.getSettings().setAllowFileAccess(true);

        /**default options*/
        this.setScalesPageToFit(webView, true);
        // The defaults go through the prop setters, so a later JavaScript prop with the same name
        // overrides them. With no prop set, mixed content is blocked and third-party cookies are
        // refused.
        this.setAppCacheEnabled(webView, true);
        this.setJavaScriptEnabled(webView, true);
        this.setDomStorageEnabled(webView, true);
        this.setMixedContentModeEnabled(webView, false);
        this.setThirdPartyCookiesEnabled(webView, false);

        /**additional settings if need*/
        if (Build.VERSION.SDK_INT < 18) {
            // Render priority is set only below API 18.
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        // Only versions strictly above API 19 pick hardware, so API 19 and below use software. The
        // string goes through setLayerType, which maps it to a View layer constant.
        String layerType = Build.VERSION.SDK_INT > 19 ? "hardware" : "software";
        this.setLayerType(webView, layerType);

        // The same static pattern sets are handed to every view's web view client.
        webView.getWebViewClient().registerIgnoreUrlPatterns(IGNORE_URI_PATTERN_SET);
        webView.getWebViewClient().registerBlacklistUrlPatterns(BLACKLIST_URI_PATTERN_SET);
        webView.getWebViewClient().registerWhitelistUrlPatterns(WHITELIST_URI_PATTERN_SET);

        /**apply the external configuration*/
        mWebViewConfig.configWebView(webView);
        // mWebViewConfig runs after every default above, so any setting it changes wins.
        return webView;
    }

    @ReactProp(name = "supportedContents")
    public void setSupportedContents(LandspeederWebView webView, ReadableArray supportedContents) {
        /**注意这个函数接受的是一个ReadableArray对象，Array中装的是一个个webApp的名字*/
        if (supportedContents != null) {
            // Each name adds a fixed group of numeric ids; the set drops duplicates and unknown
            // names add nothing. For [store, grief] the loop adds 1, 3, 2, then 4, 2, giving {1,
            // 2, 3, 4}. An empty array still registers an empty set, while a null array leaves the
            // handlers untouched.
            final Set<Integer> webAppIds = new HashSet<>();
            for (int i = 0; i < supportedContents.size(); i++) {
                String supportedContent = supportedContents.getString(i);
                if ("store".equals(supportedContent)) {
                    webAppIds.add(1);
                    webAppIds.add(3);
                    webAppIds.add(2);
                } else if ("account".equals(supportedContent)) {
                    webAppIds.add(2);
                    webAppIds.add(3);
                } else if ("grc".equals(supportedContent)) {
                    webAppIds.add(3);
                    webAppIds.add(2);
                } else if ("grief".equals(supportedContent)) {
                    webAppIds.add(4);
                    webAppIds.add(2);
                } else if ("event".equals(supportedContent)) {
                    webAppIds.add(5);
                    webAppIds.add(2);
                }
            }
            webView.registerWebAppHandlers(webAppIds);
        }
    }

    @ReactProp(name = "accountLocale")
    public void setAccountLocale(LandspeederWebView webView, ReadableMap accountLocale) {
        // Both keys are needed; a partial map is ignored and the previous locale stays. The helper
        // rewrites the user agent only once app info is also known.
        if (accountLocale == null || !accountLocale.hasKey("country") || !accountLocale.hasKey("language")) {
            return;
        }
        webView.getUserAgentHelper().setAccountLocale(accountLocale.getString("language"), accountLocale.getString("country"));
    }

    @ReactProp(name = "appInfo")
    public void setAppInfo(LandspeederWebView webView, ReadableMap appInfo) {
        // Same rule as for the locale: name and version must both be present, or the call is
        // ignored.
        if (appInfo == null || !appInfo.hasKey("name") || !appInfo.hasKey("version")) {
            return;
        }
        webView.getUserAgentHelper().setAppInfo(appInfo.getString("name"), appInfo.getString("version"));
    }

    /**
     * @param webView the Propagation target
     * @param value EnableFlag
     */
    @ReactProp(name = "thirdPartyCookiesEnabled")
    public void setThirdPartyCookiesEnabled(LandspeederWebView webView, boolean value) {
        // Below API 21 this prop has no effect.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager != null) {
                cookieManager.setAcceptThirdPartyCookies(webView, value);
            }
        }
    }

    @ReactProp(name = "screenProtectionEnabled")
    public void setScreenProtectionEnabled(LandspeederWebView webView, boolean value) {
        // FLAG_SECURE applies to the whole Activity window, not just this view. Nothing happens
        // below API 23 or when no hosting Activity is available.
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            Context context = webView.getContext();
            // The view's context is the themed React context rather than an Activity, so the
            // current Activity is looked up. If none is attached, the result is null and the
            // instanceof check below skips the change.
            if (context instanceof ThemedReactContext) {
                context = ((ThemedReactContext) context).getCurrentActivity();
            }
            if (context instanceof Activity) {
                Window window = ((Activity) context).getWindow();
                if (window != null) {
                    if (value) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                }
            }
        }
    }

    @ReactProp(name = "layerType")
    public void setLayerType(LandspeederWebView root, String layerTypeString) {
        // Matching ignores case; any other string, including null, resolves to LAYER_TYPE_NONE.
        int layerType = View.LAYER_TYPE_NONE;
        if ("hardware".equalsIgnoreCase(layerTypeString)) {
            layerType = View.LAYER_TYPE_HARDWARE;
        } else if ("software".equalsIgnoreCase(layerTypeString)){
            layerType = View.LAYER_TYPE_SOFTWARE;
        }
        root.setLayerType(layerType, null);
    }

    @ReactProp(name = "appCacheEnabled")
    public void setAppCacheEnabled(LandspeederWebView webView, boolean enabled) {
        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(enabled);

        if (enabled) {
            // The cache path is set only when enabling. On API 21 and above it goes under the
            // no-backup files directory, otherwise under the cache directory, in an LSWebView
            // subfolder.
            final File cacheDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    webView.getContext().getNoBackupFilesDir() : webView.getContext().getCacheDir();
            final File webCacheDir = new File(cacheDir, "LSWebView");
            settings.setAppCachePath(webCacheDir.getAbsolutePath());
        }
    }

    @ReactProp(name = "mixedContentModeEnabled")
    public void setMixedContentModeEnabled(LandspeederWebView webView, boolean enabled) {
        if (Build.VERSION.SDK_INT >= 21) {
            WebSettings settings = webView.getSettings();
            // 0 and 1 are WebSettings.MIXED_CONTENT_ALWAYS_ALLOW and MIXED_CONTENT_NEVER_ALLOW, so
            // enabling allows all mixed content and disabling blocks it. Below API 21 nothing
            // changes.
            settings.setMixedContentMode(enabled ? 0 : 1);
        }
    }

    @ReactProp(name = "geolocationEnabled")
    public void setGeolocationEnabled(LandspeederWebView webView, boolean enabled) {
        // The chrome client reads this flag each time a page asks for location.
        webView.setGeolocationEnabled(enabled);
    }

    @ReactProp(name = "javaScriptEnabled")
    public void setJavaScriptEnabled(WebView view, boolean enabled) {
        view.getSettings().setJavaScriptEnabled(enabled);
    }

    @ReactProp(name = "scalesPageToFit")
    public void setScalesPageToFit(WebView view, boolean enabled) {
        view.getSettings().setUseWideViewPort(enabled);
        view.getSettings().setLoadWithOverviewMode(enabled);
    }

    @ReactProp(name = "domStorageEnabled")
    public void setDomStorageEnabled(WebView view, boolean enabled) {
        view.getSettings().setDomStorageEnabled(enabled);
    }

    @ReactProp(name = "mediaPlaybackRequiresUserAction")
    public void setMediaPlaybackRequiresUserAction(WebView view, boolean requires) {
        // Applied only from API 17, where the setting exists.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            view.getSettings().setMediaPlaybackRequiresUserGesture(requires);
        }
    }

    /**
     * The setter takes a plain WebView but casts it, which relies on this manager only creating
     * LandspeederWebView instances.
     */
    @ReactProp(name = "injectedJavaScript")
    public void setInjectedJavaScript(WebView view, String injectedJavaScript) {
        ((LandspeederWebView) view).setInjectedJavaScript(injectedJavaScript);
    }

    /**
     * @param view LandspeederWebView instance as the propagation target
     * @param source the source description sent from JS (html, or uri with method, body and headers)
     */
    @ReactProp(name = "source")
    public void setSource(final WebView view, final ReadableMap source) {
        /**
         * loading is done on the main thread; about:blank is loaded when nothing could be loaded
         */
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each branch reports whether it started a load, and every helper returns true. So
                // about:blank is loaded only for a null source or one with neither html nor uri.
                boolean isLoaded = false;

                if (source != null) {
                    // html wins over uri when both keys are present.
                    if (source.hasKey("html")) {
                        isLoaded = loadFromHtmlSource(view, source);
                    } else if (source.hasKey("uri")) {
                        final String url = source.getString("uri");
                        // The method defaults to GET, and only POST (in any case) is posted. Any
                        // other method, for example PUT, falls through to a plain GET load.
                        final String method = source.hasKey("method") ?
                                source.getString("method") : HTTP_METHOD_GET;
                        if (HTTP_METHOD_POST.equalsIgnoreCase(method)) {
                            isLoaded = loadFromPostUriSource(view, url, source);
                        } else {
                            if (source.hasKey("enableCookieHack") && source.getBoolean("enableCookieHack")) {
                                /**
                                 * set a fixed deviceId cookie on the target host before loading
                                 */
                                final Uri uri = Uri.parse(url);
                                // The cookie is keyed by the parsed host, lasts 86400 seconds (one
                                // day) and is marked secure. It is applied only on this GET path,
                                // never for POST.
                                final CookieManager cookieManager = CookieManager.getInstance();
                                cookieManager.setAcceptCookie(true);
                                cookieManager.setCookie(uri.getHost(), "deviceId=kobik; path=/; max-age=86400; secure ");
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    // flush persists the cookie store; it exists only from API 21.
                                    cookieManager.flush();
                                }
                            }
                            isLoaded = loadFromGetUriSource(view, url, source);
                        }
                    }
                }

                if (!isLoaded) {
                    view.loadUrl(BLANK_URL);
                }
            }
        });
    }

    private boolean loadFromHtmlSource(final WebView view, final ReadableMap source) {
        // baseUrl lets relative links in the HTML resolve against it. Without it, the data is
        // loaded by loadData with no base.
        final String html = source.getString("html");
        if (source.hasKey("baseUrl")) {
            view.loadDataWithBaseURL(source.getString("baseUrl"), html, HTML_MIME_TYPE, HTML_ENCODING, null);
        } else {
            view.loadData(html, HTML_MIME_TYPE, HTML_ENCODING);
        }
        return true;
    }

    private boolean loadFromPostUriSource(final WebView view, final String url, final ReadableMap source) {
        byte[] bodyData = null;
        if (source.hasKey("body")) {
            String body = source.getString("body");
            try {
                // The body is encoded as UTF-8, falling back to the platform default charset if
                // that name is unsupported.
                bodyData = body.getBytes(HTML_ENCODING);
            } catch (UnsupportedEncodingException e) {
                bodyData = body.getBytes();
            }
        }
        // A missing body becomes an empty array, so postUrl always receives a non-null body.
        if (bodyData == null) {
            bodyData = new byte[0];
        }
        view.postUrl(url, bodyData);
        return true;
    }

    private boolean loadFromGetUriSource(final WebView view, final String url, final ReadableMap source) {
        Map<String, String> headerMap = new HashMap<>();
        if (source.hasKey("headers")) {
            // Each header value is read as a string. With no headers key the map stays empty and
            // the request carries no extra headers.
            ReadableMap headers = source.getMap("headers");
            ReadableMapKeySetIterator iter = headers.keySetIterator();
            while (iter.hasNextKey()) {
                String key = iter.nextKey();
                headerMap.put(key, headers.getString(key));
            }
        }
        view.loadUrl(url, headerMap);
        return true;
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, LandspeederWebView view) {
        // Turns event emission on once React Native wires up emitters for this view.
        view.setEventEmissionEnabled(true);
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        // JavaScript dispatches these names, and receiveCommand resolves the matching ids.
        return MapBuilder.of(
                "goBack", COMMAND_GO_BACK,
                "goForward", COMMAND_GO_FORWARD,
                "reload", COMMAND_RELOAD,
                "stopLoading", COMMAND_STOP_LOADING
        );
    }

    @Override
    public void receiveCommand(LandspeederWebView webView, int commandId, ReadableArray args) {
        // Any id outside the four cases is ignored.
        switch (commandId) {
            case COMMAND_GO_BACK:
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // if WebView doesn't have any history, report the event back to JavaScript
                    Event event = WebViewEventFactory.newBackNoContentHistoryEvent(webView, webView.getUrl());
                    webView.getEventEmitter().emit(event);
                }
                break;
            case COMMAND_GO_FORWARD:
                webView.goForward();
                break;
            case COMMAND_RELOAD:
                webView.reload();
                break;
            case COMMAND_STOP_LOADING:
                webView.stopLoading();
                break;
        }
    }

    @Override
    public void onDropViewInstance(LandspeederWebView webView) {
        // The lifecycle listener is removed before destroying, so the destroyed view gets no
        // further host callbacks. The cast expects the view's context to be a ThemedReactContext.
        super.onDropViewInstance(webView);
        ((ThemedReactContext) webView.getContext()).removeLifecycleEventListener(webView);
        webView.cleanupCallbacksAndDestroy();
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        // Each entry maps a native event name to the JavaScript prop that receives it. The scroll
        // entry uses React Native's own scroll event name and delivers to onScroll.
        builder
                .put("customSchemeError", MapBuilder.of("registrationName", PROP_CUSTOM_SCHEME_EVENT_ERROR))
                .put("customSchemeClose", MapBuilder.of("registrationName", PROP_CUSTOM_SCHEME_EVENT_CLOSE))
                .put("customSchemeSignedOut", MapBuilder.of("registrationName", PROP_CUSTOM_SCHEME_EVENT_SIGNED_OUT))
                .put("contentTitleChange", MapBuilder.of("registrationName", PROP_CONTENT_TITLE_CHANGED))
                .put("backNoContentHistory", MapBuilder.of("registrationName", PROP_BACK_NO_CONTENT_HISTORY))
                .put(
                        ScrollEventType.getJSEventName(ScrollEventType.SCROLL),
                        MapBuilder.of("registrationName", "onScroll"));
        return builder.build();
    }
}
