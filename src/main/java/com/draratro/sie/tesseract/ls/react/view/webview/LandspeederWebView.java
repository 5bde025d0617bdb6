/*
 * A WebView used as a React Native view that reports scroll, title, loading and back-navigation
 * events to JavaScript through a WebViewEventEmitter, and sends outbound URIs to an external
 * browser. The constructor connects the emitter to a dispatcher, installs an anonymous client
 * subclass, and registers the view for activity results, host lifecycle and back presses.
 * cleanupCallbacksAndDestroy, called on host destroy, removes those registrations and destroys the
 * view. File chooser requests keep one pending ValueCallback, answered at most once: on a failed
 * launch, in onActivityResult, or with null when a newer request replaces it. After the first page
 * finishes loading, each requestLayout posts an explicit measure and layout pass.
 */
package com.draratro.sie.tesseract.ls.react.view.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.views.scroll.OnScrollDispatchHelper;
import com.draratro.sie.tesseract.MainActivity;
import com.draratro.sie.tesseract.OnBackEventListener;
import com.draratro.sie.tesseract.ls.react.view.webview.events.WebViewEventDispatcher;
import com.draratro.sie.tesseract.ls.react.view.webview.events.WebViewEventEmitter;
import com.draratro.sie.tesseract.ls.react.view.webview.events.WebViewEventFactory;

import java.util.Set;

