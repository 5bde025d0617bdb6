/*
 * Runs a one-shot sign-in in a WebView and reports at most one result to the SsoServiceResponse
 * carried in the launching Intent. onCreate reads the request and redirect URIs either from a
 * serialized string map in the Intent extras or, on re-creation, from saved state; a subclass then
 * calls setupWebView to wire its WebView and clients, and startWebView to load or restore the
 * page. Navigation passes through SignInWebViewClient to VersaWebAppHandler, whose callbacks end
 * the flow with a parsed redirect result or a reason code. The mCallbackSent flag lets the first
 * result win, so the error fallbacks in finish and onDestroy do nothing once a result has gone
 * out.
 */
package com.draratro.snei.np.android.sso.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.snei.np.android.sso.service.internal.result.SsoServiceResult;
import com.draratro.snei.np.android.sso.service.internal.result.SsoServiceResultFactory;
import com.draratro.snei.np.android.sso.service.internal.telemetry.aa.SsoAaContext;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParser;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParserUtils;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.sso.share.service.SsoServiceResponse;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import com.draratro.snei.np.android.sso.share.webview.AbstractVersaWebAppHandler;
import com.draratro.snei.np.android.sso.share.webview.WebViewCookieManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity hosting the sign-in WebView. It obtains the Auth Code and Id Token from the authorization server and
 * returns the result to the caller through the {@link SsoServiceResponse} passed in the launching Intent.
 *
 */
public abstract class SsoWebViewActivity extends Activity {

	//
	// Shared private interfaces.
	//
	private static final String KEY_WEBVIEW_STATE = SsoWebViewActivity.class.getCanonicalName().concat(".xkm");
	/**
	 * Keys are prefixed with the canonical class name so they cannot clash with other entries in
	 * the same saved-state Bundle.
	 */
	private static final String KEY_REQUEST_URI = SsoWebViewActivity.class.getCanonicalName().concat(".y8K");
	private static final String KEY_REDIRECT_URI = SsoWebViewActivity.class.getCanonicalName().concat(".iN3");
	/**
	 * Assigned in initFromIntent together with the URIs; analytics calls on it are guarded by
	 * isSignInFlow, and onSaveInstanceState checks it for null.
	 */
	private SsoAaContext mAaContext;

	//
	// For Activity and WebClient.
	//
	private Uri mRequestUri = null;
	private Uri mRedirectUri = null;
	private WebView mWebView = null;
	private Bundle mPrevWebViewState = null;
	private VersaWebAppHandler mWebAppHandler = null;
	/**
	 * Set once a result has been passed toward notifyServiceResponse; both callback methods and
	 * isOperationReady check it, so later failures or a second start cannot report again.
	 */
	private boolean mCallbackSent = false;
	private WebViewCookieManager mWebViewCookieManager = null;


	//
	// Protected interfaces.
	//
	protected boolean isMainScreenProtectionEnabled() {
		// With the default true, onCreate adds FLAG_SECURE on API 23 and up, which keeps the
		// window out of screenshots and non-secure displays.
		return true;
	}

	/**
	 * Called for a URI that fails the handler's validation; returning true means it was handled
	 * outside the WebView, and at start-up that makes startWebView fail the flow with -1895825153
	 * instead of loading it.
	 */
	protected boolean onOutboundUri(WebView view, Uri Uri) {
		return true;
	}

	/**
	 * The default opens the URI with an ACTION_VIEW intent; if no app can handle it, the error is
	 * only logged and the sign-in goes on.
	 */
	protected void onUriForWebBrowser(WebView view, Uri Uri) {
		startWebBrowser(Uri);
	}

	/**
	 * Runs once, on a fresh launch only, with the request entries in a Bundle;
	 * overrideClientRequest decides which edits take effect.
	 */
	protected void onOverrideClientRequest(Bundle serviceRequest) {
		return;
	}

