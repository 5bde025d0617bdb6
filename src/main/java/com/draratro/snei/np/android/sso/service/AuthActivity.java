/*
 * Runs a WebView-based sign-in flow and reports exactly one result back to the caller. onCreate
 * rebuilds the request from saved state or from a serialized map in the launching intent, then
 * creates a RedirectHandler; a caller must then run configureWebView and startLoad, in that order,
 * because canProceed refuses to load while webView is null. Navigations pass through
 * AuthWebViewClient to the RedirectHandler, which ends the flow when the redirect URI or a result
 * code is reached. Every exit path funnels into deliverResult, and callbackSent makes sure only
 * the first result reaches the SsoServiceResponse parcelable under "TnA". On API 28 and later,
 * page WebAuthn calls are forwarded through a web message listener to a PasskeyRequestHandler.
 */
package com.draratro.snei.np.android.sso.service;

import credentials.CredentialClient;

import auth.AuthContext;

import passkey.PasskeyErrorListener;
import passkey.PasskeyRequestHandler;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

import auth.protocol.ParsedRedirect;
import auth.protocol.RedirectUtils;

import errors.AuthException;
import errors.RedirectException;

import app.result2.BaseResult;
import app.result2.ErrorResult;
import app.result2.IntentCache;
import app.result2.ResultFactory;

import app.util.Logger;
import app.util.SerializationUtils;

