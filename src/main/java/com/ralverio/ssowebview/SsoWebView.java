/*
 * Hosts a React Native web view: it builds a client that routes URLs and reports loading events
 * through an event gate, opens intercepted links in another app, forwards page messages to React
 * as onWebKit events, and runs the file chooser through the activity result flow. It registers
 * itself as activity and lifecycle listener when built and attaches to the current activity's
 * cookie observer on each resume. destroyWebView undoes these registrations, disables the gate and
 * destroys the view, and onHostDestroy calls it. The pageFinished flag and the pending file
 * chooser callback are shared between the client, layout and result callbacks.
 */
package com.ralverio.ssowebview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.scroll.OnScrollDispatchHelper;

import app.cookie.CookieObserver;
import webview.events.EventDispatcher2;
import webview.events.EventGate;
import webview.events.WebViewEvents;

import java.util.Set;

public class SsoWebView extends WebView implements LifecycleEventListener, ActivityEventListener, CookieObserver.Callback2 {
   private final ReactApplicationContext reactContext;
   private final SsoWebViewClient webViewClient;
   private final UserAgentHelper userAgentHelper;
   private final EventGate eventEmitter;
   /**
    * Scroll events are dispatched only when this helper reports, from the new offsets, that the
    * change should be sent.
    */
   private final OnScrollDispatchHelper scrollTracker = new OnScrollDispatchHelper();
   private String injectedJavaScript;
   private boolean geolocationEnabled = false;
   private boolean historicalBackEnabled = true;
   /**
    * Holds at most one pending file chooser callback; resolveFileChooser answers it and clears it
    * so it is answered only once.
    */
   private ValueCallback<?> valueCallback = null;
   /**
    * Set when a page finishes; until then requestLayout skips the forced layout pass, and this
    * class only ever sets it to true.
    */
   private boolean pageFinished = false;
   private String userAgent = "";

