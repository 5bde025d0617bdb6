/*
 * Shows up to three web pages in one screen, each in its own unit (a frame holding a WebView and
 * an error layout), with only the unit picked by the intent's "id" extra on show. onCreate and
 * onNewIntent parse the intent, set currentUnitIndex and load or reload that unit. Every
 * getCurrent* accessor reads currentUnitIndex. showLoading, rotateLoadingSpinner and fadeInWebView
 * drive the spinner and fade through delayed handler messages, and sendNativeCommand posts
 * JavaScript calls to the page as message 101. showMainView hands control to SelectActivity; it is
 * deferred through pendingUrl until onResume when the activity is paused.
 */
package com.alvilia.psxandroid.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.companionutil.ConnectManager;
import com.ralverio.companionutil.CompanionUtilErrorDialog;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.TokenUpdateCallback;
import com.alvilia.psxandroid.auth.TokenUpdateTask;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.LocaleSettings;
import com.alvilia.psxandroid.util.Logger;

import java.util.List;
import java.util.Map;

/**
 * Implements TokenUpdateCallback so that startTokenUpdate can pass this activity to
 * TokenUpdateTask and receive onTokenUpdateResult.
 */
public class SubWebviewActivity extends BaseActivity implements
/* package */TokenUpdateCallback {
	/** The screen's name (SubWebviewActivity1..3 for the screens of units 1..3). */
	protected String getName() {
		return SubWebviewActivity.class.getSimpleName();
	}

	static final String TAG = SubWebviewActivity.class.getSimpleName();

	private ConnectManager connectManager;

	private final int unitCount = 3;
	/**
	 * Indices 0..2 match the layout ids common_webview_unit0..2 and the intent id values 1..3.
	 */
	WebViewUnit[] webViewUnits = new WebViewUnit[unitCount];
	/**
	 * Only onCreate and onNewIntent change this, and only after checking the parsed index is below
	 * unitCount, so the getCurrent* accessors stay in range.
	 */
	int currentUnitIndex = 0;

	/**
	 * Alpha of the current web view during fade-in; showLoading resets it to 0 and fadeInWebView
	 * raises it.
	 */
	private float loadingAlpha = 0.f;
	/**
	 * True between onResume and onPause; showMainView defers its work while this is false.
	 */
	private boolean resumed = false;
	/**
	 * Url of a showMainView call made while paused; onResume replays it and onNewIntent discards
	 * it.
	 */
	private String pendingUrl = null;
	/**
	 * Accumulated spinner angle in degrees, raised by 12 on each rotateLoadingSpinner frame.
	 */
	private float loadingRotation = 0.f;

	long nativeHeapSize = 0;

	JsResult pendingJsResult = null;
	private CompanionUtilErrorDialog messageDialog;
	MessageHandler handler = new MessageHandler(this);

	/* package */boolean fadeOutPending = false;
	/* package */RelativeLayout webFrameLayout;
	/* package */int fadeDuration = 1000;
	/* package */int defaultDuration = 1000;

	/**
	 * Kept so destroyAll can cancel a token update still in progress.
	 */
	private TokenUpdateTask tokenUpdater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info(TAG, "onCreate");
		AppUtils.updateWindowState(this);

		// Must come before setContentView; Android rejects window feature requests once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.initActivity();

		setContentView(R.layout.layout_activity_subwebview);

		connectManager = new ConnectManager();

		// Bound with the handler here and unbound in destroyAll.
		connectManager.bind(this, handler);

		for (int i = 0; i < unitCount; i++) {
			// Unit frame ids are looked up by name built from the index; each frame holds children
			// with the same ids, so they are found through that frame to get the unit's own
			// copies.
			int unitId = getResources().getIdentifier(
					"common_webview_unit" + i, "id", getPackageName());
			webViewUnits[i] = new WebViewUnit(this);
			webViewUnits[i].frameLayout = (RelativeLayout) findViewById(unitId);
			webViewUnits[i].webView = (WebView) webViewUnits[i].frameLayout
					.findViewById(R.id.common_webview_webview);
			webViewUnits[i].errorLayout = (LinearLayout) webViewUnits[i].frameLayout
					.findViewById(R.id.common_webview_connect_error_layout);
			webViewUnits[i].currentUrl = "";
			webViewUnits[i].hasError = false;
		}

		final SubWebInfo subWebInfo = parseIntent(getIntent());

		Logger.info(TAG, "subWebInfo isLaunch: " + subWebInfo.isLaunch);
		Logger.info(TAG, "subWebInfo num: " + subWebInfo.unitIndex);
		Logger.info(TAG, "subWebInfo url: " + subWebInfo.url);

		// An id above 3 gives an index of 3 or more, for example id 4 gives index 3, and the
		// activity finishes without registering a screen.
		if (subWebInfo.unitIndex >= unitCount) {
			finish();
		} else {
			// Clients and settings are applied first, then each WebView's state is restored from
			// the "webViewUnit<i>" bundle written by onSaveInstanceState.
			if (savedInstanceState != null) {
				// restore from saved state
				for (WebViewUnit unit : webViewUnits) {
					configureWebView(unit.webView);
				}

				for (int i = 0; i < unitCount; i++) {
					if (webViewUnits[i].webView != null) {
						Bundle unitState = savedInstanceState.getBundle("webViewUnit" + i);
						if (unitState != null) {
							webViewUnits[i].webView.restoreState(unitState);
						}
					}
				}

				for (int i = 0; i < unitCount; i++) {
					if (i == subWebInfo.unitIndex) {
						currentUnitIndex = subWebInfo.unitIndex;
						// INVISIBLE keeps the selected frame in the layout but hidden until
						// showLoading(false) makes it VISIBLE; the other units are GONE.
						webViewUnits[i].frameLayout.setVisibility(View.INVISIBLE);
					} else {
						webViewUnits[i].frameLayout.setVisibility(View.GONE);
					}

					// WebView.getUrl can return null, so currentUrl may be null after a restore;
					// onNewIntent checks for null before reloading it.
					webViewUnits[currentUnitIndex].currentUrl = getCurrentWebView()
							.getUrl();

					showLoading(true);
				}

			} else {
				for (WebViewUnit unit : webViewUnits) {
					configureWebView(unit.webView);
				}

				for (int i = 0; i < unitCount; i++) {
					if (i == subWebInfo.unitIndex) {
						webViewUnits[i].frameLayout.setVisibility(View.INVISIBLE);
					} else {
						webViewUnits[i].frameLayout.setVisibility(View.GONE);
					}
				}

				currentUnitIndex = subWebInfo.unitIndex;

				// A launch loads the intent's url behind the spinner; otherwise nothing is loaded,
				// the spinner is hidden and the web view is made fully opaque.
				if (subWebInfo.isLaunch) {
					showLoading(true);

					webViewUnits[currentUnitIndex].currentUrl = subWebInfo.url;
					getCurrentWebView().loadUrl(subWebInfo.url);
				} else {
					showLoading(false);
					getCurrentWebView().setAlpha(1.f);
				}
			}

			// The suffix is 1-based, so unit index 1 registers "SubWebviewActivity2"; destroyAll
			// unregisters all three names.
			AppState.registerScreen("SubWebviewActivity"
					+ (currentUnitIndex + 1));
		}
	}

	@Override
	protected void onDestroy() {
		setVisible(false);
		super.onDestroy();

		// Remove handler messages
		handler.removeMessages(1);
		// Every message code used here is dropped before destroyAll, so no delayed step touches
		// released views: 101 is the JavaScript command, 102 the spinner frame, 104 the
		// showMainView guard, 106 the fade-in step.
		handler.removeMessages(2);
		handler.removeMessages(3);
		handler.removeMessages(101);
		handler.removeMessages(102);
		handler.removeMessages(103);
		handler.removeMessages(104);
		handler.removeMessages(105);
		handler.removeMessages(106);
		handler.removeMessages(107);
		handler.removeMessages(108);

		destroyAll();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on ACTION_DOWN, so the default handling never sees that down event;
		// every other key and action goes to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				handleBackPressed(true);
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void configureWebView(WebView view) {
		prepareWebView(view);

		attachWebViewHelper(view);

		applyLayerType(view, WebViewLayerType.software);

		view.setWebViewClient(new SubWebViewClient(this));
		view.setWebChromeClient(new SubWebChromeClient(this));
		view.getSettings().setUseWideViewPort(true);
		view.getSettings().setLoadWithOverviewMode(true);
		view.getSettings().setSupportZoom(true);
		view.getSettings().setBuiltInZoomControls(true);
		AppUtils.applyAppCacheSettings(view);

		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setDomStorageEnabled(true);

		final String localStoragePath = getDir("localStorage", MODE_PRIVATE)
				.getPath();

		view.getSettings().setDatabasePath(localStoragePath);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
		}
	}

	/**
	 * Each WebView is detached from its parent, stopped, cleared of its clients and destroyed, and
	 * then the fields are nulled. Units whose webView is already null are skipped, so a second
	 * call does nothing.
	 */
	void releaseWebViews() {
		for (int i = 0; i < unitCount; i++) {
			if (webViewUnits[i].webView != null) {
				if (webViewUnits[i].frameLayout != null) {
					RelativeLayout webviewLayout = (RelativeLayout) webViewUnits[i].frameLayout
							.findViewById(R.id.common_webview_layout);
					if (webviewLayout != null) {
						webviewLayout.removeView(webViewUnits[i].webView);
					}
				}

				// stopLoading is called only when the view has a url at all.
				if (webViewUnits[i].webView.getUrl() != null) {
					webViewUnits[i].webView.stopLoading();
				}

				webViewUnits[i].webView.setWebChromeClient(null);
				webViewUnits[i].webView.setWebViewClient(null);
				webViewUnits[i].webView.removeAllViews();
				webViewUnits[i].webView.destroy();
				webViewUnits[i].webView = null;
				webViewUnits[i].frameLayout = null;
			}
		}
	}

	/**
	 * Maps the enum to the View layer constants, leaving the view as is when isLayerTypeLocked
	 * returns true.
	 */
	private void applyLayerType(WebView view, WebViewLayerType type) {
		if (this.isLayerTypeLocked()) {
			return;
		}

		switch (type) {
		case software:
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			break;
		case hardware:
			view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			break;
		case none:
			view.setLayerType(View.LAYER_TYPE_NONE, null);
			break;
		}
	}

	private boolean isLayerTypeLocked() {
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance first drops any deferred showMainView and open dialog; an out-of-range
		// index is ignored here rather than finishing.
		pendingUrl = null;
		overridePendingTransition(R.anim.slide_in_sub, R.anim.slide_out_back_to_sub);
		dismissDialog();
		Logger.info(TAG, "onNewIntent called: " + intent);

		SubWebInfo subWebInfo = parseIntent(intent);
		Logger.info(TAG, "subWebInfo isLaunch: " + subWebInfo.isLaunch);
		Logger.info(TAG, "subWebInfo num: " + subWebInfo.unitIndex);
		Logger.info(TAG, "subWebInfo url: " + subWebInfo.url);

		if (subWebInfo.unitIndex < unitCount) {

			for (int i = 0; i < unitCount; i++) {
				if (i == subWebInfo.unitIndex) {
					TextView titleTextView = (TextView) findViewById(R.id.subwebview_title_text);

					// A launch clears the unit's title and error flag before the title is shown.
					// The other units go INVISIBLE, and every unit, not only the selected one,
					// gets the locale helper again.
					if (subWebInfo.isLaunch) {
						webViewUnits[i].title = "";
						webViewUnits[i].hasError = false;
					}

					titleTextView.setText(webViewUnits[i].title);
				} else {
					webViewUnits[i].frameLayout.setVisibility(View.INVISIBLE);
				}

				attachWebViewHelper(webViewUnits[i].webView);
			}

			currentUnitIndex = subWebInfo.unitIndex;

			if (subWebInfo.isLaunch) {
				// The url is only recorded in currentUrl while the view loads about:blank after
				// its history is cleared; canGoBackInWebView treats that blank first entry as the
				// start of history.
				webViewUnits[currentUnitIndex].currentUrl = subWebInfo.url;

				// hide the error layout if it is already displayed
				getCurrentErrorLayout().setVisibility(View.INVISIBLE);
				showLoading(true);
				getCurrentWebView().clearHistory();
				getCurrentWebView().loadUrl("about:blank");
			} else if (getCurrentUrl() != null && !getCurrentUrl().isEmpty()
					&& getCurrentErrorLayout().getVisibility() != View.VISIBLE) { // if
																					// errorlayout
																					// visible
																					// cancel
																					// reloading

				getCurrentErrorLayout().setVisibility(View.INVISIBLE);
				// Revisiting without a launch reloads the stored url unless the error layout is
				// showing; in that case the else branch only hides the spinner and the error
				// stays.
				showLoading(true);
				getCurrentWebView().loadUrl(getCurrentUrl());
			} else {
				showLoading(false);
			}

			AppState.registerScreen(
					"SubWebviewActivity" + (currentUnitIndex + 1));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.info(TAG, "onConfigurationChanged");
		// Has an effect only when fadeOutPending is set.
		fadeOutWebFrame();
	}

	@Override
	protected void onPause() {
		super.onPause();

		resumed = false;

		// Stops the spinner loop while paused; onResume restarts it if the spinner is still
		// visible.
		handler.removeMessages(102);

		final WebView webView = getCurrentWebView();
		if (webView != null) {
			webView.onPause();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (AppState.isAppReady()) {
			this.finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		resumed = true;

		// Everything here, including the deferred showMainView and WebView.onResume, runs only
		// when signed in.
		if (AppUtils.isSignedIn(this)) {
			if (pendingUrl != null) {
				showMainView(pendingUrl);
			}

			if (isLoadingVisible()) {
				handler.sendMessageDelayed(handler.obtainMessage(102), 40L);
			}

			// Drops the showMainView guard, so a call made after returning is not blocked by a
			// guard posted before leaving.
			handler.removeMessages(104);

			final WebView webView = getCurrentWebView();
			if (webView != null) {
				webView.onResume();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match the restore loop in onCreate; released units are skipped.
		for (int i = 0; i < unitCount; i++) {
			if (webViewUnits[i].webView != null) {
				Bundle unitState = new Bundle();
				webViewUnits[i].webView.saveState(unitState);
				outState.putBundle("webViewUnit" + i, unitState);
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Asks each unit's WebView to free memory, then records the current native heap size.
		for (WebViewUnit unit : webViewUnits) {
			if (unit != null && unit.webView != null) {
				Logger.warn(TAG, "onLowMemory: freeMemory");
				unit.webView.freeMemory();
			}
		}
		nativeHeapSize = Debug.getNativeHeapSize();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		WebView webView = getCurrentWebView();
		final String currentUrl = getCurrentUrl();

		switch (requestCode) {
		case 1101:

		case 1102:
			if (webView != null && currentUrl != null && !currentUrl.isEmpty()) {

			}
			break;
		}
	}

	/**
	 * id 2 gives unitIndex 1; a missing id, 0 or a negative id gives 0; without extras,
	 * SubWebInfo's own defaults stand.
	 */
	private SubWebInfo parseIntent(Intent intent) {
		final SubWebInfo subWebInfo = new SubWebInfo(this);

		if (intent != null) {
			Bundle extras = intent.getExtras();

			if (extras != null) {
				subWebInfo.unitIndex = (extras.getInt("id") > 0) ? extras
						.getInt("id") - 1 : 0;
				subWebInfo.url = extras.getString("url");
				subWebInfo.isLaunch = extras.getBoolean("isLaunch", false);
			}
		}

		return subWebInfo;
	}

	/**
	 * Returns false only when no activity handles the browsable VIEW intent; Uri.parse does not
	 * check the string.
	 */
	boolean launchBrowsableLink(String urlStr) {

		boolean result = true;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.info(TAG, "launchLink: No Activity");
			result = false;
		}

		return result;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK opens the viewer in its own task; false means no activity handled the
	 * url.
	 */
	boolean launchViewUrl(String urlStr) {
		boolean result = true;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (ActivityNotFoundException e1) {
			Logger.info(TAG, "launchYoutube: No Activity");
			result = false;
		}

		return result;
	}

	/**
	 * The video id comes from the "v" query parameter, then "video_id", then a path of exactly
	 * "embed/<id>". "/watch?v=abc" and "/embed/abc" both give "abc", while "/embed/abc/x" has
	 * three segments and yields false.
	 */
	boolean launchYoutubePlayer(String urlStr) {
		boolean result = true;

		try {
			String videoId = null;

			videoId = Uri.parse(urlStr).getQueryParameter("v");

			if (videoId == null) {
				videoId = Uri.parse(urlStr).getQueryParameter("video_id");
			}

			if (videoId == null) {
				List<String> segments = Uri.parse(urlStr).getPathSegments();

				if ((segments.size() == 2) && (segments.get(0).equals("embed"))) {
					videoId = segments.get(1);
				}
			}

			if (videoId == null || videoId.isEmpty()) {
				result = false;
			} else {
				Intent intent = new Intent(this, YoutubePlayerActivity.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				Bundle youtubeBundle = new Bundle();
				youtubeBundle.putString("videoId", videoId);
				// The player receives the cached account id under "key".
				youtubeBundle.putString("key",
						connectManager.getCachedAccountId());
				youtubeBundle.putBoolean("supportLaunchBrowser", true);

				intent.putExtras(youtubeBundle);

				// 1101 is the request code that onActivityResult later receives.
				startActivityForResult(intent, 1101);
			}

		} catch (ActivityNotFoundException e1) {
			Logger.info(TAG, "launchYoutubeLink: No Activity");
			result = false;
		}

		return result;
	}

	/**
	 * A history of [about:blank, page] with current index 1 yields false, so Back leaves the
	 * screen instead of returning to the blank page; a null view or one that cannot go back also
	 * yields false.
	 */
	private boolean canGoBackInWebView(WebView webView) {
		boolean result = true;

		if (webView != null && webView.canGoBack()) {

			WebBackForwardList backForwardList = webView
					.copyBackForwardList();

			// the only previous entry may be about:blank
			if (backForwardList.getCurrentIndex() == 1) {
				final String urlString = backForwardList.getItemAtIndex(0)
						.getUrl();

				Logger.debug(TAG, "canGoBack:" + urlString);

				if (urlString.startsWith("about:blank")) {
					result = false;
				}

			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * With the spinner showing, Back always leaves the screen. A hardware Back on an error-free
	 * unit steps back in history or leaves. The on-screen button, or any Back while the unit is in
	 * error, asks the page to go back through nativeCommand, and only when the back button exists
	 * in the layout.
	 */
	private void handleBackPressed(boolean isHardwareButton) {

		if (isLoadingVisible()) {
			showMainView("scecompcall://showMainView");
			return;
		}

		final WebView webView = getCurrentWebView();
		if (isHardwareButton && !webViewUnits[currentUnitIndex].hasError) {
			if (canGoBackInWebView(webView)) {
				webView.goBack();
			} else {
				showMainView("scecompcall://showMainView");
			}
		} else {
			final ImageButton buttonGoBack = (ImageButton) findViewById(R.id.subwebview_back_button);
			if (buttonGoBack != null) {
				sendNativeCommand("goBack", "");
			}
		}
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the added backslashes are not doubled
	 * again; it's becomes it\'s and a\b becomes a\\b.
	 */
	private String escapeJs(String str) {
		return str.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Replaces any open dialog; when not finishing, it hides the spinner and the web view before
	 * showing the message with OK and cancel listeners.
	 */
	void showMessageDialog(int messageId) {
		dismissDialog();

		if (!isFinishing()) {
			showLoading(false);
			getCurrentWebView().setAlpha(0.f);
			messageDialog = new CompanionUtilErrorDialog(
					SubWebviewActivity.this);
			messageDialog.setMessage(getResources().getString(messageId));
			messageDialog.setButton(
					getResources().getString(
							R.string.com_ralverio_companionutil_msg_ok),
					new OkClickListener(this));
			messageDialog.setOnCancelListener(new CancelClickListener(this));
			messageDialog.show();
		}
	}

	/**
	 * Prepare WebView before attaching the helper. Currently does nothing.
	 * 
	 * @param view
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void prepareWebView(WebView view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		}
	}

	/* package */WebView getCurrentWebView() {
		return webViewUnits[currentUnitIndex].webView;
	}

	private LinearLayout getCurrentErrorLayout() {
		return webViewUnits[currentUnitIndex].errorLayout;
	}

	/* package */String getCurrentUrl() {
		return webViewUnits[currentUnitIndex].currentUrl;
	}

	/**
	 * Cancels a pending message 108, then runs fade_out on the web frame; setFillAfter keeps the
	 * frame faded once the animation ends, and FadeOutListener receives its events.
	 */
	private void fadeOutWebFrame() {
		if (fadeOutPending) {
			handler.removeMessages(108);
			Animation a = AnimationUtils.loadAnimation(getBaseContext(),
					R.anim.fade_out);

			a.setAnimationListener(new FadeOutListener(this));
			a.setFillAfter(true);
			a.setDuration(fadeDuration);
			webFrameLayout = (RelativeLayout) findViewById(R.id.subwebview_web_frame_layout);
			webFrameLayout.startAnimation(a);
		}
	}

	private RelativeLayout getCurrentFrameLayout() {
		return webViewUnits[currentUnitIndex].frameLayout;
	}

	/* package */void showErrorLayout() {
		// Makes the error layout visible, stops the spinner and hides the page.
		getCurrentErrorLayout().setVisibility(View.VISIBLE);
		showLoading(false);
		getCurrentWebView().setAlpha(0.f);
	}

	/* package */void showLoading(boolean showLoading) {
		ImageView loadingImage = (ImageView) findViewById(R.id.subwebview_loading_image_view);

		loadingAlpha = 0.f;

		handler.removeMessages(106);

		if (showLoading) {
			getCurrentFrameLayout().setAlpha(0.05f);
			getCurrentWebView().setAlpha(0.01f);
			loadingImage.setVisibility(View.VISIBLE);

			// Start loading
			handler.sendMessageDelayed(handler.obtainMessage(102), 40L);
		} else {
			getCurrentWebView().setAlpha(0.01f);
			getCurrentFrameLayout().setVisibility(View.VISIBLE);
			getCurrentFrameLayout().setAlpha(1.f);
			loadingImage.setVisibility(View.INVISIBLE);

			handler.removeMessages(102);
			handler.removeMessages(105);
		}
	}

	/* package */void dismissDialog() {
		if (messageDialog != null) {
			messageDialog.dismiss();
			messageDialog = null;
		}
	}

	/* package */void rotateLoadingSpinner() {
		ImageView loadingImage = (ImageView) findViewById(R.id.subwebview_loading_image_view);

		// The bitmap is decoded again on every frame, rotated about its centre and then scaled to
		// the view's size. At 12 degrees per 40 ms frame a full turn takes 30 frames, about 1.2 s.
		// The method reposts 102 itself, so only removing 102 (showLoading(false), onPause) stops
		// it.
		final Bitmap loadingImageBitmap = BitmapFactory.decodeResource(
				this.getResources(),
				R.drawable.companionutil_drawable_phone_loading);
		int w = loadingImageBitmap.getWidth();
		int h = loadingImageBitmap.getHeight();

		final float destW = loadingImage.getWidth();
		final float destH = loadingImage.getHeight();

		Matrix mtx = new Matrix();
		mtx.postRotate(loadingRotation, w / 2, h / 2);
		mtx.postScale(destW / w, destH / h);

		loadingRotation += 12.0f;

		loadingImage.setScaleType(ImageView.ScaleType.MATRIX);
		loadingImage.setImageMatrix(mtx);

		handler.sendMessageDelayed(handler.obtainMessage(102), 40L);
	}

	/* package */boolean isLoadingVisible() {
		ImageView loadingImage = (ImageView) findViewById(R.id.subwebview_loading_image_view);
		// False when the spinner view is missing from the layout.
		return ((loadingImage != null) && (loadingImage.getVisibility() == View.VISIBLE));
	}

	/* package */void fadeInWebView() {
		handler.removeMessages(106);
		// Adds 0.1 every 20 ms, so from 0 it reaches 1 in about 10 steps, roughly 200 ms; the
		// clamp keeps float rounding from going past 1 and ends the loop.
		loadingAlpha += 0.1f;

		if (loadingAlpha >= 1.f) {
			loadingAlpha = 1.f;
		}

		getCurrentWebView().setAlpha(loadingAlpha);

		if (loadingAlpha < 1.f) {
			handler.sendMessageDelayed(handler.obtainMessage(106), 20L);
		}
	}

	/**
	 * Single-argument form; a null args sends a call with no arguments.
	 */
	synchronized void sendNativeCommand(String functionName, String args) {
		sendNativeCommandWithArgs(functionName, args, null);
	}

	/* package */synchronized void sendNativeCommandWithArgs(
			String functionName, String args1, String args2) {
		// ("setSignout", "true") becomes "javascript:if (nativeCommand) {
		// nativeCommand.setSignout('true')}". The url goes out as message 101 instead of being
		// loaded directly, and the method is synchronized so callers on different threads do not
		// interleave.
		Message msgExecuteJavascript = handler.obtainMessage();
		msgExecuteJavascript.what = 101;

		String commandStr = null;

		if (args1 != null && args2 != null) {
			commandStr = "javascript:if (nativeCommand) { nativeCommand."
					+ functionName + "('" + escapeJs(args1) + "','"
					+ escapeJs(args2) + "')}";
		} else if (args1 != null && args2 == null) {
			commandStr = "javascript:if (nativeCommand) { nativeCommand."
					+ functionName + "('" + escapeJs(args1) + "')}";
		} else {
			commandStr = "javascript:if (nativeCommand) { nativeCommand."
					+ functionName + "()}";
		}

		msgExecuteJavascript.obj = commandStr;
		handler.sendMessage(msgExecuteJavascript);
	}

	/**
	 * While paused the url is stored for onResume. While guard message 104 is pending, for 1000 ms
	 * after a previous call or until onResume removes it, the call is dropped. Otherwise
	 * SelectActivity is brought to the front with "url" and "from" extras and the current page is
	 * blanked.
	 */
	void showMainView(final String url) {
		// guard
		if (!resumed) {
			// defer sending command
			pendingUrl = url;
			Logger.warn(TAG, "pening showMainView");
		} else if (handler.hasMessages(104)) {
			Logger.debug(TAG, "showMainView: Multiple guard");
		} else {
			pendingUrl = null;

			Intent intent = new Intent(this,
					com.alvilia.psxandroid.activity.SelectActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("from", SubWebviewActivity.class.getSimpleName());
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

			Message messagePostRelease = handler.obtainMessage(104);
			handler.sendMessageDelayed(messagePostRelease, 1000);

			WebView webView = this.getCurrentWebView();
			if (webView != null) {
				webView.loadUrl("about:blank");
			}
		}
	}

	final void notifySignoutState() {
		// The preference defaults to false when absent, so the page is told "false" unless a
		// sign-out was recorded.
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean getFlag = sharedPref.getBoolean("KEY_GET_DO_SIGNOUT", false);

		if (getFlag) {
			sendNativeCommand("setSignout", "true");
		} else {
			sendNativeCommand("setSignout", "false");
		}
	}

	/* package */final void clearSignoutPreference() {
		// Writes only when the flag is set; commit writes synchronously.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean getFlag = sharedPref.getBoolean("KEY_GET_DO_SIGNOUT", false);

		if (getFlag) {
			sharedPref.edit().putBoolean("KEY_GET_DO_SIGNOUT", false).commit();
		}
	}

	/* package */final void startTokenUpdate() {
		// Type 1 here is the case that onTokenUpdateResult handles; this activity is both the
		// context and the callback.
		Bundle b = new Bundle();
		b.putBoolean("signout", false);
		b.putBoolean("launchBrowser", false);
		b.putBoolean("forceAuth", false);
		b.putBoolean("isSignin", connectManager.isSignedIn());
		b.putString("npName",
				connectManager.getSignedInUser());

		tokenUpdater = TokenUpdateTask.start(this, this, 1, b);
	}

	/**
	 * Web views are released before the dialog is dismissed and screens unregistered; any running
	 * token update is cancelled before the connect manager is unbound.
	 */
	private final void destroyAll() {
		releaseWebViews();
		dismissDialog();

		for (int i = 0; i < unitCount; i++) {
			AppState.unregisterScreen(
					"SubWebviewActivity" + (i + 1));
		}

		if (tokenUpdater != null) {
			tokenUpdater.cancel();
			tokenUpdater = null;
		}

		connectManager.unbind();
	}

	private void attachWebViewHelper(WebView view) {
		// Applies the stored language and country when both are set; otherwise the default
		// preparation runs.
		if (LocaleSettings.getLanguage() != null && LocaleSettings.getCountry() != null) {
			// use existing session
			AppUtils.applyLocale(view, this,
					LocaleSettings.getLanguage(),
					LocaleSettings.getCountry());
		} else {
			AppUtils.prepareWebView(view, this);
		}
	}

	// ========== button event ==========
	public void onButtonRetryClick(View v) {
		// Hides the error, reloads the page and brings the spinner back while it loads.
		getCurrentErrorLayout().setVisibility(View.INVISIBLE);
		getCurrentWebView().reload();
		showLoading(true);
	}

	public void onButtonBackToMainClick(View view) {
		showMainView("scecompcall://showMainView");
	}

	public void onButtonBackClick(View view) {
		handleBackPressed(false);
	}

	public void onButtonCloseClick(View v) {
		// does nothing
	}

	@Override
	public void onTokenUpdateResult(int type, int resultCode,
			Map<String, Object> additionalResult) {
		switch (type) {
		case 1:
			// Result 1 or 2 reports RESULT_OK; a missing or any other result reports
			// RESULT_FAILED.
			Integer result = (Integer) additionalResult.get("result");
			if (result == null) {
				sendNativeCommand("setResultForUpdateToken",
						"RESULT_FAILED");
			} else if (result == 1 || result == 2) {
				sendNativeCommand("setResultForUpdateToken", "RESULT_OK");
			} else {
				sendNativeCommand("setResultForUpdateToken",
						"RESULT_FAILED");
			}
			break;
		}
	}
}
