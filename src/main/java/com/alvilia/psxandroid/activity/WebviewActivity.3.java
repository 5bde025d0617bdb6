package com.alvilia.psxandroid.activity;

import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.ralverio.companionutil.AccountChangeWatchService;
import com.ralverio.companionutil.ConnectManager;
import com.alvilia.psxandroid.AudioFocusListener;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.CustomApplication;
import com.alvilia.psxandroid.ImageSaver;
import com.alvilia.psxandroid.LaunchInfo;
import com.alvilia.psxandroid.OrientationHelper;
import com.alvilia.psxandroid.ActivityListener;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.signin.MediaTracker;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.BackgroundTask;
import com.alvilia.psxandroid.util.Logger;
import com.alvilia.psxandroid.util.PermissionUtil;
import com.alvilia.psxandroid.util.TwitterPrefs;
import java.util.Set;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Activity hosting the WebView page. It routes permission results, sign-in, image conversion,
 * Twitter OAuth and lifecycle events back to the page as script results.
 */
public class WebviewActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        ActivityListener, AudioFocusListener {
    private final static String TAG = WebviewActivity.class.getSimpleName();

    private static RequestToken requestToken;
    private static final Set<String> NAME_SET;

	private boolean isResumed = false;
	private int pendingResult = -1;		// passing requestCode

	// State management
 	private WebviewActivityData data;
	
	private final ActivityHandler handler = new ActivityHandler(this);

    private Bitmap cachedBitmap = null;
    
    private Twitter twitter;

	// listener
	private LaunchInfo audioController;
	private ClientHandler clientHandler;
	private WebView webView;	// for quick access
 
	private PositionHelper positionHelper;
	private OrientationHelper photoHelper;
	
	// async tasks
	private LoadTask loadTask;
	private HttpGetTask loadTask2;
	private AsyncTask<ImageTaskParams, Void, ActionResult> imageTask;

	private MediaTracker cookieStore;
	private ConnectManager connectManager;
	private LoaderManager.LoaderCallbacks<Integer> loaderCallbacks;

	private RelativeLayout errorLayout;
	private RelativeLayout contentLayout;
	private LinearLayout contentLayout2;
    private RelativeLayout rootLayout;

    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePicker;
	private Context context;
	
    private boolean activityVisible = false;
    
    private int timeoutMillis = 3000;

	// Parameters of convertImageTask
	private static class ImageTaskParams {
		public Context context;
		public String name;
		public Uri uri;
		
		public ImageTaskParams(Context context, String name, Uri uri) {
			this.context = context;
			this.name = name;
			this.uri = uri;
		}
	}
	
    // Return value of convertImageTask
    private static class ActionResult {
        /**
         * first holds the image type and second the encoded data or an "error:" message.
         */
        public String first;
        public String second;
        
        public ActionResult(String first, String second)
        {
            this.first = first;
            this.second = second;
        }
    }

    // SignIn and SingOut request parameter
    private static class SignInRequest {
        public boolean animated;
        public boolean active;
        public boolean finishAfter;
        
        /**
         * finishAfter defaults to false.
         */
        public SignInRequest(boolean _animated, boolean _active) {
            this.animated = _animated;
            this.active = _active;
            this.finishAfter = false;
        }
        public SignInRequest(boolean _animated, boolean _active, boolean _finishAfter) {
            this.animated = _animated;
            this.active = _active;
            this.finishAfter = _finishAfter;
        }
    }

    // ----------------------------------------------------------
    //  Result container of LoadTask and HttpGetTask
    // ----------------------------------------------------------
    private static class ResultData {
        float progress;
        String title;
        String url;
        String type;
        String body;
        JSONObject json;
        /**
         * Stays null unless a task sets it.
         */
        String topUrl = null;
    }

	private enum PlayState { STOP, PLAY }
    
	@Override
	protected void onStart() {
		Logger.debug(TAG, "onStart");
		super.onStart();
		
		CustomApplication.clearGcmToken();		
		CustomApplication.resetSequence();

		if (photoHelper != null) {
			photoHelper.start();
		}
		
		if (this.connectManager != null) {
			this.connectManager.resume();
		}

		registerNotificationReceiver();		
        
        if (webView != null) {
        	webView.onResume();
        }

        // Sent only if the page has finished loading (see setAppEvent).
        setAppEvent("Resume");
		CustomApplication.setGcmEnabled(true);
	}