import web.AbstractWebAppHandler;
import web.WebCookieManager;
import webkit.WebFeatures;
import webkit.WebMessaging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.snei.np.android.sso.share.service.SsoServiceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AuthActivity extends Activity {
	
	/**
	 * The canonical class name prefixes each saved-state key, so these entries cannot collide with
	 * keys that the framework or subclasses put in the same Bundle.
	 */
	private static final String STATE_KEY_NAME_PREFIX = AuthActivity.class.getCanonicalName();
	private static final String KEY_WEB_STATE = STATE_KEY_NAME_PREFIX + ".xkm";
	private static final String KEY_REQUEST_URI = STATE_KEY_NAME_PREFIX + ".y8K";
	private static final String KEY_REDIRECT_URI = STATE_KEY_NAME_PREFIX + ".iN3";
	
	/**
	 * Adds no behavior; initWebView installs a plain instance when the caller passes null.
	 */
	public static class AuthWebChromeClient extends WebChromeClient {
	}
	
	/**
	 * Forwards navigations to the activity's RedirectHandler and injects the WebAuthn hook.
	 * initWebView fills the fields through the private setters before attaching the client; until
	 * then activity is null and every URL falls through to shouldOverrideUrlLegacy.
	 */
	public static class AuthWebViewClient extends WebViewClient {
		
		private AuthActivity activity = null;
		private WebView webView = null;
		private PasskeyRequestHandler bridge = null;
		private CredentialClient helper = null;

		private void setActivity(AuthActivity activity) {
			this.activity = activity;
		}

		private void setBridge(PasskeyRequestHandler jsBridge, CredentialClient helper) {
			this.bridge = jsBridge;
			this.helper = helper;
		}
		
		private void setWebView(WebView webView) {
			this.webView = webView;
		}

		/**
		 * Fallback for URLs the RedirectHandler does not claim. The default delegates to the
		 * platform implementation, which returns false, so the WebView loads the URL itself.
		 */
		@Deprecated
		protected boolean shouldOverrideUrlLegacy(WebView view, String requestUrl) {
			return super.shouldOverrideUrlLoading(view, requestUrl);
		}
		
		/**
		 * Declared final so the RedirectHandler check cannot be bypassed; subclasses customize
		 * through shouldOverrideUrlLegacy instead. Returning true stops the WebView from loading
		 * the URL.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
			Logger.errorWithFormat("WebView", "url=%s", requestUrl);
			if ((activity != null) && !TextUtils.isEmpty(requestUrl)) {
				if (activity.authClient.shouldHandleUrl(view, requestUrl)) {
					return true;
				}
			}
			return shouldOverrideUrlLegacy(view, requestUrl);
		}

		/**
		 * Request-based overload used on newer API levels, with the same routing as the String
		 * overload. It is not final, so a subclass override replaces the routing entirely.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String requestUrl = request.getUrl().toString();
			Logger.errorWithFormat("WebView", "url=%s", requestUrl);
			if ((activity != null) && !TextUtils.isEmpty(requestUrl)) {
				if (activity.authClient.shouldHandleUrl(view, requestUrl)) {
					return true;
				}
			}
			return shouldOverrideUrlLegacy(view, requestUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// The script posts JSON {type, request} messages on webauthn_interface, with challenge
			// and user id base64url-encoded. A reply is a JSON array: the third element selects
			// the pending get or create promise, and a first element other than "success" rejects
			// it with NotAllowedError. The hook also reports that no platform authenticator is
			// available.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				// Pending bridge state is cleared before the hook is injected again, because each
				// new page starts with fresh script globals.
				this.bridge.reset();
				// hooks navigator.credentials so WebAuthn calls go through the web message bridge
				webView.evaluateJavascript("var webauthn_interface,webauthn_hooks;!function(e){console.log(\"In the hook.\"),webauthn_interface.addEventListener(\"message\",function e(n){var r=JSON.parse(n.data),t=r[2];\"get\"===t?o(r):\"create\"===t?u(r):console.log(\"Incorrect response format for reply\")});var n=null,r=null,t=null,a=null;function o(e){if(null!==n&&null!==t){if(\"success\"!=e[0]){var r=t;n=null,t=null,r(new DOMException(e[1],\"NotAllowedError\"));return}var a=i(e[1]),o=n;n=null,t=null,o(a)}}function l(e){var n=e.length%4;return Uint8Array.from(atob(e.replace(/-/g,\"+\").replace(/_/g,\"/\").padEnd(e.length+(0===n?0:4-n),\"=\")),function(e){return e.charCodeAt(0)}).buffer}function s(e){return btoa(Array.from(new Uint8Array(e),function(e){return String.fromCharCode(e)}).join(\"\")).replace(/\\+/g,\"-\").replace(/\\//g,\"_\").replace(/=+$/,\"\")}function u(e){if(null===r||null===a){console.log(\"Here: \"+r+\" and reject: \"+a);return}if(console.log(\"Output back: \"+e),\"success\"!=e[0]){var n=a;r=null,a=null,n(new DOMException(e[1],\"NotAllowedError\"));return}var t=i(e[1]),o=r;r=null,a=null,o(t)}function i(e){return console.log(\"Here is the response from credential manager: \"+e),e.rawId=l(e.rawId),e.response.clientDataJSON=l(e.response.clientDataJSON),e.response.hasOwnProperty(\"attestationObject\")&&(e.response.attestationObject=l(e.response.attestationObject)),e.response.hasOwnProperty(\"authenticatorData\")&&(e.response.authenticatorData=l(e.response.authenticatorData)),e.response.hasOwnProperty(\"signature\")&&(e.response.signature=l(e.response.signature)),e.response.hasOwnProperty(\"userHandle\")&&(e.response.userHandle=l(e.response.userHandle)),e.getClientExtensionResults=function e(){return{}},e}e.create=function n(t){if(!(\"publicKey\"in t))return e.originalCreateFunction(t);var o=new Promise(function(e,n){r=e,a=n}),l=t.publicKey;if(l.hasOwnProperty(\"challenge\")){var u=s(l.challenge);l.challenge=u}if(l.hasOwnProperty(\"user\")&&l.user.hasOwnProperty(\"id\")){var i=s(l.user.id);l.user.id=i}var c=JSON.stringify({type:\"create\",request:l});return webauthn_interface.postMessage(c),o},e.get=function r(a){if(!(\"publicKey\"in a))return e.originalGetFunction(a);var o=new Promise(function(e,r){n=e,t=r}),l=a.publicKey;if(l.hasOwnProperty(\"challenge\")){var u=s(l.challenge);l.challenge=u}var i=JSON.stringify({type:\"get\",request:l});return webauthn_interface.postMessage(i),o},e.onReplyGet=o,e.CM_base64url_decode=l,e.CM_base64url_encode=s,e.onReplyCreate=u}(webauthn_hooks||(webauthn_hooks={})),webauthn_hooks.originalGetFunction=navigator.credentials.get,webauthn_hooks.originalCreateFunction=navigator.credentials.create,navigator.credentials.get=webauthn_hooks.get,navigator.credentials.create=webauthn_hooks.create,window.PublicKeyCredential=function(){},window.PublicKeyCredential.isUserVerifyingPlatformAuthenticatorAvailable=function(){return Promise.resolve(!1)};",
						null);
			}
		}
	}
	
	/**
	 * Set by restoreRequest; the authority also becomes the only allowed origin for WebAuthn
	 * messages.
	 */
	private Uri requestUri = null;
	private Uri redirectUri = null;
	private WebView webView = null;
	/**
	 * WebView state from a previous instance; startLoad applies it once and then clears it.
	 */
	private Bundle savedState = null;
	private RedirectHandler authClient = null;
	private AuthContext context;
	/**
	 * Guard that lets at most one result out per activity instance; onCreate resets it.
	 */
	private boolean callbackSent = false;
	/**
	 * Created only in startLoad, which is why finish checks it for null.
	 */
	private WebCookieManager sessionHelper = null;

	public Uri getRequestUri() {
		return requestUri;
	}

	private void finishWithCode(int exception) {
		sendCallbackResult(exception, null);
	}

	/**
	 * Only the first call delivers a result. The request id is the URI's query, so a URI ending in
	 * "?a=1&b=2" yields "a=1&b=2"; with a null URI, no id is set.
	 */
	private void sendCallbackResult(int exception, Uri requestUri) {
		if (!callbackSent) {
			callbackSent = true;
			ErrorResult result = ResultFactory.newErrorResult(this, exception);
			if (requestUri != null) {
				String queryString = requestUri.getQuery();
				result.setRequestId(queryString);
			}
			deliverResult(result);
		}
	}

	/**
	 * A null result becomes an error with code -1895825153, so handleRedirect still delivers
	 * something if neither its try nor catch produced a result.
	 */
	private void sendResponse(BaseResult result) {
		if (!callbackSent) {
			callbackSent = true;
			if (result == null) {
				result = ResultFactory.newErrorResult(this, -1895825153);
			}
			deliverResult(result);
		}
	}
	
	/**
	 * Reads the byte array under "jZj" and deserializes it into the request map. Every path that
	 * does not return a HashMap throws AuthException(-1895825153): missing intent, extras or
	 * bytes, a non-map object, or an IO or class failure, which is attached as the cause. The cast
	 * to a String map is unchecked.
	 */
	private static Map<String, String> parseIntentExtras(Intent intent) throws AuthException {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				byte[] serialized = extras.getByteArray("jZj");
				if (serialized != null) {
					Exception innerException = null;
					try {
						Object object  = readStringMap(serialized);
						if (object instanceof HashMap<?, ?>) {
							return (HashMap<String, String>) object;
						}
						Logger.infoWithFormat("WebView", "Unexpected deserialized data.");
						throw new AuthException(-1895825153);
					}
					catch (IOException e) {
						innerException = e;
					}
					catch (ClassNotFoundException e) {
						innerException = e;
					}
					Logger.infoWithFormat("WebView", "Failed to deserialize extra.");
					throw new AuthException(-1895825153, innerException);
				}
				else {
					Logger.infoWithFormat("WebView", "Serialized extra is null.");
				}
			}
			else {
				Logger.infoWithFormat("WebView", "Extras bundle is null.");
			}
		}
		else {
			Logger.infoWithFormat("WebView", "Intent is null.");
		}
		throw new AuthException(-1895825153);		
	}

	/**
	 * Only class descriptors named HashMap or String are resolved. Any other name throws
	 * InvalidClassException, which is an IOException, so parseIntentExtras reports it as a failed
	 * deserialization. The finally block closes the stream even when readObject throws.
	 */
	private static Object readStringMap(byte[] serialized) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialized)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in serialized extra.");
				}
				return super.resolveClass(desc);
			}
		};
		try {
			return in.readObject();
		}
		finally {
			in.close();
		}
	}
	
	/**
	 * Always returns 0, so the failure branch after it in onCreate is not taken.
	 */
	private int clearCallbackFlag(Bundle savedInstanceState) {
		callbackSent = false;
		return 0;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private int initWebView(int webViewId, AuthWebViewClient authWebViewClient, AuthWebChromeClient authWebChromeClient, Bundle savedInstanceState) {
		View webView = findViewById(webViewId);
		if (!(webView instanceof WebView)) {
			Logger.infoWithFormat("WebView", "WebView is not found.");
			return -1895825153;
		}
		this.webView = (WebView) webView;

		CredentialClient jsBridge = CredentialClient.create(this);

		// Passkey failures go to onWebError, which ends the flow with that error code unless a
		// result was already sent.
		PasskeyErrorListener webAuthnErrorListener = new PasskeyErrorListener() {
			@Override
			public void onError(int errorCode, String errorMessage, String requestId) {
				onWebError(errorCode, errorMessage, requestId);
			}
		};
		PasskeyRequestHandler webAuthnBridge = new PasskeyRequestHandler(this, jsBridge, webAuthnErrorListener);

		if (authWebViewClient == null) {
			authWebViewClient = new AuthWebViewClient();
		}

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			Set<String> allowedOrigins = new HashSet<>();
			if (requestUri != null) {
				allowedOrigins.add(requestUri.getScheme() + "://" + requestUri.getAuthority());
			}
			// The listener is registered under the name the injected script uses, but only when
			// the feature is supported.
			if (WebFeatures.isSupported("WEB_MESSAGE_LISTENER")) {
				WebMessaging.addListener(this.webView, "webauthn_interface", allowedOrigins, webAuthnBridge);
			}
		}

		// These setters must run before setWebViewClient so the first navigation already sees the
		// activity, view and bridge.
		authWebViewClient.setActivity(this);
		authWebViewClient.setWebView(this.webView);
		authWebViewClient.setBridge(webAuthnBridge, jsBridge);

		this.webView.setWebViewClient(authWebViewClient);

		if (authWebChromeClient == null) {
			authWebChromeClient = new AuthWebChromeClient();
		}
		this.webView.setWebChromeClient(authWebChromeClient);

		// File and content access are turned off and JavaScript is turned on, which the injected
		// hook needs. Wide viewport with overview mode fits the page to the screen width.
		WebSettings s = this.webView.getSettings();
		s.setAllowFileAccess(false);
		s.setAllowContentAccess(false);
		s.setJavaScriptEnabled(true);
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		return 0;
	}
	
	/**
	 * Returns 0 or an error code; onCreate closes the activity on any non-zero value. The
	 * saved-state path skips intent parsing and the IntentCache check. The intent path requires
	 * the redirect string to already have an IntentCache entry.
	 */
	private int restoreRequest(Bundle savedInstanceState) {
		String requestUriString = null;
		String redirectUriString = null;
		Bundle savedWebState = null;
		AuthContext authContext = null;
		
		if (savedInstanceState != null) {
			savedWebState = savedInstanceState.getBundle(KEY_WEB_STATE);
			requestUriString = savedInstanceState.getString(KEY_REQUEST_URI);
			redirectUriString = savedInstanceState.getString(KEY_REDIRECT_URI);
			authContext = AuthContext.fromBundle(this, savedInstanceState);
		}
		else {
			try {
				Intent intent = getIntent();
				Map<String, String> params = parseIntentExtras(intent);
				// This must run before "3jt" is read, because addExtraParams may rewrite the
				// request URI.
				putRequestParams(params);
				requestUriString = params.get("3jt");
				redirectUriString = params.get("nzD");
				boolean intentDelivered = (IntentCache.getIntent(redirectUriString) != null);
				if (!intentDelivered) {
					Logger.infoWithFormat("WebView", "Unknown intent.");
					return -1895825153;
				}
				authContext = AuthContext.fromParams(this, params);
				if (authContext == null) {
					Logger.infoWithFormat("WebView", "Failed to create AaContext.");
					return -1895825153;
				}
			}
			catch (AuthException e) {
				return e.getErrorCode();
			}
		}
		if (TextUtils.isEmpty(requestUriString)) {
			Logger.infoWithFormat("WebView", "requestUriString is null.");
			return -1895825153;
		}
		Uri requestUri = Uri.parse(requestUriString);
		this.requestUri = requestUri;
		if (requestUri == null) {
			Logger.infoWithFormat("WebView", "Failed to parse. requestUriString=%s", requestUriString);
			return -1895825153;
		}
		Uri redirectUri = null;
		if (!TextUtils.isEmpty(redirectUriString)) {
			redirectUri = Uri.parse(redirectUriString);
			if (redirectUri == null) {
				Logger.infoWithFormat("WebView", "Failed to parse. redirectUriString=%s", redirectUriString);
				return -1895825153;
			}
		}
		this.redirectUri = redirectUri;
		context = authContext;
		// Authorization starts on both the restored and the fresh path, but only when a redirect
		// URI exists.
		if (hasRedirectUri()) {
			context.startAuthorize();
		}
		
		this.savedState = savedWebState;
		this.authClient = new RedirectHandler(this.requestUri, this.redirectUri);
		// An initial URL that the handler does not support fails the whole setup.
		if (!this.authClient.isSupportedUrl(requestUriString)) {
			Logger.infoWithFormat("WebView", "Initial URL is invalid. requestUriString=%s", requestUriString);
			return -1895825153;
		}
		return 0;
	}

	/**
	 * Preconditions for startLoad: no result sent yet, a request URI, and a configured WebView.
	 */
	private boolean canProceed() {
		if (callbackSent) {
			Logger.infoWithFormat("WebView", "mCallbackSent is true.");
			return false;
		}
		else if (requestUri == null) {
			Logger.infoWithFormat("WebView", "mRequestUri is null.");
			return false;
		}
		else if (webView == null) {
			Logger.infoWithFormat("WebView", "mWebView is null.");
			return false;
		}
		return true;
	}

	private boolean hasRedirectUri() {
		return (redirectUri != null);
	}

	/**
	 * Uses the same single-delivery guard as sendCallbackResult.
	 */
	protected void onWebError(int errorCode, String errorMessage, String requestId) {
		if (!callbackSent) {
			callbackSent = true;
			ErrorResult result = ResultFactory.newErrorResult(this, errorCode);
			if (errorMessage != null) {
				result.setRequestId(errorMessage);
			}
			deliverResult(result);
		}
	}

	/**
	 * Hook that receives "3jt", "nzD" and "1tq". Only "3jt" is copied back into the params, so
	 * changes to the other two are dropped.
	 */
	protected void addExtraParams(Bundle bundle) {
	}

	/**
	 * Without a non-null "TnA" parcelable, the result is dropped, yet callbackSent stays true. Any
	 * user-cancel code is replaced by -2146500607, the code finish and onDestroy report. With a
	 * redirect URI, the context handles and finishes the bundle before the callback sees it.
	 */
	private void deliverResult(BaseResult result) {
		Intent intent = getIntent();
		if (intent.hasExtra("TnA")) {
			SsoServiceResponse callback = intent.getParcelableExtra("TnA");
			if (callback != null) {
				if (CommonReasonCode.isUserCancel(result.getCode())) {
					result = ResultFactory.newErrorResult(this, -2146500607);
				}

				Bundle bundle = result.toBundle();
				if (hasRedirectUri()) {
					context.handleResult(bundle);
					context.finish(bundle);
				}

				callback.onResult(null, bundle);
			}
		}
	}
	
	/**
	 * After this report, the cancel code that finish() tries to send is ignored because
	 * callbackSent is already true.
	 */
	private void failWith(int exception) {
		finishWithCode(exception);
		finish();
	}
	
	private void finishWithUri(int exception, Uri requestUri) {
		sendCallbackResult(exception, requestUri);
		finish();
	}
	
	/**
	 * The cid carried by the redirect must equal the request's cid parameter; if the request has
	 * no cid, the check is skipped. A mismatch throws RedirectException(302, 1). That exception,
	 * and any other, including a NullPointerException from a null cid, becomes an error result via
	 * toErrorResult. The finally block then delivers whichever result exists.
	 */
	private void handleRedirect(String redirectUri) {
		BaseResult result = null;
		try {
			Uri uri = Uri.parse(redirectUri);
			ParsedRedirect parsed = RedirectUtils.parse(uri);
			String cid = RedirectUtils.getRedirectUri(parsed, 302);
			if (!TextUtils.isEmpty(authClient.getClientId())) {
				if (!cid.equals(authClient.getClientId())) {
					throw new RedirectException(302, 1);
				}
			}
			String accountType = parsed.getCode();
			String authCode = null;
			result = ResultFactory.newAccountInfoResult(accountType, authCode, redirectUri, cid);
		}
		catch (Exception exception) {
			result = ResultFactory.toErrorResult(this, exception);
		}
		finally {
			sendResponse(result);
		}
		finish();
	}
	
	/**
	 * The three request values are gathered into a Bundle so a subclass can inspect or replace
	 * them through addExtraParams.
	 */
	private void putRequestParams(Map<String, String> params) {
		Bundle bundle = new Bundle();
		bundle.putString("3jt", params.get("3jt"));
		bundle.putString("nzD", params.get("nzD"));
		bundle.putString("1tq", params.get("1tq"));
		addExtraParams(bundle);
		params.put("3jt", bundle.getString("3jt"));
	}
	
	/**
	 * With no app to handle ACTION_VIEW, the failure is only logged and the flow stays open.
	 */
	private void openExternalBrowser(Uri uri) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			Logger.infoWithFormat("WebView", "%s: %s", e.getClass().getSimpleName(), e.getMessage());
		}	
	}

	/**
	 * FLAG_SECURE keeps the window out of screenshots and recordings; subclasses may return false
	 * to allow them.
	 */
	protected boolean isSecureWindow() {
		return true;
	}
	
	/**
	 * Only restores the request here; configuring the WebView and loading happen later through
	 * configureWebView and startLoad.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isSecureWindow()) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		int result = clearCallbackFlag(savedInstanceState);
		if (result != 0) {
			failWith(result);
			return;
		}
		result = restoreRequest(savedInstanceState);
		if (result != 0) {
			failWith(result);
			return;
		}
	}
	
	/**
	 * Reports cancel only when the activity is really closing, not on a configuration change; it
	 * does nothing if a result was already sent.
	 */
	@Override
	protected void onDestroy() {
		if (isFinishing()) {
			finishWithCode(-2146500607);
		}
		super.onDestroy();
	}
	
	/**
	 * Writes the keys that restoreRequest reads back. Saving the WebView state lets startLoad
	 * restore the page history instead of reloading.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (requestUri != null) {
			outState.putString(KEY_REQUEST_URI, requestUri.toString());
		}
		if (redirectUri != null) {
			outState.putString(KEY_REDIRECT_URI, redirectUri.toString());
		}
		if (webView != null) {
			Bundle bundle = new Bundle();
			webView.saveState(bundle);
			outState.putBundle(KEY_WEB_STATE, bundle);
		}
		if (context != null) {
			context.saveState(outState);
		}
	}

	protected void onExternalUri(WebView webView, Uri requestUri) {
		openExternalBrowser(requestUri);
	}
	
	/**
	 * Default true. In startLoad, a URL the handler does not support is loaded only when this
	 * returns false.
	 */
	protected boolean shouldOverrideLoad(WebView webView, Uri requestUri) {
		return true;
	}
	
	/**
	 * Any setup failure is turned into an IllegalArgumentException so the caller cannot continue
	 * with a half-configured view.
	 */
	protected void configureWebView(int webViewId, AuthWebViewClient authWebViewClient, AuthWebChromeClient authWebChromeClient, Bundle savedInstanceState) {
		int result = initWebView(webViewId, authWebViewClient, authWebChromeClient, savedInstanceState);
		if (result != 0) {
			throw new IllegalArgumentException("Setup failed.");
		}
	}
	
	/**
	 * Restores saved WebView state when present; otherwise it loads the request URI. The URI loads
	 * if the handler supports it or shouldOverrideLoad returns false, and with the default true an
	 * unsupported URI fails the flow.
	 */
	protected void startLoad() {
		if (!canProceed()) {
			return;
		}
		
		this.sessionHelper = new WebCookieManager(getApplicationContext());
		
		if (hasRedirectUri()) {
			context.sendStart();
		}
		if (savedState != null) {
			webView.restoreState(savedState);
			savedState = null;
		}
		else {
			String requestUriString = requestUri.toString();
			if (authClient.isSupportedUrl(requestUriString) || !shouldOverrideLoad(webView, requestUri)) {
				// "prompt=login" anywhere in the URL clears stored cookies before the load, so the
				// page starts without an existing session.
				if (requestUriString.contains("prompt=login")) {
					this.sessionHelper.clearCookies();
				}
				webView.loadUrl(requestUriString);
			}
			else {
				Logger.infoWithFormat("WebView", "Already handled outbound URI was not loading in WebView. uri=%s", requestUriString);
				failWith(-1895825153);
			}
		}
	}
	
	/**
	 * Reports cancel unless a result already went out, and flushes cookies so session changes made
	 * in the WebView persist.
	 */
	@Override
	public void finish() {
		finishWithCode(-2146500607);
		if (this.sessionHelper != null) {
			this.sessionHelper.flushCookies();
		}
		super.finish();
	}
	
	/**
	 * Connects the base handler's callbacks to this activity; clientId is the request's "cid"
	 * query parameter and is null when that parameter is absent.
	 */
	private class RedirectHandler extends AbstractWebAppHandler {

		private final String clientId;
		
		public RedirectHandler(Uri requestUri, Uri redirectUri) {
			super(requestUri, redirectUri);
			clientId = requestUri.getQueryParameter("cid");
		}		
		
		@Override
		protected boolean handleOutboundUrl(WebView webView, Uri requestUri) {
			return shouldOverrideLoad(webView, requestUri);
		}

		/**
		 * Reaching the root URL completes the flow through handleRedirect, which delivers a result
		 * and closes the activity.
		 */
		@Override
		protected void onRootUrl(WebView webView, Uri requestUri) {
			String url = requestUri.toString();
			handleRedirect(url);
		}
		
		public String getClientId() {
			return clientId;
		}

		/**
		 * A result code from the page ends the flow, and the URI's query becomes the request id.
		 */
		@Override
		protected void handleResultCode(WebView webView, Uri requestUri, int resultCode) {
			finishWithUri(resultCode, requestUri);
		}

		@Override
		protected void handleOpenUrl(WebView webView, Uri requestUri) {
			onExternalUri(webView, requestUri);		
		}
	}
}