	/**
	 * Call after the content view holding WebViewId is set and before startWebView; a missing or
	 * non-WebView view throws IllegalArgumentException rather than reporting a result.
	 */
	protected void setupWebView(int WebViewId, SignInWebViewClient appWebViewClient, SignInWebChromeClient appWebChromeClient, Bundle savedInstanceState) {
		int reasonCode = initFromApplication(WebViewId, appWebViewClient, appWebChromeClient, savedInstanceState);

		if (reasonCode != 0) {
			throw new IllegalArgumentException("Setup failed.");
		}
	}

	protected void startWebView() {
		// Returns quietly when a result was already sent or when intent parsing or setup left
		// mRequestUri or mWebView null.
		if (!isOperationReady()) {
			return;
		}

		mWebViewCookieManager = new WebViewCookieManager(getApplicationContext());
		if (isSignInFlow()) {
			mAaContext.trackCurrentFlowStarted();
		}

		// After re-creation the saved WebView state is restored once and cleared, so the request
		// URI is not reloaded over the restored page.
		if (mPrevWebViewState != null) {
			mWebView.restoreState(mPrevWebViewState);
			mPrevWebViewState = null;
		} else {
			final String requestUriString = mRequestUri.toString();

			boolean cancelLoad = false;
			// With the default onOutboundUri a rejected request URI fails the flow; a subclass
			// returning false lets it load anyway.
			if (!mWebAppHandler.validateUrl(requestUriString)) {
				cancelLoad = onOutboundUri(mWebView, mRequestUri);
			}

			if (cancelLoad) {
				NpLog.debug("WebView", "Already handled outbound URI was not loading in WebView. uri=%s", requestUriString);
				onOAuthFailed(-1895825153);
			} else {
				mWebView.loadUrl(requestUriString);
			}
		}
	}