   public SsoWebView(ReactApplicationContext reactContext, ThemedReactContext context) {
      super(context);
      this.reactContext = reactContext;
      // Width or height left as wrap content (-2) becomes match parent (-1); with no params the
      // view fills its parent in both directions.
      ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
      if (layoutParams == null) {
         layoutParams = new ViewGroup.LayoutParams(-1, -1);
      } else {
         if (layoutParams.width == -2) {
            layoutParams.width = -1;
         }
         if (layoutParams.height == -2) {
            layoutParams.height = -1;
         }
      }

      this.setLayoutParams(layoutParams);
      this.userAgentHelper = new UserAgentHelper(this);
      this.eventEmitter = new EventGate();
      // Client, back, title and scroll events pass through this gate, so disabling it silences
      // them together; postMessage below sends directly and bypasses it.
      this.eventEmitter.setDispatcher(new EventDispatcher2(context));
      this.webViewClient = new SsoWebViewClient(this.eventEmitter) {
         @Override
         public boolean handleUrl(WebView view, Uri url) {
            try {
                ExternalUrlOpener.open(view.getContext(), url, false);
            } catch (ActivityNotFoundException e) {
            }

            return true;
         }

         @Override
         public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // After the client's own finish handling, marks the page finished so later
            // requestLayout calls also post a forced layout pass.
            SsoWebView.this.pageFinished = true;
         }
      };
      this.setWebViewClient(this.webViewClient);
      reactContext.addActivityEventListener(this);
      reactContext.addLifecycleEventListener(this);
      // Pages reach this object as window.Android; postMessage runs on a WebView background thread
      // and sends the string as an onWebKit event addressed to this view's id.
      this.addJavascriptInterface(new Object() {
         @JavascriptInterface
         public void postMessage(String message) {
            WritableMap event = Arguments.createMap();
            event.putString("message", message);
            // The view was built with a ThemedReactContext, which is a ReactContext, so this cast
            // holds.
            ReactContext reactContext = (ReactContext)SsoWebView.this.getContext();
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(SsoWebView.this.getId(), "onWebKit", event);
         }
      }, "Android");
   }

   /**
    * With no pending callback this does nothing, so calling it again after a callback was answered
    * has no effect.
    */
   private <T> void resolveFileChooser(T value) {
      if (this.valueCallback != null) {
         ((ValueCallback)this.valueCallback).onReceiveValue(value);
         this.valueCallback = null;
      }

   }

   /**
    * -1 is Activity.RESULT_OK; a canceled or empty result answers null so the page is not left
    * waiting on its chooser.
    */
   private void onFileChooserResult(int resultCode, Intent data) {
      if (resultCode == -1 && data != null) {
         this.resolveFileChooser(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
      } else {
         this.resolveFileChooser(null);
      }

   }

   /**
    * Any earlier pending request is answered with null first, so an older callback is not dropped
    * unanswered when a new chooser opens.
    */
   private void setValueCallback(ValueCallback<?> callback) {
      this.resolveFileChooser(null);
      this.valueCallback = callback;
   }

   @Override
   public void onResult() {
      // Walks web history back when allowed and possible; otherwise reports a no-history back
      // event carrying the current URL.
      if (this.canGoBack() && this.isHistoricalBackEnabled()) {
         this.goBack();
      } else {
         this.eventEmitter.dispatch(WebViewEvents.createBackNoContentHistoryEvent(this, this.getUrl()));
      }

   }

   /**
    * The gate is disabled first so no event is dispatched during teardown; listeners are removed
    * so React no longer calls into the destroyed view, and the cookie observer is detached only
    * when the current activity implements it.
    */
   void destroyWebView() {
      this.eventEmitter.setEnabled(false);
      this.reactContext.removeActivityEventListener(this);
      this.reactContext.removeLifecycleEventListener(this);
      ThemedReactContext activityContext = (ThemedReactContext)this.getContext();
      Activity activity = this.reactContext.getCurrentActivity();
      if (activity instanceof CookieObserver) {
         ((CookieObserver)activity).unregisterCallback(this);
      }

      this.setWebViewClient(null);
      this.destroy();
   }

   @Override
   public SsoWebViewClient getWebViewClient() {
      return this.webViewClient;
   }

   public boolean isGeolocationEnabled() {
      return this.geolocationEnabled;
   }

   public boolean isHistoricalBackEnabled() {
      return this.historicalBackEnabled;
   }

   // Stores the value and returns true only when it differs from the previous one.
   public boolean setUserAgentIfChanged(String userAgent) {
      if (this.userAgent != null && this.userAgent.equals(userAgent)) {
         return false;
      } else {
         this.userAgent = userAgent;
         return true;
      }
   }

   // A source set again loads only when its url or the user agent changed since the last load.
   boolean shouldLoadUrl(String url) {
      // The call also records the current settings user agent, so a repeat call with the same URL
      // and agent returns false. Example: after UserAgentHelper changes the agent, a call with the
      // unchanged URL returns true once, then false.
      boolean userAgentChanged = this.setUserAgentIfChanged(this.getSettings().getUserAgentString());
      return userAgentChanged || !url.equals(this.getUrl());
   }

   public EventGate getEventEmitter() {
      return this.eventEmitter;
   }

   public UserAgentHelper getUserAgentHelper() {
      return this.userAgentHelper;
   }

   /**
    * Dispatches a content title change event built from view.getUrl().
    */
   void emitPageStarted(WebView view, String url) {
      com.facebook.react.uimanager.events.Event event = WebViewEvents.createContentTitleChangeEvent(view, view.getUrl());
      this.eventEmitter.dispatch(event);
   }

   /**
    * Stores the callback, answering any earlier one with null, then launches the chooser; the
    * result comes back through onActivityResult under request code 19284, which both places must
    * keep equal. When no activity handles the intent the callback gets null and false is returned.
    */
   boolean startFileChooser(ReactContext reactContext, WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
      this.setValueCallback(filePathCallback);

      try {
         reactContext.startActivityForResult(fileChooserParams.createIntent(), 19284, null);
         return true;
      } catch (ActivityNotFoundException e) {
         this.resolveFileChooser(null);
         return false;
      }
   }

   /**
    * The client adds and removes URL handler modules so its set matches these ids.
    */
   public void setRequestHandlers(Set<Integer> handlers) {
      this.webViewClient.setEnabledModules(handlers);
   }

   @Override
   public void onHostDestroy() {
      this.destroyWebView();
   }

   @Override
   public void onHostPause() {
   }

   @Override
   public void onHostResume() {
      // Registration happens on every resume and is undone only in destroyWebView.
      Activity activity = this.reactContext.getCurrentActivity();
      if (activity instanceof CookieObserver) {
         ((CookieObserver)activity).registerCallback(this);
      }

   }

   @Override
   public void onNewIntent(Intent intent) {
   }

   @Override
   public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      // Results for other request codes are ignored here.
      if (requestCode == 19284) {
         this.onFileChooserResult(resultCode, data);
      }
   }

   @Override
   protected void onScrollChanged(int l, int t, int oldl, int oldt) {
      super.onScrollChanged(l, t, oldl, oldt);
      // The scroll event carries both the new and the old offsets.
      if (this.scrollTracker.onScrollChanged(l, t)) {
         this.eventEmitter.dispatch(WebViewEvents.createScrollEvent(this, l, t, oldl, oldt));
      }
   }

   // Forces an immediate measure and layout pass with the current bounds.
   private final Runnable layoutRunnable = new Runnable() {
      @Override
      public void run() {
         SsoWebView self = SsoWebView.this;
         // EXACTLY specs at the current width and height make the content measure again without
         // changing the view's bounds.
         self.measure(MeasureSpec.makeMeasureSpec(SsoWebView.this.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(SsoWebView.this.getHeight(), MeasureSpec.EXACTLY));
         SsoWebView.this.layout(SsoWebView.this.getLeft(), SsoWebView.this.getTop(), SsoWebView.this.getRight(), SsoWebView.this.getBottom());
      }
   };
   @Override
   public void requestLayout() {
      super.requestLayout();
      // Before a page finishes only the normal request runs; afterwards each call also posts
      // layoutRunnable to the UI thread's queue.
      if (!this.pageFinished) {
         return;
      }
      this.post(this.layoutRunnable);
   }

   public void setEventEmissionEnabled(boolean enabled) {
      this.eventEmitter.setEnabled(enabled);
   }

   public void setGeolocationEnabled(boolean enabled) {
      this.geolocationEnabled = enabled;
   }

   public void setHistoricalBackEnabled(boolean enabled) {
      this.historicalBackEnabled = enabled;
   }

   void setInjectedJavaScript(String js) {
      this.injectedJavaScript = js;
   }
}