	@Override
	protected void onDestroy() {
		Logger.debug(TAG, "onDestroy");		
		// Visibility is cleared before state is reset.
		this.setVisible(false);

        resetState();
		super.onDestroy();
	}
	

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		this.isResumed = true;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		// Remembers the last request code; -1 means none.
		this.pendingResult = requestCode;
	}
	
	public void onButtonRetryClick(View view) {
		// The cache is cleared once per flag, using a throwaway WebView.
		if (this.data.extraFlag) {
			clearWebContentCache(false, this, new WebView(this));			
			this.data.extraFlag = false;
		}
		this.data.pageLoadFinished = false;
		this.data.pageLoadError = false;
		this.data.jsonType = resolveConnectionMode();
		this.contentLayout2.setVisibility(LinearLayout.GONE);
		this.contentLayout.setVisibility(RelativeLayout.GONE);
		this.errorLayout.setVisibility(RelativeLayout.VISIBLE);
        setupWebView(new PageClient(), new JsActionHandler());

		// jsonWebTopUrl must not be null. A non-empty value reloads data.url through LoadTask; an
		// empty one starts HttpGetTask with an empty argument.
		if (!this.data.jsonWebTopUrl.isEmpty()) {
			this.loadTask = new LoadTask();
			this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.data.url);	
		} else {
			this.loadTask2 = new HttpGetTask();
			this.loadTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");	
		}
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		
		// Only the back key's ACTION_DOWN is consumed here; every other event, including back
		// ACTION_UP, goes to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN 
		 && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// local start page: navigate inside the WebView history first
			if (this.data.url.equals("file:///android_asset/web/index.html")) {
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
				} else {
					moveTaskToBackground();
				}
			} else if (this.data.pageLoadFinished
			&&        !this.data.pageLoadError 
			&&        !this.data.uploading ) {
				// The page handles back only once it has loaded without error and no upload is
				// running. Otherwise the task moves to the background.
				sendResult("goBack", "");
			} else {
				moveTaskToBackground();
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		
		return result;
	}
	
	private boolean isActivityDestroyed() {
		// isDestroyed is used on Lollipop and later, isFinishing before.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? isDestroyed() : isFinishing();
	}
	
	private void destroyWebView() {
		if (webView != null) {
			// Full teardown happens only when the activity is going away. The view is detached
			// from its layout before destroy. Otherwise only the clients are cleared and the view
			// is kept.
			if (isActivityDestroyed()) {
			    RelativeLayout layout;
			    layout = (RelativeLayout) findViewById(R.id.main_webview_layout);
			    if (layout != null){
			        layout.removeView(webView);
			    }
			    webView.stopLoading();
			    webView.setWebChromeClient(null);
			    webView.setWebViewClient(null);
			    webView.removeAllViews();
			    webView.destroy();
			    webView = null;
			} else {
				webView.stopLoading();
				webView.setWebChromeClient(null);
				webView.setWebViewClient(null);
			}
		}
	}
	
	private void cancelTasks() {	
		if (this.loadTask2 != null) {
			this.loadTask2.cancel(true);
			this.loadTask2 = null;
		}
		
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}

		if (this.imageTask != null) {
			this.imageTask.cancel(true);
			this.imageTask = null;
		}

		if (cookieStore != null) {
	        cookieStore.release();
	        cookieStore = null;
	    }
		 // Loader id 1 is the only loader released here.
		 getLoaderManager().destroyLoader(1);
	}
	
	private void resetState() {
		
		// stop media, sessions and pending timers
		finishVoiceRecording();
    	stopPlayback(true);
    	// Every message id the handler may hold (1–5 and 101–114) is dropped here, so none runs
    	// after teardown. A new message id must be added to this list.
    	handler.removeMessages(1);
    	handler.removeMessages(2);
    	handler.removeMessages(3);
    	handler.removeMessages(4);
    	handler.removeMessages(5);
    	handler.removeMessages(101);
    	handler.removeMessages(102);
    	handler.removeMessages(103);
    	handler.removeMessages(104);
    	handler.removeMessages(105);
    	handler.removeMessages(106);
    	handler.removeMessages(107);
    	handler.removeMessages(108);
    	handler.removeMessages(109);
    	handler.removeMessages(110);
    	handler.removeMessages(111);
    	handler.removeMessages(112);
    	handler.removeMessages(113);
    	handler.removeMessages(114);
    	
		// Timers are stopped first, then tasks are cancelled, then the WebView is torn down.
		cancelTasks();

		destroyWebView();

		// dismiss dialogs
		dismissProgressDialog();
		dismissPermissionDialog();
		dismissDatePicker();
		dismissTimePicker();
		
    	BackgroundTask.cancelAll();
  	
		if (this.connectManager != null) {
			this.connectManager.unbind();
		}
		
		AppState.setCurrentScreen("WebviewActivity");
		this.photoHelper = null;
    	this.isResumed = false;
		
		CustomApplication.clearGcmToken();		
		CustomApplication.resetSequence();

		CustomApplication.restart(context, false);
	}

	private void requestSignIn(SignInRequest req) {
		// Request fields map to keys: animated to "signout", active to "launchBrowser",
		// finishAfter to "forceAuth". The capacity is only an initial size.
		Bundle args = new Bundle(1);
		args.putBoolean("signout", req.animated);
		args.putBoolean("launchBrowser", req.active);
		args.putBoolean("forceAuth", req.finishAfter);
		args.putBoolean("isSignin", connectManager.isSignedIn());
		args.putString("npName", connectManager.getDeviceName());
		// The running tracker is restarted only for a non-active request after a successful
		// sign-in (status 2). Otherwise a new tracker replaces the field.
		if (!req.active && cookieStore != null && data.signinStatus == 2) {
			cookieStore.start();
		} else {
			// An animated request clears stored sign-in info and disconnects before the new
			// tracker is created.
			if (req.animated) {
				clearInfoOnSignout(null);
				connectManager.disconnectAuto();
			}
			if (cookieStore != null) {
				Logger.warn(TAG, "multi signin request");
			}
			cookieStore = MediaTracker.create(this, this, 1, args);
		}
	}
	
	private void sendSignInResultScript(boolean signout, boolean requested, String mode, String code, String group, String type) {

		String code2;
		// A group of "-1" is sent as an empty string. Any other value, including null, passes
		// through unchanged.
		if (group != null && group.equals(Integer.toString(-1))) {
			code2 = "";
		} else {
			code2 = group;
		}
		// for webview
		String expr = mode + "','" + code + "','" + code2 + "','" + type;
		
		sendSignInResult(signout, requested, expr);
	}

	private void sendSignInResult(boolean signout, boolean requested, String mode) {
		Logger.info(TAG, "sendSigninResult[" + mode + "]" 
								+ "[" + data.signinProcessing + "]"
								+ "[" + data.signinAsAnotherUserProcessing + "]");

		// The status is read and reset to 0 on every call. It becomes 2 only when a bare
		// "RESULT_OK" arrives while the status was 1; requestSignIn checks for 2 to reuse the
		// existing tracker.
		int status = data.signinStatus;
		data.signinStatus = 0;
		if (mode.equals("RESULT_OK") && status == 1) {
			data.signinStatus = 2; 
		}
		
		// Results are dropped if the page has not finished loading or no sign-in is in progress.
		// Both flags are still cleared so a stale request cannot match later.
		if (!data.pageLoadFinished 
				|| (data.signinProcessing == false && data.signinAsAnotherUserProcessing == false)) {
			Logger.debug(TAG, "sendSigninResult canceled");			
			data.signinProcessing = false;
			data.signinAsAnotherUserProcessing = false;
			return;
		}
		
		// The sign-out callback is used only for a "sign in as another user" flow. A plain
		// sign-out request still reports through setResultForSignin.
		if (signout &&  data.signinAsAnotherUserProcessing) {
			Message msg = handler.obtainMessage();
			msg.what = 101;
			msg.obj = "javascript:if (nativeCommand) { nativeCommand.setResultForSignout('"
					+ mode + "')}";
			handler.sendMessage(msg);
			data.signinAsAnotherUserProcessing = false;
		} else {
			Message msg = handler.obtainMessage();
			msg.what = 101;
			msg.obj = "javascript:if (nativeCommand) { nativeCommand.setResultForSignin('"
					+ mode + "')}";
			handler.sendMessage(msg);
			data.signinProcessing = false;
		}

		if (signout && (mode.equals("RESULT_OK") || !connectManager.isSignedIn())) {
			connectManager.notifySignout();
		}
		// equals matches only a bare "RESULT_OK". endsWith also matches a joined value whose last
		// part ends with it.
		if (mode.equals("RESULT_OK")) {
			handleLaunchTarget();
		}
	    if (mode.endsWith("RESULT_OK")) {
			AccountChangeWatchService.setAccountUpdated(context, false);
		}

		if (checkPlayServices(false)) {
			if (mode.endsWith("RESULT_OK")) {
		        registerGcm();
			} else {
				unregisterGcm();
			}
		}
	}

	// converts the picked image in the background and returns it to the page callback
	private void convertImage(final ImageTaskParams taskParams) {
		// The page receives "type,data" on success. It receives "type," when the data is missing
		// or starts with "error:", and "" when there is no type, the uri is null or conversion
		// threw. Example: first "t", second "d" gives "t,d".
		imageTask = new AsyncTask<ImageTaskParams, Void, ActionResult>() {
			@Override
			protected ActionResult doInBackground(ImageTaskParams... args) {
				Logger.debug(TAG, "convertImageTask doInBackground...");
				if (taskParams.uri != null) {
					try {
						String first = ImageSaver.getType(taskParams.uri, WebviewActivity.this.getContentResolver());
						String second = new ImageSaver(taskParams.context).getEncodedData(taskParams.uri, taskParams.context.getContentResolver());
						return new ActionResult(first, second);
					} catch (Exception e) {
						Logger.error(TAG,
								"convertImageTask " + String.valueOf(e.getClass()) + ":" + e.getMessage());
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(ActionResult result) {
				Logger.debug(TAG, "convertImageTask onPostExecute...");
				if (isCancelled()) {
					Logger.debug(TAG, "convertImageTask onPostExecute isCancelled end");
				} else {
					String value;
					if (result == null) {
						value = "";
					} else if (result.second != null && result.first != null && !result.second.startsWith("error:")) {
						value = result.first + "," + result.second;
					} else if (result.first != null) {
						value = result.first + ",";
					} else {
						value = "";
					}
					WebviewActivity.this.sendResult(taskParams.name, value);
				}
			}
		};
		// The thread pool lets conversion run alongside the load tasks instead of queuing behind
		// them. The varargs are ignored; the captured taskParams is used.
		imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ImageTaskParams[]{taskParams});
	}

	private void sendOAuthTwitterResult(Intent intent) {
		Logger.info(TAG, "sendOAuthTwitterResult" + intent);
		// A missing verifier fails at once without a network call.
		if (intent != null && intent.getStringExtra("oauth_verifier") != null) {
			String verifier = intent.getStringExtra("oauth_verifier");
			new AsyncTask<String, Void, AccessToken>() {
				@Override
				protected AccessToken doInBackground(String... args) {
					AccessToken accessToken;
					try {
						// Uses the static requestToken shared by all instances. Any
						// TwitterException yields null, which reports RESULT_FAILED and clears the
						// stored token.
						accessToken = WebviewActivity.this.twitter.getOAuthAccessToken(WebviewActivity.requestToken, args[0]);
					} catch (TwitterException e) {
						Logger.error(TAG, String.valueOf(e.getClass()) + ":" + e.getMessage());
						accessToken = null;
					}
					return accessToken;
				}

				@Override
				protected void onPostExecute(AccessToken token) {
					if (token != null) {
						// The page is notified before the token is saved.
						WebviewActivity.this.sendResultWithValue("setResultForOAuthTwitter", "RESULT_OK", null);
						Logger.info(TAG, "Twitter oauth OK");
						TwitterPrefs.saveAccessToken(WebviewActivity.this.context, token);
					} else {
						WebviewActivity.this.sendResultWithValue("setResultForOAuthTwitter", "RESULT_FAILED", null);
						Logger.info(TAG, "Twitter oauth NG");
						TwitterPrefs.clearAccessToken(WebviewActivity.this.context);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{verifier});
		} else {
			sendResultWithValue("setResultForOAuthTwitter", "RESULT_FAILED", null);
		}
	}

	// notifies the page of an app event; repeats of the same event within one second are ignored
	private void setAppEvent(String event) {
		if (data.pageLoadFinished) {
			Logger.debug(TAG, "setAppEvent: " + event);
			// Message 114 acts as a one-second marker. The same event repeated inside the window
			// is dropped, while a different event is sent and restarts the window. Events before
			// the page finishes loading are dropped, not queued.
			if (handler.hasMessages(114) && data.appEvent.equals(event)) {
				Logger.warn(TAG, "setAppEvent: ignore multiple " + event);
			} else {
				data.appEvent = event;
				handler.removeMessages(114);
				handler.sendEmptyMessageDelayed(114, 1000L);
				sendResult("setAppEvent", event);
			}
		}
	}
	
    // ----------------------------------------------------------
    //  パーミッション許可結果を受け取る
    // ----------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	Logger.info(TAG, "onRequestPermissionsResult[" + requestCode + "]");

    	boolean granted = PermissionUtil.isGranted(grantResults);
    	boolean rational = PermissionUtil.shouldShowRationale(this, permissions);
    	
    	switch (requestCode) {
    	case 200:
    		if (granted) {
    			// RESULT_OK is reported before recording starts. A failed start then sends an
    			// empty voice result.
    			sendResult("setResultForStartTakeVoice", "RESULT_OK");
    			if (!startVoiceRecording()) {
    				sendResult("setResultForRecordVoice", "");
    			}
    		} else {
    			sendResult("setResultForStartTakeVoice", "RESULT_FAILED_DONT_ALLOW");
    			if (rational) {
    				showPermissionRationale(permissions);
    			} else {
    				// 再度権限をリクエストしてもDialogが出ない
    				// 「権限」から設定変更させる方法しかない
    			}
			}
    		break;
    	case 102:
    		if (granted) {
    			// Denial of 102 or 103 sends no result to the page.
    			if (!startTakePicture()) {
    				sendResult("setResultForTakePicture", "error:no application");
    			}
    		} else {
    			if (rational) {
    				showPermissionRationale(permissions);
    			} else {
    				// 再度権限をリクエストしてもDialogが出ない
    				// 「権限」から設定変更させる方法しかない
    			}
    		}
    		break;
    	case 103:
    		if (granted) {
    			if (!startTakeEditPicture()) {
    				sendResult("setResultForTakeEditPicture", "error:no application");
    			}
    		} else {
    			if (rational) {
    				showPermissionRationale(permissions);
    			} else {
    				// 再度権限をリクエストしてもDialogが出ない
    				// 「権限」から設定変更させる方法しかない
    			}
    		}
    		break;
    	case 101:
    		if (granted) {
    			if (!startSignInCodeInput()) {
    				sendResultWithValue("setResultForTakeSignInCode", "RESULT_FAILED", "");
    			}
    		} else {
    			sendResultWithValue("setResultForTakeSignInCode", "RESULT_CANCELED", "");
    			if (rational) {
    				showPermissionRationale(permissions);
    			} else {
    				// 再度権限をリクエストしてもDialogが出ない
    				// 「権限」から設定変更させる方法しかない
    			}
			}
    		break;
    	case 100:
    		if (granted) {
    			if (!startVoucherCodeInput()) {
    				sendResultWithValue("setResultForTakeVoucherCode", "RESULT_FAILED", "");
    			}
    		} else {
    			sendResultWithValue("setResultForTakeVoucherCode", "RESULT_CANCELED", "");
    			if (rational) {
    				showPermissionRationale(permissions);
    			} else {
    				// 再度権限をリクエストしてもDialogが出ない
    				// 「権限」から設定変更させる方法しかない
    			}
			}
    		break;
        case 300:
            if (granted) {
                // 300 is sign-in and 301 is the animated variant, which clears sign-in info and
                // disconnects first. Denial reports RESULT_CANCELED with the matching signout
                // flag.
                SignInRequest req = new SignInRequest(false, true);
                requestSignIn(req);
            } else {
                String status = "RESULT_CANCELED";
                sendSignInResult(false, false, status);
                if (rational) {
                    showPermissionRationale(permissions);
                } else {
                    // 再度権限をリクエストしてもDialogが出ない
                    // 「権限」から設定変更させる方法しかない
                }
            }
            break;
        case 301:
            if (granted) {
                SignInRequest req = new SignInRequest(true, true);
                requestSignIn(req);
            } else {
                String status = "RESULT_CANCELED";
                sendSignInResult(true, false, status);
                if (rational) {
                    showPermissionRationale(permissions);
                } else {
                    // 再度権限をリクエストしてもDialogが出ない
                    // 「権限」から設定変更させる方法しかない
                }
            }
            break;
    	default:
    		break;
    	}
    }
}