public class LandspeederWebView extends WebView implements LifecycleEventListener,
        ActivityEventListener, OnBackEventListener {

    /**
     * Request code used by both chooser paths; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int REQ_CODE_OPEN_FILE_SELECTOR = 0x4B54;

    private final OnScrollDispatchHelper mOnScrollDispatchHelper;
    private final ReactApplicationContext mReactAppContext;
    private final WebViewUserAgentHelper mWebViewUserAgentHelper;
    private final WebViewEventEmitter mEventEmitter;
    private final LandspeederWebViewClient mWebViewClient;

    private String mInjectedJS;
    private boolean mIsGeolocationEnabled;
    /**
     * Holds either a Uri or a Uri[] callback depending on which chooser path stored it; at most
     * one is pending.
     */
    private ValueCallback<?> mValueCallback;

    /**
     * Stays false until the first onPageFinished, so requestLayout skips the extra layout pass
     * during the initial load.
     */
    private boolean mOncePageLoadFinished;

    public WebViewEventEmitter getEventEmitter() {
        return mEventEmitter;
    }

    public void setEventEmissionEnabled(boolean enable) {
        mEventEmitter.setActive(enable);
    }

    public void setGeolocationEnabled(final boolean enable) {
        mIsGeolocationEnabled = enable;
    }

    public boolean isGeolocationEnabled() {
        return mIsGeolocationEnabled;
    }

    public WebViewUserAgentHelper getUserAgentHelper() {
        return mWebViewUserAgentHelper;
    }

    @Override
    public LandspeederWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    public void registerWebAppHandlers(final Set<Integer> enabledScopes) {
        mWebViewClient.registerWebAppHandlers(enabledScopes);
    }

    public LandspeederWebView(ReactApplicationContext reactApplicationContext,
            ThemedReactContext context) {

        super(context);
        mOnScrollDispatchHelper = new OnScrollDispatchHelper();
        mIsGeolocationEnabled = false;
        mValueCallback = null;

        mReactAppContext = reactApplicationContext;

        // With no params yet, the view fills its parent both ways; existing params keep exact
        // sizes, but WRAP_CONTENT is widened to MATCH_PARENT.
        ViewGroup.LayoutParams vgpa = getLayoutParams();
        if (vgpa == null) {
            vgpa = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

        } else {

            // WebView should fill parent
            if (vgpa.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                vgpa.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            if (vgpa.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                vgpa.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
        setLayoutParams(vgpa);

        mWebViewUserAgentHelper = new WebViewUserAgentHelper(this);

        mEventEmitter = new WebViewEventEmitter();
        final WebViewEventDispatcher dispatcher = new WebViewEventDispatcher(context);
        mEventEmitter.setEventDispatcher(dispatcher);

        // Outbound URIs open in an external browser and are always reported as handled, even when
        // no activity can open them. onPageFinished also sets mOncePageLoadFinished after the base
        // class has emitted its finish event.
        mWebViewClient = new LandspeederWebViewClient(mEventEmitter) {

            @Override
            public boolean onOutboundUri(WebView webView, Uri uri) {
                try {
                    WebViewHelper.openExternalBrowser(webView.getContext(), uri, false);
                } catch (ActivityNotFoundException e) {
                    // discard
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mOncePageLoadFinished = true;
            }
        };
        setWebViewClient(mWebViewClient);

        // These registrations and the back listener below are undone in
        // cleanupCallbacksAndDestroy.
        mReactAppContext.addActivityEventListener(this);
        mReactAppContext.addLifecycleEventListener(this);

        // The cast requires the current activity to be a MainActivity; if there is no current
        // activity, no back listener is registered.
        final MainActivity activity = (MainActivity) context.getCurrentActivity();
        if (activity != null) {
            activity.pushBackEventListener(this);
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // A scroll event is emitted only when the helper reports that this position change should
        // be dispatched.
        if (mOnScrollDispatchHelper.onScrollChanged(x, y)) {
            mEventEmitter.emit(WebViewEventFactory.newScrollEvent(this, x, y, oldX, oldY));
        }
    }

    @Override
    public void onHostDestroy() {
        // Host destruction tears the view down for good; nothing here recreates it.
        cleanupCallbacksAndDestroy();
    }

    @Override
    public void onHostResume() {
        // do nothing
    }

    @Override
    public void onHostPause() {
        // do nothing
    }

    void setInjectedJavaScript(final String js) {
        mInjectedJS = js;
    }

    void callInjectedJavaScript() {
        if (getSettings().getJavaScriptEnabled() &&
                !TextUtils.isEmpty(mInjectedJS)) {
            // Wrapping the script in a function keeps its top-level variables out of page scope,
            // and the added semicolon ends its last statement. It is skipped when JavaScript is
            // disabled or the script is null or empty.
            loadUrl("javascript:(function() {\n" + mInjectedJS + ";\n})();");
        }
    }

    void cleanupCallbacksAndDestroy() {
        // Emission is switched off first so teardown does not send events; the client is detached
        // before destroy so it gets no further callbacks.
        mEventEmitter.setActive(false);
        mReactAppContext.removeActivityEventListener(this);
        mReactAppContext.removeLifecycleEventListener(this);
        final MainActivity activity = 
                                (MainActivity) ((ThemedReactContext) getContext()).getCurrentActivity();
        if (activity != null) {
            activity.removeBackEventListener(this);
        }
        setWebViewClient(null);
        destroy();
    }

    boolean openFileChooser(ReactContext context, ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
        setValueCallback(filePathCallback);
        try {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // acceptType is used directly as the intent MIME type.
            intent.setType(acceptType);
            context.startActivityForResult(intent, REQ_CODE_OPEN_FILE_SELECTOR, null);
        }
        catch (ActivityNotFoundException e) {
            // On a failed launch the page gets a null answer and the caller gets false.
            notifyAndCleanValueCallback(null);
            return false;
        }
        return true;
    }

    boolean onShowFileChooser(ReactContext context, WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        setValueCallback(filePathCallback);
        try {
            // The intent comes from the page's chooser parameters instead of being built here.
            context.startActivityForResult(fileChooserParams.createIntent(), REQ_CODE_OPEN_FILE_SELECTOR, null);
        }
        catch (ActivityNotFoundException e) {
            notifyAndCleanValueCallback(null);
            return false;
        }
        return true;
    }

    void onReceivedTitle(WebView webView, String title) {
        final Event event = WebViewEventFactory.newContentTitleChangeEvent(webView, webView.getUrl());
        mEventEmitter.emit(event);
    }

    private void setValueCallback(ValueCallback<?> value) {
        // Any earlier pending request is answered with null so the page does not wait for it
        // forever.
        notifyAndCleanValueCallback(null); // just to make sure
        mValueCallback = value;
    }

    @SuppressWarnings("unchecked")
    private <T> void notifyAndCleanValueCallback(T value) {
        if (mValueCallback != null) {
            ((ValueCallback<T>) mValueCallback).onReceiveValue(value);
            // Cleared after the call so the same callback is never answered twice.
            mValueCallback = null;
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode,
            int resultCode, Intent intent) {
        // for ActivityEventListener (onActivityResult)
        if (requestCode == REQ_CODE_OPEN_FILE_SELECTOR) {
            onFileSelected(resultCode, intent);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // do nothing
    }

    private void onFileSelected(int resultCode, Intent intent) {
        // A cancelled or empty result answers the pending callback with null.
        if (resultCode != Activity.RESULT_OK || intent == null) {
            notifyAndCleanValueCallback(null);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // parseResult returns a Uri array built from the result intent.
            notifyAndCleanValueCallback(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notifyAndCleanValueCallback(intent.getData());
        }

    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        if (!mOncePageLoadFinished) {
            return;
        }
        // Posted rather than run inline, so the pass happens after the current layout request
        // returns.
        post(measureAndLayout);
    }

    /**
     * Measures at the current width and height with EXACTLY specs, then lays out at the current
     * bounds, so content changes are applied without changing the view's own size.
     */
    private final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    @Override
    public void onBackPressed() {
        // Without page history, the back press goes to JavaScript as an event so the React side
        // can decide what to do.
        if (canGoBack()) {
            goBack();
        } else {
            mEventEmitter.emit(WebViewEventFactory.newBackNoContentHistoryEvent(this, getUrl()));
        }
    }
}
