/*
 * Provides the React Native view manager for SsoWebView: it creates and configures each WebView,
 * maps JavaScript props onto WebView settings and page loads, runs the four navigation commands
 * and declares which native events reach which JS callbacks. createViewInstance wires the chrome
 * client, an optional passkey handler and the static URL pattern sets, then applies default
 * settings that later prop calls may override. setSource turns a source map into an HTML, POST or
 * GET load on the main looper and records the last accepted URI in mUri. The passkey error path
 * reads mUri back to attach a trace id to telemetry, and every view made by one manager shares
 * that field and the pattern sets.
 */
package com.ralverio.ssowebview;

import credentials.CredentialClient;

import webkit.WebFeatures;
import webkit.WebMessaging;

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
import android.webkit.WebView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.views.scroll.ScrollEventType;
import com.ralverio.telemetry.NativeTelemetryEventEmitter;
import com.reactnativecommunity.webview.RNCWebViewConfig;

import webview.events.WebViewEvents;
import passkey.PasskeyErrorListener;
import passkey.PasskeyRequestHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SsoWebViewManager extends SimpleViewManager<SsoWebView> {
    private static final String TAG = "SsoWebViewManager";
    private static final String REACT_CLASS = "SsoWebView";
    public static final String PROP_SCROLL = "onScroll";
    public static final String WEB_VIEW_EVENT_REGISTRATION_NAME = "registrationName";
    public static final String PROP_CUSTOM_SCHEME_EVENT_ERROR = "onCustomSchemeEventError";
    public static final String PROP_CUSTOM_SCHEME_EVENT_CLOSE = "onCustomSchemeEventClose";
    public static final String PROP_CUSTOM_SCHEME_EVENT_SIGNED_OUT = "onCustomSchemeEventSignedOut";
    public static final String PROP_NAVIGATION_STATE_CHANGED = "onNavigationStateChange";
    public static final String PROP_BACK_NO_CONTENT_HISTORY = "onBackNoContentHistory";
    public static final String PROP_WEBKIT_HANDLER = "onWebKit";
    /**
     * Filled once in the static block at the bottom and handed by reference to every view's
     * client, so all views see the same three sets and any change to them reaches every view.
     */
    private static final Set<String> IGNORE_URI_PATTERN_SET = new HashSet<>();
    private static final Set<String> WHITELIST_URI_PATTERN_SET = new HashSet<>();
    private static final Set<String> BLACKLIST_URI_PATTERN_SET = new HashSet<>();

    /**
     * These ids must match the values in getCommandsMap, because receiveCommand switches on the
     * integer that JS sends for each command name.
     */
    public static final int COMMAND_GO_BACK = 1;
    public static final int COMMAND_GO_FORWARD = 2;
    public static final int COMMAND_RELOAD = 3;
    public static final int COMMAND_STOP_LOADING = 4;

    private static final String MOBILE_FEATURE_AREA_PASSKEY = "passkey";
    private static final String SEVERITY = "major";
    private static final String BLANK_URL = "about:blank";

    private static final String HTTP_METHOD_POST = "POST";
    private static final String HTTP_METHOD_GET = "GET";

    private static final String HTML_MIME_TYPE = "text/html; charset=utf-8";
    private static final String HTML_ENCODING = "UTF-8";

    /**
     * Lets setSource run its load as a later message on the main looper instead of inside the prop
     * call.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final ReactApplicationContext mReactAppContext;
    /**
     * Its configWebView hook is called last in createViewInstance, so it can override any default
     * set there.
     */
    private final RNCWebViewConfig mWebViewConfig;

    /**
     * Holds the last URI that passed shouldLoadUrl, including any appended traceId; it is reset to
     * an empty string whenever a uri source is processed, so a rejected URL leaves no stale trace
     * id behind.
     */
    private String mUri;

    /**
     * Uses a config whose hook does nothing, so views keep exactly the defaults applied in
     * createViewInstance.
     */
    public SsoWebViewManager(ReactApplicationContext reactContext) {
        this(reactContext, new RNCWebViewConfig() {
            @Override
            public void configWebView(WebView webView) {
            }
        });
    }

    public SsoWebViewManager(ReactApplicationContext reactContext, RNCWebViewConfig webViewConfig) {
        mReactAppContext = reactContext;
        mWebViewConfig = webViewConfig;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "goBack", COMMAND_GO_BACK,
                "goForward", COMMAND_GO_FORWARD,
                "reload", COMMAND_RELOAD,
                "stopLoading", COMMAND_STOP_LOADING
        );
    }

    /**
     * Emission is switched on here and not in createViewInstance, so a view dispatches events only
     * after React has attached its emitters.
     */
    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, SsoWebView view) {
        view.setEventEmissionEnabled(true);
    }

    @Override
    protected SsoWebView createViewInstance(final ThemedReactContext reactContext) {
        SsoWebView ssoWebView = new SsoWebView(mReactAppContext, reactContext);
        // Each callback captures this view, so geolocation, title and file-chooser requests are
        // answered from the state of the view that raised them.
        ssoWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants or denies the origin according to the view's current geolocationEnabled
                // prop; false as the last argument means the answer is not retained, so the next
                // request asks again and sees any later prop change.
                callback.invoke(origin, ssoWebView.isGeolocationEnabled(), false);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A received title is reported through emitPageStarted along with the WebView.
                ssoWebView.emitPageStarted(view, title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                return ssoWebView.startFileChooser(reactContext, webView, filePathCallback, fileChooserParams);
            }
        });

        // The passkey handler is created only on API level P and above; on older devices no
        // listener is registered and no navigation listener is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Passkey errors from the handler go to the same telemetry path as
            // onPasskeyProcessFailed.
            PasskeyRequestHandler passkeyCallbackResult = new PasskeyRequestHandler(mReactAppContext.getCurrentActivity(), CredentialClient.create(ssoWebView.getContext()), new PasskeyErrorListener() {
                @Override
                public void onError(int reasonCode, String errorMessage, String stack) {
                    SsoWebViewManager.this.callbackPasskeyErrorResultIfNeeded(reasonCode, errorMessage, stack);
                }
            });
            Set<String> allowedOriginRules = new HashSet<>();
            allowedOriginRules.add("*");
            // The listener is registered under the name webauthn_interface only when the
            // web-message-listener feature is reported as supported, while the navigation listener
            // below is set either way.
            if (WebFeatures.isSupported("WEB_MESSAGE_LISTENER")) {
                WebMessaging.addListener(ssoWebView, "webauthn_interface", allowedOriginRules, passkeyCallbackResult);
            }
            ssoWebView.getWebViewClient().setNavigationListener(passkeyCallbackResult);
        }

        // Defaults are applied by calling the prop setters directly; a prop sent later from JS
        // runs the same setter and replaces the default.
        ssoWebView.getSettings().setSupportZoom(true);
        ssoWebView.getSettings().setBuiltInZoomControls(true);
        ssoWebView.getSettings().setDisplayZoomControls(false);
        ssoWebView.getSettings().setAllowFileAccess(true);
        setScalesPageToFit(ssoWebView, true);
        setAppCacheEnabled(ssoWebView, true);
        setJavaScriptEnabled(ssoWebView, true);
        setDomStorageEnabled(ssoWebView, true);
        setMixedContentModeEnabled(ssoWebView, false);
        setThirdPartyCookiesEnabled(ssoWebView, false);
        setLayerType(ssoWebView, "hardware");

        // The ignore set becomes the client's allowed URLs, the blacklist set its intercepted URLs
        // and the whitelist set its passthrough URLs.
        ssoWebView.getWebViewClient().setAllowedUrls(IGNORE_URI_PATTERN_SET);
        ssoWebView.getWebViewClient().setInterceptedUrls(BLACKLIST_URI_PATTERN_SET);
        ssoWebView.getWebViewClient().setPassthroughUrls(WHITELIST_URI_PATTERN_SET);

        mWebViewConfig.configWebView(ssoWebView);
        return ssoWebView;
    }

    @Override
    public void onDropViewInstance(SsoWebView ssoWebView) {
        // The lifecycle listener is removed before destroyWebView, so no host lifecycle callback
        // reaches a destroyed view.
        super.onDropViewInstance(ssoWebView);
        ((ThemedReactContext) ssoWebView.getContext()).removeLifecycleEventListener(ssoWebView);
        ssoWebView.destroyWebView();
    }

    @ReactProp(name = "historicalBackEnabled")
    public void setHistoricalBackEnabled(SsoWebView ssoWebView, boolean enabled) {
        ssoWebView.setHistoricalBackEnabled(enabled);
    }

    @ReactProp(name = "geolocationEnabled")
    public void setGeolocationEnabled(SsoWebView ssoWebView, boolean bLocation) {
        ssoWebView.setGeolocationEnabled(bLocation);
    }

    @ReactProp(name = "injectedJavaScript")
    public void setInjectedJavaScript(WebView view, String injectedJavaScript) {
        ((SsoWebView) view).setInjectedJavaScript(injectedJavaScript);
    }

    @ReactProp(name = "javaScriptEnabled")
    public void setJavaScriptEnabled(WebView view, boolean enabled) {
        view.getSettings().setJavaScriptEnabled(enabled);
    }

    @ReactProp(name = "appCacheEnabled")
    public void setAppCacheEnabled(SsoWebView ssoWebView, boolean enabled) {
        // Only the false branch changes a setting: it sets cache mode 2 on the view.
        if (enabled) {
            new File(ssoWebView.getContext().getNoBackupFilesDir(), "LSWebView");
        } else {
            ssoWebView.getSettings().setCacheMode(2);
        }
    }

    @ReactProp(name = "accountLocale")
    public void setAccountLocale(SsoWebView ssoWebView, ReadableMap readableMap) {
        // Both keys must be present; a map missing either is ignored and the previously set locale
        // stays in place.
        if ((readableMap != null) && (readableMap.hasKey("country")) && (readableMap.hasKey("language"))) {
            ssoWebView.getUserAgentHelper().setLocale(readableMap.getString("language"), readableMap.getString("country"));
        }
    }

    @ReactProp(name = "appInfo")
    public void setAppInfo(SsoWebView ssoWebView, ReadableMap readableMap) {
        // As with the locale, name and version are both required or the call has no effect.
        if ((readableMap != null) && (readableMap.hasKey("name")) && (readableMap.hasKey("version"))) {
            ssoWebView.getUserAgentHelper().setProduct(readableMap.getString("name"), readableMap.getString("version"));
        }
    }

    @ReactProp(name = "domStorageEnabled")
    public void setDomStorageEnabled(WebView view, boolean enabled) {
        view.getSettings().setDomStorageEnabled(enabled);
    }

    @ReactProp(name = "scalesPageToFit")
    public void setScalesPageToFit(WebView view, boolean enabled) {
        view.getSettings().setUseWideViewPort(enabled);
        view.getSettings().setLoadWithOverviewMode(enabled);
    }

    @ReactProp(name = "screenProtectionEnabled")
    public void setScreenProtectionEnabled(SsoWebView ssoWebView, boolean enabled) {
        // FLAG_SECURE is set on the window of the current activity, so it covers the whole screen
        // and not just this view; with no activity the call returns silently, since instanceof
        // also rejects null.
        Context context = mReactAppContext.getCurrentActivity();
        if (!(context instanceof Activity)) {
            return;
        }
        Window window = ((Activity) context).getWindow();
        if (window != null) {
            if (enabled) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    @ReactProp(name = "source")
    public void setSource(final SsoWebView ssoWebView, final ReadableMap source) {
        // Reads the source map later on the main looper, so the load happens after this prop call
        // has returned.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stays false for a null source, a source without html or uri, or a GET load the
                // client overrides; each of those cases ends on about:blank.
                boolean result = false;
                if (source != null) {
                    // An html key takes precedence, so a source holding both html and uri loads
                    // the HTML and ignores the uri.
                    if (source.hasKey("html")) {
                        result = loadFromHtmlSource(ssoWebView, source);
                    } else if (source.hasKey("uri")) {
                        String uri = source.getString("uri");
                        // Cleared before the shouldLoadUrl check so a rejected URL leaves mUri
                        // empty and later passkey errors carry no parent trace id.
                        setUri("");
                        if ((source.hasKey("traceId")) && (!source.getString("traceId").isEmpty())) {
                            String traceId = source.getString("traceId");
                            Uri parsedUri = Uri.parse(uri).buildUpon().appendQueryParameter("traceId", traceId).build();
                            uri = parsedUri.toString();
                        }

                        if (ssoWebView.shouldLoadUrl(uri)) {
                            setUri(uri);
                            String method = HTTP_METHOD_GET;
                            if (source.hasKey("method")) {
                                method = source.getString("method");
                            }
                            // The method match is case-insensitive, so post also selects the POST
                            // path; any other value, including a missing method, loads with GET.
                            if (HTTP_METHOD_POST.equalsIgnoreCase(method)) {
                                result = loadFromPostUriSource(ssoWebView, uri, source);
                            } else {
                                // When enableCookieHack is true, a secure cookie scoped to the
                                // URI's host with path / and a max-age of 86400 seconds (one day)
                                // is stored and flushed before the GET load, so the first request
                                // already carries it.
                                if (source.hasKey("enableCookieHack") && source.getBoolean("enableCookieHack")) {
                                    Uri parsed_uri = Uri.parse(uri);
                                    CookieManager cookieManager = CookieManager.getInstance();
                                    cookieManager.setAcceptCookie(true);
                                    cookieManager.setCookie(parsed_uri.getHost(), "deviceId=kobik; path=/; max-age=86400; secure ");
                                    cookieManager.flush();
                                }
                                result = loadFromGetUriSource(ssoWebView, uri, source);
                            }
                        } else {
                            // A URL rejected by shouldLoadUrl counts as handled: nothing is loaded
                            // and the current page stays instead of falling back to about:blank.
                            result = true;
                        }
                    }
                }

                if (!result) {
                    ssoWebView.loadUrl(BLANK_URL);
                }
            }
        });
    }

    /**
     * Each recognised content name adds integer handler ids to one set and every name adds 2, so
     * duplicates collapse; for example store plus grief gives {1, 2, 4}, unknown names add
     * nothing, and a null array leaves the handlers unchanged.
     */
    @ReactProp(name = "supportedContents")
    public void setSupportedContents(final SsoWebView ssoWebView, final ReadableArray supportedContents) {
        if (supportedContents != null) {
            Set<Integer> requestHandlers = new HashSet<>();
            for (int i = 0; i < supportedContents.size(); i++) {
                String supportedContent = supportedContents.getString(i);
                if ("store".equals(supportedContent)) {
                    requestHandlers.add(1);
                    requestHandlers.add(2);
                } else if ("account".equals(supportedContent)) {
                    requestHandlers.add(2);
                } else if ("grief".equals(supportedContent)) {
                    requestHandlers.add(4);
                    requestHandlers.add(2);
                } else if ("event".equals(supportedContent)) {
                    requestHandlers.add(5);
                    requestHandlers.add(2);
                }
            }
            // An array with only unknown names still replaces the handlers, with an empty set.
            ssoWebView.setRequestHandlers(requestHandlers);
        }
    }

    @ReactProp(name = "thirdPartyCookiesEnabled")
    public void setThirdPartyCookiesEnabled(SsoWebView ssoWebView, boolean enabled) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            cookieManager.setAcceptThirdPartyCookies(ssoWebView, enabled);
        }
    }

    @ReactProp(name = "layerType")
    public void setLayerType(SsoWebView ssoWebView, String layerType) {
        // Matching is case-insensitive, and null or any other string falls back to
        // LAYER_TYPE_NONE; the null second argument passes no Paint.
        int value = View.LAYER_TYPE_NONE;
        if ("hardware".equalsIgnoreCase(layerType)) {
            value = View.LAYER_TYPE_HARDWARE;
        } else if ("software".equalsIgnoreCase(layerType)) {
            value = View.LAYER_TYPE_SOFTWARE;
        }
        ssoWebView.setLayerType(value, null);
    }

    @ReactProp(name = "mediaPlaybackRequiresUserAction")
    public void setMediaPlaybackRequiresUserAction(WebView view, boolean enabled) {
        view.getSettings().setMediaPlaybackRequiresUserGesture(enabled);
    }

    @ReactProp(name = "mixedContentModeEnabled")
    public void setMixedContentModeEnabled(SsoWebView ssoWebView, boolean enabled) {
        // false maps to MIXED_CONTENT_NEVER_ALLOW and true to MIXED_CONTENT_ALWAYS_ALLOW; the
        // compatibility mode is never chosen.
        ssoWebView.getSettings().setMixedContentMode((!enabled) ? android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW : android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    /**
     * Command ids outside the four constants fall through the switch and are ignored; args are not
     * read.
     */
    @Override
    public void receiveCommand(SsoWebView ssoWebView, int commandId, ReadableArray args) {
        switch (commandId) {
            case COMMAND_GO_BACK:
                if (ssoWebView.canGoBack()) {
                    ssoWebView.goBack();
                } else {
                    // With no back history, JS gets a backNoContentHistory event carrying the
                    // current URL, delivered to onBackNoContentHistory.
                    Event event = WebViewEvents.createBackNoContentHistoryEvent(ssoWebView, ssoWebView.getUrl());
                    ssoWebView.getEventEmitter().dispatch(event);
                }
                break;
            case COMMAND_GO_FORWARD:
                ssoWebView.goForward();
                break;
            case COMMAND_RELOAD:
                ssoWebView.reload();
                break;
            case COMMAND_STOP_LOADING:
                ssoWebView.stopLoading();
                break;
        }
    }

    /**
     * Header values are read with getString, so every entry under headers is expected to be a
     * string; a source without headers loads with an empty map.
     */
    private boolean loadFromGetUriSource(WebView view, String uri, ReadableMap source) {
        HashMap<String, String> headers = new HashMap<>();
        if (source.hasKey("headers")) {
            ReadableMap headersMap = source.getMap("headers");
            ReadableMapKeySetIterator iterator = headersMap.keySetIterator();
            while (iterator.hasNextKey()) {
                String key = iterator.nextKey();
                headers.put(key, headersMap.getString(key));
            }
        }
        // The client's shouldOverrideUrlLoading is consulted first; when it claims the URL,
        // nothing is loaded and false makes setSource fall back to about:blank.
        if (!((SsoWebView) view).getWebViewClient().shouldOverrideUrlLoading(view, uri)) {
            view.loadUrl(uri, headers);
            return true;
        }
        return false;
    }

    /**
     * Always returns true, so a POST source never falls back to about:blank; a missing body posts
     * an empty byte array rather than null.
     */
    private boolean loadFromPostUriSource(WebView view, String uri, ReadableMap source) {
        byte[] postData;
        if (source.hasKey("body")) {
            String body = source.getString("body");
            try {
                postData = body.getBytes(HTML_ENCODING);
            } catch (UnsupportedEncodingException e) {
                // Falls back to the platform default charset if UTF-8 is reported as unsupported.
                postData = body.getBytes();
            }
        } else {
            postData = null;
        }
        if (postData == null) {
            postData = new byte[0];
        }
        view.postUrl(uri, postData);
        return true;
    }

    /**
     * With baseUrl, relative links resolve against it and the null history URL is passed; without
     * it, loadData is used with the same MIME type and encoding.
     */
    private boolean loadFromHtmlSource(WebView view, ReadableMap source) {
        String html = source.getString("html");
        if (source.hasKey("baseUrl")) {
            String baseUrl = source.getString("baseUrl");
            view.loadDataWithBaseURL(baseUrl, html, HTML_MIME_TYPE, HTML_ENCODING, null);
        } else {
            view.loadData(html, HTML_MIME_TYPE, HTML_ENCODING);
        }
        return true;
    }

    /**
     * Builds one telemetry error per call; parentTracingId is added only when mUri carries a
     * traceId parameter, so a null or empty mUri parses to an empty URI and the key is left out.
     */
    private void callbackPasskeyErrorResultIfNeeded(int reasonCode, String errorMessage, String stack) {
        NativeTelemetryEventEmitter nativeTelemetryEventEmitter = new NativeTelemetryEventEmitter(mReactAppContext);
        Map<String, Object> errorMap = new HashMap<String, Object>();
        Uri parsedUri = Uri.parse(mUri != null ? mUri : "");
        String parentTracingId = parsedUri.getQueryParameter("traceId");
        if (parentTracingId != null) {
            errorMap.put("parentTracingId", parentTracingId);
        }
        errorMap.put("reasonCode", reasonCode);
        errorMap.put("errorMessage", errorMessage);
        errorMap.put("stack", stack);
        errorMap.put("severity", SEVERITY);
        errorMap.put("mobileFeatureArea", MOBILE_FEATURE_AREA_PASSKEY);
        nativeTelemetryEventEmitter.sendApplicationError(errorMap);
    }

    private void setUri(String uri) {
        mUri = uri;
    }

    /**
     * Maps each native event name to the JS prop that receives it; contentTitleChange goes to
     * onNavigationStateChange, the scroll event uses the name from ScrollEventType, and onWebKit
     * maps to itself.
     */
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        Map<String, Object> eventTypeConstants = MapBuilder.<String, Object>builder()
                .put(
                        "customSchemeError",
                        MapBuilder.of(
                                WEB_VIEW_EVENT_REGISTRATION_NAME,
                                PROP_CUSTOM_SCHEME_EVENT_ERROR
                        )
                )
                .put(
                        "customSchemeClose",
                        MapBuilder.of(
                                WEB_VIEW_EVENT_REGISTRATION_NAME,
                                PROP_CUSTOM_SCHEME_EVENT_CLOSE
                        )
                )
                .put(
                        "customSchemeSignedOut",
                        MapBuilder.of(
                                WEB_VIEW_EVENT_REGISTRATION_NAME,
                                PROP_CUSTOM_SCHEME_EVENT_SIGNED_OUT
                        )
                )
                .put(
                        "contentTitleChange",
                        MapBuilder.of(
                                WEB_VIEW_EVENT_REGISTRATION_NAME,
                                PROP_NAVIGATION_STATE_CHANGED
                        )
                )
                .put(
                        "backNoContentHistory",
                        MapBuilder.of(
                                WEB_VIEW_EVENT_REGISTRATION_NAME,
                                PROP_BACK_NO_CONTENT_HISTORY
                        )
                )
                .put(
                        ScrollEventType.getJSEventName(ScrollEventType.SCROLL),
                        MapBuilder.of(
                                WEB_VIEW_EVENT_REGISTRATION_NAME,
                                PROP_SCROLL
                        )
                )
                .put(
                        PROP_WEBKIT_HANDLER,
                        MapBuilder.of(
                                WEB_VIEW_EVENT_REGISTRATION_NAME,
                                PROP_WEBKIT_HANDLER
                    )
                ).build();

        return eventTypeConstants;
    }

    /**
     * Public entry point for passkey failures raised outside this manager, using the same
     * telemetry path as the handler's error listener.
     */
    public void onPasskeyProcessFailed(int reasonCode, String errorMessage, String stack) {
        callbackPasskeyErrorResultIfNeeded(reasonCode, errorMessage, stack);
    }

    static {
        // Each entry is a regular expression string; most are anchored with ^, and several also
        // end with $.
        WHITELIST_URI_PATTERN_SET.add("^https?:\\/\\/status\\.([^.]+\\.)?vendor\\.example\\/.*$");
        WHITELIST_URI_PATTERN_SET.add("^https?:\\/\\/(web|)checkout\\.([^.]+\\.)?vendor\\.example\\/.*$");
        WHITELIST_URI_PATTERN_SET.add("^https?:\\/\\/(web|)\\.(e1-np|mgmt|np)\\.vendor\\.example\\/.*$");
        WHITELIST_URI_PATTERN_SET.add("^https?:\\/\\/id\\.([^.]+\\.)?vendoraccount\\.example\\/id\\/management\\_ca\\/.*$");
        WHITELIST_URI_PATTERN_SET.add("^https?:\\/\\/(www\\.|)vendor\\.example(\\/.*|)\\/seize\\-the\\-throne(\\/|)");
        WHITELIST_URI_PATTERN_SET.add("^https?:\\/\\/(www\\.|)vendor\\.example(\\/.*|)\\/vendor\\-wrap\\-up(\\/|)");
        WHITELIST_URI_PATTERN_SET.add("^https?:\\/\\/(www\\.|)io\\.vendor\\.example(\\/.*|)");
        WHITELIST_URI_PATTERN_SET.add("^https?:\\/\\/m\\.(e1-np|mgmt|np)\\.([^.]+\\.)?([^.]+\\.)?vendor\\.example\\/api\\/session\\/.*$");
        WHITELIST_URI_PATTERN_SET.add("^https:\\/\\/(dev\\.|qa\\.|)(wrapup|www)\\.vendor\\.example\\/.*$");
        // The intercepted pattern matches this path with an optional query, while the allowed-set
        // pattern below matches the same path only when it ends in a bare question mark.
        BLACKLIST_URI_PATTERN_SET.add("https?:\\/\\/account\\.([^.]+\\.)?vendoraccount\\.example\\/liquid\\/cam\\/account\\/mywallet\\/add\\-paypal\\.action\\??.*$");
        IGNORE_URI_PATTERN_SET.add("https?:\\/\\/account\\.([^.]+\\.)?vendoraccount\\.example\\/liquid\\/cam\\/account\\/mywallet\\/add\\-paypal\\.action\\?$");
        WHITELIST_URI_PATTERN_SET.add("^https:\\/\\/direct\\.vendor\\.example\\/.*$");
        WHITELIST_URI_PATTERN_SET.add("^https:\\/\\/direct\\.(e1-np|e1-pqa|e1-pmgt)\\.vendor\\.example\\/.*$");
        WHITELIST_URI_PATTERN_SET.add("^https:\\/\\/direct-queue\\.vendor\\.example\\/.*$");
        WHITELIST_URI_PATTERN_SET.add("^https:\\/\\/vendorqueue\\.queue-it\\.net\\/.*$");
        WHITELIST_URI_PATTERN_SET.add("^https:\\/\\/(usgqa|eugqa|www|stage)\\.vendor\\.example([\\/?#].*)?$");
    }
}
