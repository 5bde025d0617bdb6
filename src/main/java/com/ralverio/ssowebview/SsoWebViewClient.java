/*
 * Routes URLs given to shouldOverrideUrlLoading through a router holding three URL-set handlers
 * plus optional modules, and reports loading start, finish and error as events through the shared
 * gate. Intercepted URLs and URLs no handler claims both go to the subclass's handleUrl. A finish
 * event is withheld when an error arrived since the last start. On Android P or later each start
 * also resets the navigation listener and evaluates a script hooking navigator.credentials.
 */
package com.ralverio.ssowebview;

import urlhandlers.ModuleFactory;
import urlhandlers.UrlSetHandler;

import app.webview.links.WebUrlHandler;
import app.webview.links.WebUrlRouter;

import navigation.NavigationListener;

import webview.events.EventGate;
import webview.events.WebViewEvents;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public abstract class SsoWebViewClient extends WebViewClient {
    private final EventGate eventEmitter;
    private NavigationListener navigationListener = null;
    /**
     * Matching URLs are reported as handled (true) with no further action.
     */
    private final UrlSetHandler allowedUrlHandler = new UrlSetHandler() {
        @Override
        protected boolean onUrlMatched(WebView view, Uri url) {
            return true;
        }
    };
    /**
     * Matching URLs go to handleUrl, and true is returned whatever handleUrl answers.
     */
    private final UrlSetHandler interceptedUrlHandler = new UrlSetHandler() {
        @Override
        protected boolean onUrlMatched(WebView view, Uri url) {
            SsoWebViewClient.this.handleUrl(view, url);
            return true;
        }
    };
    /**
     * Matching URLs report false.
     */
    private final UrlSetHandler passthroughUrlHandler = new UrlSetHandler() {
        @Override
        protected boolean onUrlMatched(WebView view, Uri url) {
            return false;
        }
    };
    /**
     * URLs no registered handler claims fall back to handleUrl, whose answer is returned.
     */
    private final WebUrlRouter urlHandler = new WebUrlRouter() {
        @Override
        protected boolean onUnhandledUrl(WebView view, Uri url) {
            return SsoWebViewClient.this.handleUrl(view, url);
        }
    };
    /**
     * Maps each enabled module id to the handler registered for it, so setEnabledModules can
     * unregister exactly that instance later.
     */
    private final HashMap<Integer, WebUrlHandler> modulesById = new HashMap();
    /**
     * Set by onReceivedError and cleared on each page start, so a finish event does not follow an
     * error in the same load.
     */
    private boolean pageErrored = false;

    public abstract boolean handleUrl(WebView view, Uri url);

    public SsoWebViewClient(EventGate eventEmitter) {
        this.eventEmitter = eventEmitter;
        // The three set handlers are registered here in this order; modules from setEnabledModules
        // are registered after them.
        this.urlHandler.register(this.allowedUrlHandler);
        this.urlHandler.register(this.interceptedUrlHandler);
        this.urlHandler.register(this.passthroughUrlHandler);
    }

    public WebUrlRouter getUrlHandler() {
        return this.urlHandler;
    }

    public void setInterceptedUrls(Set<String> urls) {
        this.interceptedUrlHandler.setUrls(urls);
    }

    public void setAllowedUrls(Set<String> urls) {
        this.allowedUrlHandler.setUrls(urls);
    }

    // Unregisters modules no longer requested and registers newly requested ones.
    public void setEnabledModules(Set<Integer> enabledModules) {
        WebUrlRouter urlHandler = this.getUrlHandler();
        // Iterator.remove drops entries while walking the key set without a
        // ConcurrentModificationException.
        Iterator iterator = this.modulesById.keySet().iterator();

        while(iterator.hasNext()) {
            Integer id = (Integer)iterator.next();
            if (!enabledModules.contains(id)) {
                WebUrlHandler module = this.modulesById.get(id);
                iterator.remove();
                if (module != null) {
                    urlHandler.unregister(module);
                }
            }
        }

        iterator = enabledModules.iterator();

        // Only ids not yet present are created; ids for which the factory returns null are not
        // recorded, so they are tried again on the next call. Example: current {1,2}, requested
        // {2,3}: 1 is unregistered, 2 kept, 3 created and registered.
        while(iterator.hasNext()) {
            Integer id = (Integer)iterator.next();
            if (!this.modulesById.containsKey(id)) {
                WebUrlHandler module = ModuleFactory.create(id, this.eventEmitter);
                if (module != null) {
                    this.modulesById.put(id, module);
                    urlHandler.register(module);
                }
            }
        }

    }

    public void setPassthroughUrls(Set<String> urls) {
        this.passthroughUrlHandler.setUrls(urls);
    }

    public void setNavigationListener(NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (!this.pageErrored) {
            com.facebook.react.uimanager.events.Event event = WebViewEvents.createLoadingFinishEvent(view, url);
            this.eventEmitter.dispatch(event);
        }

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Cleared before dispatching so an error from the previous load does not withhold this
        // load's finish event.
        this.pageErrored = false;
        com.facebook.react.uimanager.events.Event event = WebViewEvents.createLoadingStartEvent(view, url);
        this.eventEmitter.dispatch(event);
        // On these versions navigationListener must be set before any page starts, since reset is
        // called on it without a null check.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            navigationListener.reset();
            // Replaces navigator.credentials.get/create with hooks that forward WebAuthn requests to the native interface.
            view.evaluateJavascript("var webauthn_interface,webauthn_hooks;!function(e){webauthn_interface.addEventListener(\"message\",function e(n){var r=JSON.parse(n.data),t=r[2];\"get\"===t?o(r):u(r)});var n=null,r=null,t=null,a=null;function o(e){if(null!==n&&null!==t){if(\"success\"!=e[0]){var r=t;n=null,t=null,r(new DOMException(e[1],\"NotAllowedError\"));return}var a=i(e[1]),o=n;n=null,t=null,o(a)}}function l(e){var n=e.length%4;return Uint8Array.from(atob(e.replace(/-/g,\"+\").replace(/_/g,\"/\").padEnd(e.length+(0===n?0:4-n),\"=\")),function(e){return e.charCodeAt(0)}).buffer}function s(e){return btoa(Array.from(new Uint8Array(e),function(e){return String.fromCharCode(e)}).join(\"\")).replace(/\\+/g,\"-\").replace(/\\//g,\"_\").replace(/=+$/,\"\")}function u(e){if(null===r||null===a){return}if(\"success\"!=e[0]){var n=a;r=null,a=null,n(new DOMException(e[1],\"NotAllowedError\"));return}var t=i(e[1]),o=r;r=null,a=null,o(t)}function i(e){return e.rawId=l(e.rawId),e.response.clientDataJSON=l(e.response.clientDataJSON),e.response.hasOwnProperty(\"attestationObject\")&&(e.response.attestationObject=l(e.response.attestationObject)),e.response.hasOwnProperty(\"authenticatorData\")&&(e.response.authenticatorData=l(e.response.authenticatorData)),e.response.hasOwnProperty(\"signature\")&&(e.response.signature=l(e.response.signature)),e.response.hasOwnProperty(\"userHandle\")&&(e.response.userHandle=l(e.response.userHandle)),e.getClientExtensionResults=function e(){return{}},e}e.create=function n(t){if(!(\"publicKey\"in t))return e.originalCreateFunction(t);var o=new Promise(function(e,n){r=e,a=n}),l=t.publicKey;if(l.hasOwnProperty(\"challenge\")){var u=s(l.challenge);l.challenge=u}if(l.hasOwnProperty(\"user\")&&l.user.hasOwnProperty(\"id\")){var i=s(l.user.id);l.user.id=i}var c=JSON.stringify({type:\"create\",request:l});return webauthn_interface.postMessage(c),o},e.get=function r(a){if(!(\"publicKey\"in a))return e.originalGetFunction(a);var o=new Promise(function(e,r){n=e,t=r}),l=a.publicKey;if(l.hasOwnProperty(\"challenge\")){var u=s(l.challenge);l.challenge=u}var i=JSON.stringify({type:\"get\",request:l});return webauthn_interface.postMessage(i),o},e.onReplyGet=o,e.CM_base64url_decode=l,e.CM_base64url_encode=s,e.onReplyCreate=u}(webauthn_hooks||(webauthn_hooks={})),webauthn_hooks.originalGetFunction=navigator.credentials.get,webauthn_hooks.originalCreateFunction=navigator.credentials.create,navigator.credentials.get=webauthn_hooks.get,navigator.credentials.create=webauthn_hooks.create,window.PublicKeyCredential=function(){},window.PublicKeyCredential.isUserVerifyingPlatformAuthenticatorAvailable=function(){return Promise.resolve(!1)};", null);
        }

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Flags the load so the coming finish event is withheld, and reports the failing URL, code
        // and description.
        this.pageErrored = true;
        com.facebook.react.uimanager.events.Event event = WebViewEvents.createLoadingErrorEvent(view, failingUrl, errorCode, description);
        this.eventEmitter.dispatch(event);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The router's boolean is returned as is; true keeps the web view from loading the URL
        // itself.
        return this.urlHandler.routeUrl(view, url);
    }
}