	@Override
	public void finish() {
		// Any exit before a result is sent reports -2146500607; afterwards this is a no-op. The
		// cookie manager exists only once startWebView has run.
		callbackErrorResultIfNeeded(-2146500607);

		if (mWebViewCookieManager != null) {
			mWebViewCookieManager.sync();
		}

		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= 23 && isMainScreenProtectionEnabled()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		// initActivityState resets mCallbackSent before the intent is read; any failure reports
		// its reason code and finishes at once.
		int reasonCode = initActivityState(savedInstanceState);

		if (reasonCode != 0) {
			onOAuthFailed(reasonCode);
			return;
		}

		reasonCode = initFromIntent(savedInstanceState);

		if (reasonCode != 0) {
			onOAuthFailed(reasonCode);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These saved strings let initFromIntent skip the Intent extras on re-creation, so
		// overrideClientRequest runs only on the first launch.
		if (mRequestUri != null) {
			outState.putString(KEY_REQUEST_URI, mRequestUri.toString());
		}

		if (mRedirectUri != null) {
			outState.putString(KEY_REDIRECT_URI, mRedirectUri.toString());
		}

		if (mWebView != null) {
			Bundle webViewState = new Bundle();
			mWebView.saveState(webViewState);
			outState.putBundle(KEY_WEBVIEW_STATE, webViewState);
		}

		if (mAaContext != null) {
			mAaContext.saveState(outState);
		}
	}

	@Override
	protected void onDestroy() {
		// isFinishing is false for a destroy caused by re-creation, so no result is sent then and
		// the flow resumes from saved state.
		if (isFinishing()) {
			callbackErrorResultIfNeeded(-2146500607);
		}

		super.onDestroy();
	}

	//
	// private interfaces.
	//
	private int initActivityState(Bundle savedInstanceState) {
		mCallbackSent = false;
		return 0;
	}

	/**
	 * Returns 0 on success or a reason code. Example: a fresh launch whose map lacks 3jt gives an
	 * empty request string and returns -1895825153; a missing nzD is allowed and leaves
	 * mRedirectUri null, which turns off sign-in flow tracking.
	 */
	private int initFromIntent(Bundle savedInstanceState) {
		String requestUriString;
		String redirectUriString;
		Bundle webViewState;
		SsoAaContext aaContext;

		if (savedInstanceState != null) {
			requestUriString = savedInstanceState.getString(KEY_REQUEST_URI);
			redirectUriString = savedInstanceState.getString(KEY_REDIRECT_URI);
			webViewState = savedInstanceState.getBundle(KEY_WEBVIEW_STATE);
			aaContext = SsoAaContext.restore(this, savedInstanceState);
		} else {
			Map<String, String> parameters;
			try {
				parameters = getExtrasFromIntent(getIntent());
				overrideClientRequest(parameters);
				requestUriString = parameters.get("3jt");
				redirectUriString = parameters.get("nzD");
				aaContext = SsoAaContext.create(this, parameters);

				if (aaContext == null) {
					NpLog.debug("WebView", "Failed to create AaContext.");
					return -1895825153;
				}
			} catch (NpamReasonCodeException exception) {
				return exception.getReasonCode();
			}

			//
			// reset for new sso request.
			//
			webViewState = null;
		}

		if (TextUtils.isEmpty(requestUriString)) {
			NpLog.debug("WebView", "requestUriString is null.");
			return -1895825153;
		}

		mRequestUri = Uri.parse(requestUriString);
		if (mRequestUri == null) {
			NpLog.debug("WebView", "Failed to parse. requestUriString=%s", requestUriString);
			return -1895825153;
		}

		if (TextUtils.isEmpty(redirectUriString)) {
			mRedirectUri = null;
		} else {
			final Uri uri = Uri.parse(redirectUriString);
			if (uri == null) {
				NpLog.debug("WebView", "Failed to parse. redirectUriString=%s", redirectUriString);
				return -1895825153;
			}
			mRedirectUri = uri;
		}

		mAaContext = aaContext;
		// Runs on every creation, including re-creation from saved state.
		if (isSignInFlow()) {
			mAaContext.enterSignInFlow();
		}
		mPrevWebViewState = webViewState;

		// The handler is built from the final URIs, so an invalid start URL is rejected here,
		// before setupWebView runs.
		mWebAppHandler = new VersaWebAppHandler(mRequestUri, mRedirectUri);
		if (!mWebAppHandler.validateUrl(requestUriString)) {
			NpLog.debug("WebView", "Initial URL is invalid. requestUriString=%s", requestUriString);
			return -1895825153;
		}
		return 0;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private int initFromApplication(int WebViewId, SignInWebViewClient appWebViewClient, SignInWebChromeClient appWebChromeClient, Bundle savedInstanceState) {
		View view = findViewById(WebViewId);
		if (!(view instanceof WebView)) {
			NpLog.debug("WebView", "WebView is not found.");
			return -1895825153;
		}

		mWebView = (WebView) view;

		// Null clients fall back to the base classes; because shouldOverrideUrlLoading is final,
		// the handler check runs for any client passed in.
		if (appWebViewClient == null) {
			appWebViewClient = new SignInWebViewClient();
		}
		appWebViewClient.setActivity(this);
		mWebView.setWebViewClient(appWebViewClient);

		if (appWebChromeClient == null) {
			appWebChromeClient = new SignInWebChromeClient();
		}
		mWebView.setWebChromeClient(appWebChromeClient);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setAllowFileAccess(false);  // Don't allow to have local file access.
		webSettings.setAllowContentAccess(false); // Don't allow to have access to content providers.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		return 0;
	}

	private boolean isOperationReady() {
		//
		// check mandatory status.
		//
		if (mCallbackSent) {
			NpLog.debug("WebView", "mCallbackSent is true.");
			return false;
		}

		if (mRequestUri == null) {
			NpLog.debug("WebView", "mRequestUri is null.");
			return false;
		}

		if (mWebView == null) {
			NpLog.debug("WebView", "mWebView is null.");
			return false;
		}

		return true;
	}

	/**
	 * A redirect URI marks a sign-in flow; only then are analytics flow events tracked.
	 */
	private boolean isSignInFlow() {
		return (mRedirectUri != null);
	}

	private void onOAuthFailed(int reasonCode) {
		callbackErrorResultIfNeeded(reasonCode);
		finish();
	}

	/**
	 * Any exception while parsing or verifying the redirect becomes an error result from
	 * fromException; the finally block sends whatever result exists, with null mapped to
	 * -1895825153 by callbackResponseIfNeeded, before finishing.
	 */
	private void onOAuthRedirected(String redirectUriString) {
		SsoServiceResult serviceResult = null;
		try {
			Uri redirectUri = Uri.parse(redirectUriString);
			final OAuthResponseParser parser = OAuthResponseParserUtils.newParser(redirectUri);

			OAuthResponseParserUtils.verifyFromAccountWebApp(parser, HttpURLConnection.HTTP_MOVED_TEMP);

			String idToken = parser.optIdToken(null);

			serviceResult = SsoServiceResultFactory.fromCode(
					parser.getCode(),
					idToken,
					redirectUriString);
		} catch (Exception e) {
			serviceResult = SsoServiceResultFactory.fromException(this, e);
		} finally {
			callbackResponseIfNeeded(serviceResult);
		}

		finish();
	}

	private void callbackErrorResultIfNeeded(int reasonCode) {
		if (!mCallbackSent) {
			mCallbackSent = true;
			SsoServiceResult serviceResult = SsoServiceResultFactory.fromReasonCode(this, reasonCode);
			notifyServiceResponse(serviceResult);
		}
	}

	private void callbackResponseIfNeeded(SsoServiceResult serviceResult) {
		if (!mCallbackSent) {
			mCallbackSent = true;
			if (serviceResult == null) {
				serviceResult = SsoServiceResultFactory.fromReasonCode(
						this,
						-1895825153);
			}

			notifyServiceResponse(serviceResult);
		}
	}

	/**
	 * Nothing is delivered when the Intent lacks a TnA response, although mCallbackSent is already
	 * set. Codes matched by shouldReplaceToUserCanceled are rewritten to -2146500607 before
	 * analytics and the caller see them.
	 */
	private void notifyServiceResponse(SsoServiceResult serviceResult) {
		final Intent intent = getIntent();
		if (intent.hasExtra("TnA")) {
			SsoServiceResponse response = intent.getParcelableExtra("TnA");
			if (response != null) {
				if (CommonReasonCode.shouldReplaceToUserCanceled(serviceResult.getReasonCode().intValue())) {
					serviceResult = SsoServiceResultFactory.fromReasonCode(this, -2146500607);
				}
				Bundle results = serviceResult.toBundle();
				if (isSignInFlow()) {
					mAaContext.trackCurrentFlowFinished(results);
					mAaContext.leaveCurrentFlow(results);
				}
				response.onResult(null, results);
			}
		}
	}

	private void startWebBrowser(Uri browserUri) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(browserUri);
			startActivity(intent);
		} catch (ActivityNotFoundException exception) {
			NpLog.debug("WebView", "%s: %s", exception.getClass().getSimpleName(), exception.getMessage());
		}
	}

	/**
	 * Fails with -1895825153 on a null Intent, missing extras, a missing jZj byte array,
	 * unreadable bytes or a non-HashMap object; the reason code is thrown so initFromIntent can
	 * return it.
	 */
	private static Map<String, String> getExtrasFromIntent(Intent intent) throws NpamReasonCodeException {
		if (intent == null) {
			NpLog.debug("WebView", "Intent is null.");
			throw new NpamReasonCodeException(-1895825153);
		}

		Bundle extras = intent.getExtras();
		if (extras == null) {
			NpLog.debug("WebView", "Extras bundle is null.");
			throw new NpamReasonCodeException(-1895825153);
		}

		byte[] serializedBytes = extras.getByteArray("jZj");
		if (serializedBytes == null) {
			NpLog.debug("WebView", "Serialized extra is null.");
			throw new NpamReasonCodeException(-1895825153);
		}

		try {
			Object object = deserializeStringMap(serializedBytes);
			if (!(object instanceof HashMap)) {
				NpLog.debug("WebView", "Unexpected deserialized data.");
				throw new NpamReasonCodeException(-1895825153);
			}

			return (HashMap) object;
		} catch (IOException e) {
			NpLog.debug("WebView", "Failed to deserialize extra.");
			throw new NpamReasonCodeException(-1895825153, e);
		} catch (ClassNotFoundException e) {
			NpLog.debug("WebView", "Failed to deserialize extra.");
			throw new NpamReasonCodeException(-1895825153, e);
		}
	}

	/**
	 * resolveClass stops reading with InvalidClassException as soon as the stream names any class
	 * other than HashMap or String, and every proxy class is refused; that exception is an
	 * IOException, which the caller turns into a reason code. The stream is closed even when
	 * reading fails.
	 */
	private static Object deserializeStringMap(byte[] bytes) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in serialized extra.");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in serialized extra.");
			}
		};
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	// Lets a subclass adjust the client request; only the request URI is taken back.
	private void overrideClientRequest(Map<String, String> parameters) {
		// A missing key is stored as null. Example: a hook that removes 3jt writes null back, and
		// initFromIntent then fails with -1895825153.
		Bundle serviceRequest = new Bundle();

		serviceRequest.putString("3jt", parameters.get("3jt"));
		serviceRequest.putString("nzD", parameters.get("nzD"));
		serviceRequest.putString("1tq", parameters.get("1tq"));

		onOverrideClientRequest(serviceRequest);

		parameters.put("3jt", serviceRequest.getString("3jt"));
	}

	/**
	 * WebViewClient that validates the urls loaded in the sign-in WebView.
	 */
	public static class SignInWebViewClient extends WebViewClient {
		//
		// member
		//
		private SsoWebViewActivity mActivity = null;

		//
		// constructor
		//
		public SignInWebViewClient() {
			super();
		}

		/**
		 * Set the web client related activity.
		 *
		 * @param activity Associated {@link SsoWebViewActivity} instance.
		 */
		private void setActivity(SsoWebViewActivity activity) {
			mActivity = activity;
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String uriString) {
			NpLog.trace("WebView", "url=%s", uriString);

			//
			// Ask SignIn library before asking application.
			//
			if (mActivity != null) {
				if (!TextUtils.isEmpty(uriString) && mActivity.mWebAppHandler.dispatchShouldOverrideUrlLoading(view, uriString)) {
					return true;
				}
			}

			return onAppShouldOverrideUrlLoading(view, uriString);
		}

		/**
		 * Override point for apps, reached only when the handler did not consume the URL; the
		 * default defers to WebViewClient.
		 */
		protected boolean onAppShouldOverrideUrlLoading(WebView view, String uriString) {
			return super.shouldOverrideUrlLoading(view, uriString);
		}
	}

	/**
	 * WebChromeClient used by the sign-in WebView.
	 */
	public static class SignInWebChromeClient extends WebChromeClient {
	}

	/**
	 * Bridges base-class callbacks to the activity: a redirect ends with a parsed result, an error
	 * ends with its reason code, and outbound and external-browser URIs go to the overridable
	 * hooks.
	 */
	private class VersaWebAppHandler extends AbstractVersaWebAppHandler {

		public VersaWebAppHandler(Uri initialLoadUri, Uri redirectUri) {
			super(initialLoadUri, redirectUri);
		}

		@Override
		protected boolean onOutboundUri(WebView view, Uri Uri) {
			return SsoWebViewActivity.this.onOutboundUri(view, Uri);
		}

		@Override
		protected void onRedirect(WebView view, Uri redirectUri) {
			SsoWebViewActivity.this.onOAuthRedirected(redirectUri.toString());
		}

		@Override
		protected void onExternalBrowserUri(WebView view, Uri externalUri) {
			SsoWebViewActivity.this.onUriForWebBrowser(view, externalUri);
		}

		@Override
		protected void onError(WebView view, Uri errorUri, int reasonCode) {
			SsoWebViewActivity.this.onOAuthFailed(reasonCode);
		}
	}
}
