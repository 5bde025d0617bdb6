/*
 * Runs a companion second screen: a web view loads a page from the companion server's address and
 * the port in ScreenState, and falls back to a no-output layout or a connection-error layout when
 * it can't. Companion events arrive as messages on ActivityHandler, which is also handed to
 * companionHelper.init; they update ScreenState, and updateContent and updateOrientation then
 * rebuild the layout and schedule a delayed page load. The page talks to the activity through
 * JavaScript alerts handled by JsChromeClient, which injects asset scripts and runs camera,
 * photo-picker and URI requests. Each request is answered by a javascript: URL built in
 * sendResult, and image results are base64-encoded off the main thread first. Back, home and the
 * disconnect dialog all go through showMainView, which opens SelectActivity and finishes this
 * activity one second later.
 */
package com.alvilia.psxandroid.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralverio.companionutil.SecondScreenStatus;
import com.ralverio.companionutil.CompanionHelper;
import com.ralverio.companionutil.DeviceInfo;
import com.ralverio.companionutil.CompanionUtilErrorDialog;
import com.alvilia.psxandroid.CustomApplication;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.VideoEnabledWebView;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.ImageSaver;
import com.alvilia.psxandroid.BaseWebChromeClient;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.util.ActivityResolver;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.ImageFileHelper;
import com.alvilia.psxandroid.util.Logger;
import com.alvilia.psxandroid.util.PermissionUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecondScreenActivity extends BaseActivity
                          implements ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String TAG = SecondScreenActivity.class.getSimpleName();
	
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult; each
	 * *_CAMERA_SWITCH code maps to the "2" variant of the JavaScript result command.
	 */
	private final static int REQUEST_COMMENT_VIEWER = 102;
	public final static int REQUEST_SWITCH_CONTROLLER = 101;
    public final static int REQUEST_REMOTE_PLAY = 100;
	public final static int REQUEST_SELECT_PHOTO = 200;
	public final static int REQUEST_TAKE_PICTURE = 202;
	public final static int REQUEST_TAKE_PICTURE_CAMERA_SWITCH = 203;
	public final static int REQUEST_SELECT_PHOTO_CAMERA_SWITCH = 201;

	/**
	 * Permission request codes, matched only in onRequestPermissionsResult and never in
	 * onActivityResult, so they stay apart from the activity request codes that share the values
	 * 100 and 101.
	 */
	private final static int REQUEST_PERMISSION_TAKE_PICTURE = 100;
	private final static int REQUEST_PERMISSION_TAKE_PICTURE_CAMERA_SWITCH = 101;

	/**
	 * Message codes handled by ActivityHandler; onDestroy removes every one of them.
	 */
	private final static int MSG_SHOW = 1;
	private final static int MSG_SHOW_MAIN_VIEW = 2;
	private final static int MSG_APPLY_STATE = 100;
	private final static int MSG_HIDE = 101;
    private final static int MSG_TERMINATE = 102;
	
	private final static int MSG_LOAD_URL = 1001;
	private final static int MSG_USER_INTERACTION_GUARD_TIMER = 1002;
	private final static int MSG_CHECK_MEMORY = 1003;
	private final static int MSG_INNER_COMMAND = 1004;
	
	/**
	 * Guard span in milliseconds: showMainView waits the full 1000 ms before finishing,
	 * holdIndicate uses 500 ms and holdIndicateLong uses 2000 ms.
	 */
	private final static int MULTIPLE_GUARD_SPAN = 1000;

	DeviceInfo settings;
	CompanionHelper companionHelper;
	/**
	 * Set by createCaptureIntent as the camera's output target, then read in onActivityResult to
	 * commit or delete that image.
	 */
	public Uri pictureUri;

	private Handler handler;
	private VideoEnabledWebView webView;
	private LinearLayout webViewLayout;
	/**
	 * Created on the first refreshSettingsSnapshot and updated in place afterwards; null until
	 * MSG_SHOW or MSG_APPLY_STATE has been handled, and onPageIndicate skips injection while it is
	 * null.
	 */
	private ScriptInjector scriptInjector;
	/**
	 * The requested screen state (mode, port, orientation, viewport); it can differ from the
	 * displayed mode field until updateContent has run.
	 */
	private ScreenState state;
	/**
	 * The mode actually on screen, changed only through setDisplayMode; starting at -1 makes the
	 * first setDisplayMode call count as a change.
	 */
	private int mode = -1;
	/**
	 * Starts true in initServices, so the first updateContent for a mode other than 1 or 3 reopens
	 * the comment viewer or remote control; every updateContent path then resets it to false.
	 */
	private boolean showPreviousView = false;
	/**
	 * False between onStop and onStart and after releaseResources; while false, mode-3 refreshes
	 * are deferred and photo or camera requests answer "error:busy".
	 */
	private boolean isActive = true;
	/**
	 * Set when updateContent runs in mode 3 while inactive; onStart repeats the refresh once the
	 * activity is visible again.
	 */
	private boolean pendingRefresh = false;
	private CompanionUtilErrorDialog errorDialog;
	/**
	 * Memory threshold used only by MSG_CHECK_MEMORY, which grows it when the native heap nears
	 * it.
	 */
	private long heapLimit = 0L;
    /**
     * Set by parseReductionOptions for the "2" photo and camera commands and copied into each
     * ConvertRequest at the time of the activity result.
     */
    private boolean reduceImage = false;
    /**
     * -1 means no resizing: convertImage takes the full-size encoding path whenever the request's
     * maxSize is not positive.
     */
    private int mMaxImageSize = -1;
    /**
     * Names of JavaScript commands still waiting for a result; the value is never read, only
     * presence counts, and sendResult drops results for names not in the map.
     */
    private final Map<String, String> activeCommands = new ConcurrentHashMap<String, String>();
    /**
     * The most recently started conversion; releaseResources cancels it so its result is not sent
     * after the activity goes away.
     */
    private AsyncTask<ConvertRequest, Void, String> convertTask;

	/**
	 * initServices creates the handler that later lifecycle callbacks use, so it must run in
	 * onCreate before onStart can be reached.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Logger.debug(TAG,"onCreate");
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

        DeviceUtil.setMultiWindowMode(this, DeviceUtil.isInMultiWindowMode(this));

        initActivity();
		initServices();
	}
	
    /**
     * Frees web view memory only while the web view layout is shown (mode 3); in other modes the
     * web view has been destroyed or never created.
     */
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	if (mode == 3 && webView != null) {
			Logger.warn(TAG, "freeMemory");
    		webView.freeMemory();
    	}
    }

	@Override
	protected void onNewIntent(Intent intent) {
	    Logger.debug(TAG,"onNewIntent");
		super.onNewIntent(intent);
		
		// A pending MSG_SHOW_MAIN_VIEW finishes this activity when it fires; removing it keeps the
		// activity alive now that it has been brought to the front again.
		handler.removeMessages(MSG_SHOW_MAIN_VIEW);

        overridePendingTransition(0, 0);

		// Switches on the requested mode in state, not the displayed mode; any request other than
		// 3 replaces the current layout with the no-output message.
		switch (state.mode) {
		case 3:
			break;
		default:
			setDisplayMode(0);
			setContentView(R.layout.layout_activity_2ndscreen_no_display);
			TextView titleTextView = (TextView) findViewById(R.id.second_screen_warning_message);
			titleTextView.setText(R.string.msg_comp_no_output);
    	    break;
    	}

        CompanionHelper.refreshLayout(this);
	}

	/**
	 * Marks the activity inactive and pauses the web view only when it exists in mode 3; onRestart
	 * resumes it under the same condition.
	 */
	@Override
	protected void onStop() {
	    Logger.debug(TAG,"onStop");
		super.onStop();
        AppState.setActivityVisible(TAG, false);
		isActive = false;
		if (mode == 3 && webView != null) {
		    webView.onPause();
		}
	}

	@Override
	protected void onStart() {
	    Logger.debug(TAG,"onStart");
		super.onStart();
        AppState.setActivityVisible(TAG, true);
		isActive = true;
		
		// Like onNewIntent, cancels a pending finish from showMainView when the activity becomes
		// visible again.
		handler.removeMessages(MSG_SHOW_MAIN_VIEW);
		
		// Replays a mode-3 refresh that updateContent deferred while the activity was stopped.
		if (pendingRefresh) {
			updateContent();
			pendingRefresh = false;
		}
		
		// A dialog left over from before the stop is shown again; showDisconnectedDialog dismisses
		// the old instance first, so only one stays open.
		if (errorDialog != null) {
			showDisconnectedDialog();
		}
	}

	@Override
	protected void onRestart() {
	    Logger.debug(TAG,"onRestart");
		super.onRestart();
		if (mode == 3 && webView != null) {
		    webView.onResume();
		}
	}

	/**
	 * Resources are released as early as onPause when finishing, so the web view and companion
	 * link are torn down before onDestroy.
	 */
	@Override
	protected void onPause() {
	    Logger.debug(TAG,"onPause");
		super.onPause();
		if (isFinishing()) {
			releaseResources();
			dismissErrorDialog();
		}
	}

	@Override
	protected void onResume() {
	    Logger.debug(TAG,"onResume");
		super.onResume();
		isActive = true;

        updateSystemUi();
	}

	/**
	 * Purges all handler messages after super.onDestroy, then releases resources and dismisses the
	 * dialog.
	 */
	@Override
	protected void onDestroy() {
	    Logger.debug(TAG,"onDestroy");
		
		setVisible(false);
		
		super.onDestroy();

		// Every message type is removed so no delayed page load, guard timer or result script runs
		// after destruction; handleMessage also drops messages once companionHelper is null.
		handler.removeMessages(MSG_SHOW);
		handler.removeMessages(MSG_SHOW_MAIN_VIEW);
		handler.removeMessages(MSG_APPLY_STATE);
		handler.removeMessages(MSG_HIDE);
		handler.removeMessages(MSG_TERMINATE);
		handler.removeMessages(MSG_LOAD_URL);
		handler.removeMessages(MSG_INNER_COMMAND);
		handler.removeMessages(MSG_USER_INTERACTION_GUARD_TIMER);
		handler.removeMessages(MSG_CHECK_MEMORY);

		// releaseResources may already have run from onPause; its null checks make a second call
		// only reset isActive.
		releaseResources();
		dismissErrorDialog();
	}

	/**
	 * Detaches all views from the decor view before the normal finish.
	 */
	@Override
	public void finish() {
		ViewGroup vg = (ViewGroup) (getWindow().getDecorView());
		vg.removeAllViews();
		super.finish();
	}

	/**
	 * In mode 3 only the header layout is switched so the loaded page survives the change; in
	 * other modes the whole content is rebuilt.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    Logger.debug(TAG,"onConfigurationChanged");
		super.onConfigurationChanged(newConfig);

        if (mode == 3) {
            updateHeaderLayout();
            CompanionHelper.refreshLayout(this);
        } else {
            updateContent();
        }
	}
	
	/**
	 * Reapplies the requested orientation, since the orientation rules depend on the window mode,
	 * then records the new multi-window state.
	 */
	@TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        Logger.debug(TAG,"onMultiWindowModeChanged");
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        updateOrientation();
        DeviceUtil.setMultiWindowMode(this, isInMultiWindowMode);
    }

    /**
     * Continues a camera request that had to ask for permissions first: when granted, the capture
     * starts; otherwise the page gets "error:user canceled"; "error:no application" is sent when
     * no camera activity can start.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.info(TAG, "onRequestPermissionsResult[" + requestCode + "]");
        boolean granted = PermissionUtil.isAllGranted(grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_TAKE_PICTURE:
                if (granted) {
                    if (!startCameraCapture()) {
                        sendResult("setResultForTakePicture", "error:no application");
                    }
                } else {
                    sendResult("setResultForTakePicture", "error:user canceled");
                }
                break;
            case REQUEST_PERMISSION_TAKE_PICTURE_CAMERA_SWITCH:
                if (granted) {
                    if (!startSecondCameraCapture()) {
                        sendResult("setResultForTakePicture2", "error:no application");
                    }
                } else {
                    sendResult("setResultForTakePicture2", "error:user canceled");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns activity results into JavaScript results; a cancel is reported directly, and every
     * other result code goes through the asynchronous image conversion.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		String format = null;
		switch (requestCode) {
		case REQUEST_REMOTE_PLAY:
		    // Result code 3 from the remote keyboard screen closes this screen too, reporting
		    // RESULT_CANCELED.
		    if (resultCode == 3) {
                finishWithResult(RESULT_CANCELED);
            }
            break;
		case REQUEST_TAKE_PICTURE:
		case REQUEST_TAKE_PICTURE_CAMERA_SWITCH:
		    // Both camera request codes share one path; only the result command name differs.
		    String commandName = "setResultForTakePicture";
		    if (requestCode == REQUEST_TAKE_PICTURE_CAMERA_SWITCH) {
		        commandName = "setResultForTakePicture2";
            }
		    // On success the captured file is committed and scanned so it appears in the media
		    // store; on any other result the file created for the capture is deleted.
		    if (resultCode == Activity.RESULT_OK) {
		        if (pictureUri != null) {
                    format = ImageSaver.getExtension(pictureUri, getContentResolver());
                    ImageFileHelper.commitImage(getApplicationContext(), pictureUri);
                    AppUtils.scanMediaFile(getApplicationContext(),pictureUri.getPath());
                }
            } else if (pictureUri != null) {
		    	ImageFileHelper.deleteImage(getApplicationContext(), pictureUri);
			}
		    
		    // A result code that is neither OK nor CANCELED still goes to conversion; with a null
		    // format the task answers "error:unknown".
		    if (resultCode == Activity.RESULT_CANCELED) {
		    	sendResult(commandName, "error:user canceled");
		    } else {
		    	convertImageAsync(new ConvertRequest(getApplicationContext(),
		    										 commandName,
		    										 format ,
		    										 pictureUri,
		    										 mMaxImageSize,
		    										 reduceImage));
		    }
		    break;
		case REQUEST_SELECT_PHOTO:
		case REQUEST_SELECT_PHOTO_CAMERA_SWITCH:
		    Uri uri = null;
		    String commandName2 ="setResultForSelectPhoto";
		    if (requestCode == REQUEST_SELECT_PHOTO_CAMERA_SWITCH) {
		        commandName2 = "setResultForSelectPhoto2";
            }
			// The picked image's uri is taken only from a successful result that carries an
			// intent; otherwise it stays null.
			if (intent != null && resultCode == RESULT_OK) {
				uri = intent.getData();
			}
			if (uri != null) {
				format = ImageSaver.getExtension(uri, getContentResolver());
			}
			
			// As with the camera, only RESULT_CANCELED is answered directly.
			if (resultCode == Activity.RESULT_CANCELED) {
				sendResult(commandName2, "error:user canceled");
			} else {
				convertImageAsync(new ConvertRequest(getApplicationContext(),
													 commandName2,
													 format ,
													 uri,
													 mMaxImageSize,
													 reduceImage));
			}
			break;
		default:
		    break;
		}
	}

	/**
	 * Every header button ignores taps while MSG_SHOW_MAIN_VIEW is pending, because the activity
	 * is about to finish.
	 */
	public void onImageHomeClick(View v) {
	    Logger.debug(TAG,"onImageHomeClick");
		if (!handler.hasMessages(MSG_SHOW_MAIN_VIEW)) {
			showMainView();
		}
	}

	/**
	 * Opens the comment viewer full screen; REORDER_TO_FRONT reuses an existing instance instead
	 * of stacking a new one.
	 */
	public void onImageCommentViewerClick(View v) {
	    Logger.debug(TAG,"onImageCommentViewerClick");
		if (!handler.hasMessages(MSG_SHOW_MAIN_VIEW)) {
			Intent intent = new Intent(this, ActivityResolver.getCommentViewerActivityClass(this));
			Bundle extras = new Bundle();
			extras.putBoolean("fullScreen", true);
			extras.putBoolean("slideOut", true);
			intent.putExtras(extras);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			startActivityForResult(intent, REQUEST_COMMENT_VIEWER);
		}
	}

	/**
	 * Opens the on-screen keyboard with REQUEST_REMOTE_PLAY; a result code 3 from it finishes this
	 * activity in onActivityResult.
	 */
	public void onImageRemoteKeyboardClick(View v) {
	    Logger.debug(TAG,"onImageRemoteKeyboardClick");
		
	    if (!handler.hasMessages(MSG_SHOW_MAIN_VIEW)) {
			Intent intent = new Intent(this, RemoteOskActivity.class);
			Bundle extras = new Bundle();
			extras.putBoolean("fullScreen", true);
            extras.putBoolean("slideOut", true);
			intent.putExtras(extras);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			
			startActivityForResult(intent, REQUEST_REMOTE_PLAY);
			overridePendingTransition(R.anim.slide_in_osk, 0);
		}
	}

    public void onImageRemoteControlClick(View v) {
        Logger.debug(TAG,"onImageRemoteControlClick");
        
        if (!handler.hasMessages(MSG_SHOW_MAIN_VIEW)) {
            Intent intent = new Intent(this, RemoteControlActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("isSwitch", true);
            intent.putExtras(extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, REQUEST_SWITCH_CONTROLLER);
        }
    }

    public void onImageSecondScreenClick(View v) {
        Logger.debug(TAG,"onImageSecondScreenClick");
		// do nothing
	}

	/**
	 * Rebuilds content from the current state; after a connection error this re-enters mode 3,
	 * because the displayed mode is 4 while state.mode is still 3.
	 */
	public void onButtonRetryClick(View v) {
	    Logger.debug(TAG,"onButtonRetryClick");
		if (!handler.hasMessages(MSG_SHOW_MAIN_VIEW)) {
			updateContent();
			updateOrientation();
		}
	}

    /**
     * Immersive full screen is used only while the web view is shown; any other layout restores
     * normal system bars. Skipped below KitKat.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void updateSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            if (mode == 3) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                decorView.setSystemUiVisibility(0);
            }
        }
    }

	/**
	 * Applies a companion status update; the locals keep the old values because the state fields
	 * are overwritten first.
	 */
	private void applyState(SecondScreenStatus newState) {
	    final int port = state.port;
		// This local shadows the displayed-mode field and holds the old requested mode.
		final int mode = state.mode;
		final int orientation = state.orientation;
		
		state.port = newState.getPort();
		state.orientation = newState.getOrientation();
		state.mode = newState.getMode();
        state.wideViewport = newState.isWideViewport();

		refreshSettingsSnapshot();

		// When mode and port are unchanged, only an orientation change matters and the page is not
		// reloaded. Example: mode 3, same port, orientation 1 to 2 calls only updateOrientation; a
		// port change rebuilds content and reloads the page.
		if (mode == newState.getMode() && port == newState.getPort()) {
			if (orientation != newState.getOrientation()) {
				updateOrientation();
			}
		} else {
			updateContent();
			updateOrientation();
		}
	}

	/**
	 * Returns true only when the displayed mode actually changes, which lets callers rebuild
	 * layouts and track the analytics screen once per change instead of on every refresh.
	 */
	private boolean setDisplayMode(int mode) {
		if (this.mode != mode) {
			this.mode = mode;
			switch (mode) {
			case 3:
				Analytics.INSTANCE.trackScreen(Analytics.ScreenId.SS_MAIN);
				break;
			default:
				Analytics.INSTANCE.trackScreen(Analytics.ScreenId.SS_CANNOTDISPLAY);
				break;
			}
			return true;
		}
		return false;
	}

	/**
	 * Forces the requested mode to 0 so updateContent drops the web view, then shows the
	 * disconnect dialog or finishes when neither the application nor a session is ready.
	 */
	private void refreshConnection() {
		if (mode == 3) {
			state.mode = 0;
			updateContent();
		}
		if (CustomApplication.isReady() || AppState.isSessionActive()) {
			showDisconnectedDialog();
		} else {
            finishWithResult(RESULT_CANCELED);
        }
	}

	/**
	 * Builds the layout for state.mode; the displayed mode changes through setDisplayMode, and
	 * every path ends with showPreviousView false, system UI updated and the companion layout
	 * refreshed.
	 */
	private void updateContent() {
		pendingRefresh = false;
		switch (state.mode) {
		// Mode 1 clears showPreviousView and falls through, so it always shows the no-output
		// layout instead of reopening a previous screen.
		case 1:
			showPreviousView = false;
		default:
		    // Reopening the previous screen sends the activity to the comment viewer or remote
		    // control, depending on which one the settings say was shown.
		    if (showPreviousView) {
				if (settings.isCommentViewerShown()) {
					onImageCommentViewerClick(null);
				} else {
					onImageRemoteControlClick(null);
				}
				overridePendingTransition(R.anim.slide_in_back_to_sub, 0);
	            Logger.debug(TAG,"ANI: slide_in_back_to_sub, 0");
			} else {
				// The page is blanked before the layout is replaced, so it stops running scripts
				// or media while this screen shows only the message.
				if (webView != null) {
					webView.stopLoading();
					webView.loadDataWithBaseURL("about:blank", "", "text/html", "UTF-8", null);
				}
				setDisplayMode(0);
		    	setContentView(R.layout.layout_activity_2ndscreen_no_display);
		    	TextView titleTextView = (TextView) findViewById(R.id.second_screen_warning_message);
		    	titleTextView.setText(R.string.msg_comp_no_output);
			}

			// Every mode other than 3 turns second-screen output off and lets the device sleep
			// again.
			companionHelper.setSecondScreenEnabled(false);
			allowScreenSleep();
			break;
		case 3:
			// The web view layout is inflated only when entering mode 3; the old web view is
			// destroyed first, because setContentView replaces the view tree it belonged to.
			if (setDisplayMode(3)) {
				// mode changed
				destroyWebView();
			    setContentView(R.layout.layout_activity_2ndscreen_display);
			    companionHelper.setSecondScreenEnabled(true);
			}

		    // While stopped, nothing is loaded; pendingRefresh makes onStart repeat this call.
		    if (isActive) {
			    updateHeaderLayout();
				setupWebView();
				
		    	// The page load is delayed according to rotation: 100 ms when the screen already
		    	// matches the requested orientation, 1000 ms when a rotation is still to come, 500
		    	// ms when no orientation is requested.
		    	switch (getRotationState()) {
	    		case NONE:
	    			handler.removeMessages(MSG_LOAD_URL);
	    		 	handler.sendMessageDelayed(handler.obtainMessage(MSG_LOAD_URL), 100);
		    		showPreviousView = false;
		            updateSystemUi();
		            CompanionHelper.refreshLayout(this);
	    			return;
				// Example: state.orientation 2 while the device is in portrait gives ROTATE, so
				// the load waits 1000 ms for the requested landscape change.
				case ROTATE:
					handler.removeMessages(MSG_LOAD_URL);
					handler.sendMessageDelayed(handler.obtainMessage(MSG_LOAD_URL), 1000);
		    		showPreviousView = false;
                    updateSystemUi();
                    CompanionHelper.refreshLayout(this);
					return;
				// UNKNOWN breaks out instead of returning and reaches the same reset and refresh
				// steps at the end of the method.
				default:
					handler.removeMessages(MSG_LOAD_URL);
					handler.sendMessageDelayed(handler.obtainMessage(MSG_LOAD_URL), 500);
					break;
				}
			} else {
				// Deferred refresh; the web view layout may already be inflated, but no page is
				// loaded until onStart.
				pendingRefresh = true;
			}
			break;
		}

		showPreviousView = false;
        updateSystemUi();
        CompanionHelper.refreshLayout(this);
	}

	/**
	 * Creates the handler before companionHelper.init so the helper can be given it, then seeds
	 * the requested state from the stored device settings.
	 */
	private void initServices() {
		handler = new ActivityHandler(this);
		companionHelper = new CompanionHelper();
		companionHelper.init(this, handler);
		settings = DeviceInfo.getInstance();
		
		state = new ScreenState();
		state.orientation = settings.getSecondScreenOrientation();
		state.wideViewport = settings.isWideViewport();
		state.port = settings.getSecondScreenPort();
		state.mode = settings.getSecondScreenMode();
		
        // Makes the first updateContent reopen the screen the user came from instead of showing
        // the no-output message.
        showPreviousView = true;
	}

    /**
     * Uses the key and value pair held by AppState when both are present; otherwise the default
     * preparation is applied.
     */
    private void configureWebView(WebView webView) {
        if (AppState.getWebViewKey() != null && AppState.getWebViewValue() != null) {
            AppUtils.setupWebViewWithParams(webView, this, AppState.getWebViewKey(), AppState.getWebViewValue());
        } else {
            AppUtils.prepareWebView(webView, this);
        }
    }
    
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void enableWebDebugging() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	/**
	 * Configures the web view only once per layout; both fields are reset to null by
	 * destroyWebView, so the next mode-3 entry sets up the new view.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		if (webViewLayout == null || webView == null) {
			webViewLayout =(LinearLayout) findViewById(R.id.second_screen_webview_layout);
			webView = (VideoEnabledWebView) findViewById(R.id.second_screen_webview);
            
			configureWebView(webView);
			// Caching is disabled so every load fetches the current page from the companion
			// server.
			webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setJavaScriptEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}

			// A transparent background lets the layout behind the web view show through.
			webView.setBackgroundColor(0x00000000);
			// adjust page scroll
			if (state.wideViewport) {
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setBuiltInZoomControls(true);
			} else {
				webView.getSettings().setLoadWithOverviewMode(false);
				webView.getSettings().setUseWideViewPort(false);
				webView.getSettings().setSupportZoom(false);
				webView.getSettings().setBuiltInZoomControls(false);
			}
			
			// Errors and navigation are handled by PageWebViewClient, and page-to-app requests
			// arrive through JsChromeClient alerts.
			webView.setWebViewClient(new PageWebViewClient());
			webView.setWebChromeClient(new JsChromeClient());
			
			if (Logger.DEBUG) {
				enableWebDebugging();
			}
		}
	}

	private void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void allowScreenSleep() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Also clears keep-screen-on, because a page may have set it through sleep prevention; both
	 * fields are nulled so setupWebView runs again for the next layout.
	 */
	private void destroyWebView() {
		if (webView != null) {
			allowScreenSleep();
		    webViewLayout.removeView(webView);
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.removeAllViews();
			webView.destroy();
            webViewLayout = null;
			webView = null;
		}
	}
	
	/**
	 * Idempotent: the companion part runs only while companionHelper is set, and the conversion
	 * part only while a task is held.
	 */
	private void releaseResources() {
		if (companionHelper != null) {
			destroyWebView();
			companionHelper.setSecondScreenEnabled(false);
			companionHelper.release();
			companionHelper = null;
		}
		if (convertTask != null) {
			convertTask.cancel(true);
			convertTask = null;
		}
		isActive = false;
	}

	/**
	 * Shows the portrait or landscape header to match the current configuration; only meaningful
	 * in mode 3, where those views exist.
	 */
	private void updateHeaderLayout() {
		if (mode == 3) {
			LinearLayout portraitLayout = (LinearLayout) findViewById(R.id.second_screen_header_layout_portrait);
			LinearLayout landscapeLayout = (LinearLayout) findViewById(R.id.second_screen_header_layout_landscape);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				portraitLayout.setVisibility(View.GONE);
				landscapeLayout.setVisibility(View.VISIBLE);
			} else {
				portraitLayout.setVisibility(View.VISIBLE);
				landscapeLayout.setVisibility(View.GONE);
			}
			
			// A pending load is restarted with a fresh 100 ms delay so it runs after this layout
			// change.
			if (handler.hasMessages(MSG_LOAD_URL)) {
				// purge LOAD_URL
				handler.removeMessages(MSG_LOAD_URL);
				handler.sendMessageDelayed(handler.obtainMessage(MSG_LOAD_URL), 100);
			}
		}
	}

	/**
	 * Maps the requested orientation (1 portrait, 2 landscape) to a sensor-based lock only while
	 * the web view is displayed; any other case leaves orientation free.
	 */
	private void updateOrientation() {
		switch (mode) {
		case 3:
			if (state.orientation == 1) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else if (state.orientation == 2) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		}
	}

	/**
	 * Copies the current settings and server address into the ScriptInjector so the next injection
	 * uses them.
	 */
	private void refreshSettingsSnapshot() {
		if (scriptInjector == null) {
			scriptInjector = new ScriptInjector(settings.isSystemServiceParamEnabled(),
											 settings.getLanguage(),
											 settings.getDateFormat(),
											 settings.getTimeFormat(),
											 settings.getTimeZone(),
											 settings.getSummerTime(),
											 companionHelper.getServerAddress(),
											 settings.getSecondScreenPort());
		} else {
			scriptInjector.setValues(settings.isSystemServiceParamEnabled(),
								  settings.getLanguage(),
								  settings.getDateFormat(),
								  settings.getTimeFormat(),
								  settings.getTimeZone(),
								  settings.getSummerTime(),
								  companionHelper.getServerAddress(),
								  settings.getSecondScreenPort());
		}
	}

	private boolean isCompanionConnected() {
		return companionHelper.isConnected();
	}

	/**
	 * Skipped while finishing or while a move to the main view is pending; both the OK button and
	 * cancelling the dialog lead to showMainView.
	 */
	private void showDisconnectedDialog() {
		if (!isFinishing() && !handler.hasMessages(MSG_SHOW_MAIN_VIEW)) {
			dismissErrorDialog();
			
			String message = getResources().getString(R.string.msg_comp_error_disconnected);
			errorDialog = new CompanionUtilErrorDialog(this);
			errorDialog.setMessage(message);
			errorDialog.setButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMainView();
				}
			});
			errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showMainView();
				}
			});
			
			errorDialog.show();
		}
	}
	
	private void dismissErrorDialog() {
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
	}

	private void loadRemoteUrl() {
		handler.removeMessages(MSG_LOAD_URL);
		
		if (mode == 3) {
			webView.loadUrl("http://" + companionHelper.getServerAddress() + ":" + state.port);
		}
	}

	/**
	 * Compares the requested orientation with the current configuration; outside mode 3 the answer
	 * is always UNKNOWN.
	 */
	private RotationState getRotationState() {
		if (mode == 3) {
			int config = getResources().getConfiguration().orientation;
			int orientation = 0;
			if (state.orientation == 1) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else if (state.orientation == 2) {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
			if (config == orientation) {
				return RotationState.NONE;
			} else {
				if (orientation == 0) {
					return RotationState.UNKNOWN;
				} else {
					return RotationState.ROTATE;
				}
			}
		} else {
			return RotationState.UNKNOWN;
		}
	}
	
	/**
	 * MSG_SHOW_MAIN_VIEW doubles as a guard: while it is pending, repeated back presses, taps or
	 * dialog actions start nothing, and when it fires the handler finishes this activity with
	 * RESULT_OK.
	 */
	private synchronized void showMainView() {
	    Logger.debug(TAG,"showMainView");
    	if (handler.hasMessages(MSG_SHOW_MAIN_VIEW)) {
    		// ignore multiple request
    	    Logger.debug(TAG,"showMainView: Multiple guard");
    	} else {
			Intent intent = new Intent(this,SelectActivity.class);
			Bundle extras = new Bundle();
			extras.putString("url", "scecompcall://showMainView");
			extras.putString("from", SecondScreenActivity.class.getSimpleName());
			intent.putExtras(extras);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	startActivity(intent);

	    	// The activity stays alive for MULTIPLE_GUARD_SPAN (1000 ms) after SelectActivity
	    	// starts; onStart or onNewIntent can cancel the finish.
	    	handler.sendMessageDelayed(handler.obtainMessage(MSG_SHOW_MAIN_VIEW), MULTIPLE_GUARD_SPAN);
		}
    }
	
	/**
	 * Back is consumed on key down and routed to showMainView; the key up and all other keys go to
	 * the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				showMainView();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled.
	 * Example: it's becomes it\'s, and C:\x becomes C:\\x.
	 */
	private String escapeJs(String value){
		return(value.replace("\\","\\\\").replace("'","\\'"));
	}
	
	private synchronized void sendResult(String kind, String result) {
		sendResult(kind, result, null);
	}

	private synchronized void sendResult(String kind, String result, String format) {
		sendResult(kind, result, format, null);
	}

	/**
	 * Sends a result only for a command the page asked for, then clears it so a second result for
	 * the same request is dropped.
	 */
	private synchronized void sendResult(String kind, String result, String format, String mode) {
		if (isCommandActive(kind) == false){
			// illegal command
		    Logger.error(TAG,"illegal command:"+kind);
			return;
		}
		markCommandInactive(kind);
		
		// send result to JS
		Message message = handler.obtainMessage();
		message.what = MSG_INNER_COMMAND;

		// Arguments are added in order and the first missing one ends the list, so a mode without
		// a format is not sent. Example: kind setResultForIsValidUri and result TRUE give
		// javascript:scePsApp2ndScreenEx.setResultForIsValidUri('TRUE').
		if (result != null && format != null && mode != null){
			message.obj = "javascript:scePsApp2ndScreenEx." +kind +"('" +escapeJs(result) +"','" +escapeJs(format) +"','" +escapeJs(mode) +"')";
		} else if(result != null && format != null){
			message.obj = "javascript:scePsApp2ndScreenEx." +kind +"('" +escapeJs(result) +"','" +escapeJs(format) +"')";
		} else if(result != null && format == null){
			message.obj = "javascript:scePsApp2ndScreenEx." +kind +"('" +escapeJs(result) +"')";
		} else {
			message.obj = "javascript:scePsApp2ndScreenEx." +kind +"()";
		}
		// The script is queued to the handler, which loads it into the web view on the main
		// thread; this also lets results come from permission and activity callbacks.
		handler.sendMessage(message);
	}
	
    /**
     * Command bookkeeping used by sendResult; onPageIndicate clears all of it when a new page
     * starts.
     */
    private synchronized boolean isCommandActive(String command) {
        return activeCommands.get(command) != null;
    }

    private synchronized void clearActiveCommands() {
        activeCommands.clear();
    }

	private synchronized void markCommandActive(String command) {
	    activeCommands.put(command, "active");
	}

    private synchronized void markCommandInactive(String command) {
        activeCommands.remove(command);
    }
    
    /**
     * Creates a fresh image uri for every capture and stores it in pictureUri for
     * onActivityResult.
     */
    private Intent createCaptureIntent() {
        pictureUri = ImageFileHelper.createImageUri(getApplicationContext());
        
        Intent captureIntent = new Intent();
        captureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
        
        return captureIntent;
    }
    
    /**
     * Returns false when no camera activity can start, so callers can answer "error:no
     * application".
     */
    private boolean startCameraCapture() {
    	try {
    		startActivityForResult(createCaptureIntent(), REQUEST_TAKE_PICTURE);
    		return true;
    	} catch (ActivityNotFoundException e) {
    		Logger.error(TAG, e.getClass()+":"+e.getMessage());
    	} catch (Exception e) {
			Logger.error(TAG, e.getClass()+":"+e.getMessage());
    	}
    	return false;
    }
    
    private boolean startSecondCameraCapture() {
    	try {
    		startActivityForResult(createCaptureIntent(), REQUEST_TAKE_PICTURE_CAMERA_SWITCH);
    		return true;
    	} catch (ActivityNotFoundException e) {
    		Logger.error(TAG, e.getClass()+":"+e.getMessage());
    	} catch (Exception e) {
			Logger.error(TAG, e.getClass()+":"+e.getMessage());
    	}
    	return false;
    }
    
    /**
     * Runs on the thread pool, so conversions can run in parallel; each request carries its own
     * values because mMaxImageSize and reduceImage change with later page requests.
     */
    private void convertImageAsync(final ConvertRequest request){
    	convertTask = new AsyncTask<ConvertRequest, Void, String>() {
			@Override
			protected String doInBackground(ConvertRequest... params) {
				return convertImage(params);
			}
			
			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}
			
			protected String convertImage(ConvertRequest... commands) {
			    Logger.debug(TAG,"convertImageTask doInBackground...");
				String data;
				try {
					ImageSaver imageSaver = new ImageSaver(request.context);
					// A positive maxSize uses the resized encoding with the reduce flag; zero or
					// negative sizes, including the default -1, encode the image unchanged.
					if(request.maxSize > 0){
						data = imageSaver.encodeBase64Resized(request.uri, request.context.getContentResolver(), request.reduce, request.maxSize);
					} else {
						data = imageSaver.getEncodedData(request.uri, request.context.getContentResolver());
					}
					// Normalizes the detected extension: "png" stays, any other known extension
					// becomes "jpg", and null stays null, which handleResult reports as
					// "error:unknown".
					if(request.format != null){
						if("png".equals(request.format)){
							request.format = "png";
						} else {
							request.format = "jpg";
						}
					}
				} catch (Exception e) {
					Logger.error(TAG, "convertImageTask "+e.getClass()+":"+e.getMessage());
					data = null;
				}
				return data;
			}
			
			// Runs on the main thread; a cancelled task sends nothing, leaving its command marked
			// active until the next page clears it.
			protected void handleResult(String result) {
			    Logger.debug(TAG,"convertImageTask onPostExecute...");
				if (isCancelled()) {
				    Logger.debug(TAG,"convertImageTask onPostExecute isCancelled end");
					return;
				}
				if (result != null) {
				    // Encoder errors pass through, except that the "error:unknown format" message
				    // is reported as "error:unknown" for the two original commands.
				    if(result.startsWith("error:")){
						String resultFixed = result;
						if((request.resultName.equals("setResultForSelectPhoto") || request.resultName.equals("setResultForTakePicture")) && result.equals("error:unknown format")){
							resultFixed = "error:unknown";
						}
						sendResult(request.resultName, resultFixed);
					} else if(request.format != null){
						if(request.resultName.equals("setResultForSelectPhoto") || request.resultName.equals("setResultForTakePicture")){
							sendResult(request.resultName, request.format + "," + result);
						} else {
							sendResult(request.resultName, "data:image/"+request.format+";base64,"+result);
						}
					} else {
						sendResult(request.resultName, "error:unknown");
					}
				} else {
					sendResult(request.resultName, "error:unknown");
				}
			}
		};
		convertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }
	
	/**
	 * Guards against finishing twice; the companion connection is stopped before the result is
	 * set.
	 */
	private void finishWithResult(int result) {
	    if (!isFinishing()) {
	        if (companionHelper != null) companionHelper.stop();
	        setResult(result);
	        finish();
	    }
	}
	
	// private inner classes

	private class ScriptInjector {
		/**
		 * Snapshot of device settings and server address written into the page scripts;
		 * supportsEvaluate is derived from the platform version, not passed in.
		 */
		public boolean includeServerParams;
		public int language;
		public int dateFormat;
		public int timeFormat;
		public int timeZone;
		public int summerTime;
		public boolean supportsEvaluate;
		public String serverAddress;
		public int serverPort;

		ScriptInjector(boolean includeServerParams,
					   int language,
					   int dateFormat,
					   int timeFormat,
					   int timeZone,
					   int summerTime,
					   String serverAddress,
					   int serverPort) {
			setValues(includeServerParams,
					  language,
					  dateFormat,
					  timeFormat,
					  timeZone,
					  summerTime,
					  serverAddress,
					  serverPort);
		}
		
		private void setValues(boolean includeServerParams,
							   int language,
							   int dateFormat,
							   int timeFormat,
							   int timeZone,
							   int summerTime,
							   String serverAddress,
							   int serverPort) {
			this.includeServerParams = includeServerParams;
			this.language = language;
			this.dateFormat = dateFormat;
			this.timeFormat = timeFormat;
			this.timeZone = timeZone;
			this.summerTime = summerTime;
			
			// Kitkat and later can use evaluateJavascript, and only then are the server address
			// and port written into the script.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				this.supportsEvaluate = true;
			} else {
				this.supportsEvaluate = false;
			}
			
			this.serverAddress = serverAddress;
			this.serverPort = serverPort;
		}

		/**
		 * Reads every file under the "script" assets folder and runs each one in the web view
		 * after filling its placeholders; a failure in one file is logged and the next file is
		 * still tried.
		 */
		public synchronized void injectScripts(WebView webView) {
			AssetManager assetManager = getResources().getAssets();
			String[] scriptFiles = null;
			try {
				scriptFiles = assetManager.list("script");
			} catch (IOException e) {
	    		Logger.error(TAG,e.getClass()+":"+e.getMessage());
			}
			if (scriptFiles != null) {
				for (String scriptFile : scriptFiles) {
					InputStream is = null;
					BufferedReader in = null;
					try {
						is = assetManager.open("script/" + scriptFile);
						in = new BufferedReader(new InputStreamReader(is, "UTF-8"));

						StringBuilder sb = new StringBuilder();
						// The "javascript:" prefix lets the same text run through loadUrl on older
						// systems.
						sb.append("javascript:");

						String line;
						while ((line = in.readLine()) != null) {
							sb.append(line + "\n");
						}

						String languageScript = "";
						String dateFormatScript = "";
						String timeFormatScript = "";
						String timeZoneScript = "";
						String summerTimeScript = "";
						String serverAddressScript = "";
						String serverPortScript = "";
						
						// Without server parameters the %s2 placeholder becomes empty. Example:
						// language 5 writes the serverSystemServiceParamLanguage entry as 5.
						if(includeServerParams){
							languageScript = "\n" +String.format(Locale.ENGLISH,"scePsApp2ndScreenEx['serverSystemServiceParamLanguage']    = %s;", Integer.toString(language));
							dateFormatScript = "\n" +String.format(Locale.ENGLISH,"scePsApp2ndScreenEx['serverSystemServiceParamDateFormat']  = %s;",Integer.toString(dateFormat));
							timeFormatScript = "\n" +String.format(Locale.ENGLISH,"scePsApp2ndScreenEx['serverSystemServiceParamTimeFormat']  = %s;",Integer.toString(timeFormat));
							timeZoneScript = "\n" +String.format(Locale.ENGLISH,"scePsApp2ndScreenEx['serverSystemServiceParamTimeZone']    = %s;",Integer.toString(timeZone));
							summerTimeScript = "\n" +String.format(Locale.ENGLISH,"scePsApp2ndScreenEx['serverSystemServiceParamSummerTime']  = %s;",Integer.toString(summerTime));
						}

						if(supportsEvaluate){
							serverAddressScript = "\n" +String.format(Locale.ENGLISH,"scePsApp2ndScreenEx['serverAddress'] = '%s';",serverAddress);
							serverPortScript = "\n" +String.format(Locale.ENGLISH,"scePsApp2ndScreenEx['serverHttpdPort']  = '%s';",Integer.toString(serverPort));
						}
						
						// Each placeholder is replaced only at its first occurrence: %s0 and %s1
						// get the two flags as "true" or "false", %s2 the settings assignments,
						// %s3 the address and port assignments.
						String script = sb.toString()
								.replaceFirst("%s0", Boolean.toString(includeServerParams))
								.replaceFirst("%s1", Boolean.toString(supportsEvaluate))
								.replaceFirst("%s2", languageScript +dateFormatScript +timeFormatScript +timeZoneScript +summerTimeScript)
								.replaceFirst("%s3", serverAddressScript +serverPortScript);

						// Falls back to loadUrl when evaluateJavascript throws
						// IllegalStateException.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							try{
								webView.evaluateJavascript(script, null);
							} catch (IllegalStateException e){
					    		Logger.error(TAG,e.getClass()+":"+e.getMessage());
								webView.loadUrl(script);
							}
						} else {
							webView.loadUrl(script);
						}
					} catch (IOException e) {
						Logger.error(TAG,e.getClass()+":"+e.getMessage());
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
					    		Logger.error(TAG,e.getClass()+":"+e.getMessage());
							}
						}
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
					    		Logger.error(TAG,e.getClass()+":"+e.getMessage());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Navigation and error handling for the second-screen page; main-frame load failures switch to
	 * the connection-error layout.
	 */
	private class PageWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    Logger.debug(TAG,"onPageStarted:"+url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		    Logger.debug(TAG,"onPageFinished:"+url);
			super.onPageFinished(view, url);
		}
		
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse errorResponse){
			super.onReceivedHttpError(view, request, errorResponse);
			Logger.warn(TAG,"onReceivedHttpError:" +errorResponse.getStatusCode());

		}

		/**
		 * Switches to mode 4 so the error layout is inflated only once, however many errors
		 * arrive; the retry button leaves mode 4 through updateContent.
		 */
		private void showConnectError(WebView view, int errorCode, final String description, final String failingUrl){
			if (setDisplayMode(4)) {
				setContentView(R.layout.layout_activity_2ndscreen_connect_error);
				CompanionHelper.refreshLayout(SecondScreenActivity.this);
			}
		}
		
		/**
		 * Acts only below Android M; from M on the request-based overload handles errors, so the
		 * same failure is not handled twice.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
				Logger.warn(TAG,"onReceivedError:" +failingUrl +" errorCode:" +errorCode +" description:" +description);
				showConnectError(view, errorCode, description, failingUrl);
			}
		}
		
		/**
		 * Errors for subresources are only logged; only a main-frame failure replaces the page.
		 */
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			String description = error.getDescription().toString();
			String failingUrl = request.getUrl().toString();
			
			Logger.warn(TAG,"onReceivedError API23: isForMainFrame:" +request.isForMainFrame() +" failingUrl:" +failingUrl +" errorCode:" +errorCode +" description:" +description);

			if(request.isForMainFrame() == true){
				showConnectError(view, errorCode, description, failingUrl);
			}
		}
		
		/**
		 * Returns false, so every navigation stays inside this web view.
		 */
		private boolean shouldBlockUrl(WebView view, String url) {
			return false;
		}

		/**
		 * Below Android N this is the overload the system calls, so it logs and applies
		 * shouldBlockUrl; from N on the request-based overload handles navigation.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
				Logger.debug(TAG,"shouldOverrideUrlLoading:"+url);
				return shouldBlockUrl(view, url);
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}

	    @TargetApi(Build.VERSION_CODES.N)
        @Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            Logger.debug(TAG, "shouldOverrideUrlLoading API24: isForMainFrame:" + request.isForMainFrame()
                    + " isRedirect:" + request.isRedirect() + " url:" + url);

            return shouldBlockUrl(view, url);
        }
	}

	/**
	 * Receives page requests disguised as JavaScript alerts and runs the matching actions.
	 */
	protected class JsChromeClient extends BaseWebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		    Logger.info(TAG,"onJsAlert url["+url+"],message["+message+"]");
			// Alerts starting with the app scheme are commands; they are confirmed so no dialog
			// appears and the page's alert call returns. Other alerts return false and get the
			// default handling.
			if(message.startsWith("scepsapp2ndscreenex://")){
	    		prepareInternalAction();
	    		handleInternalAction(message);
	    		
	    		result.confirm();
				return true;
			} else {
				Logger.info(TAG,"onJsAlert unknown["+message+"]");
			}
		    return false;
		}
	    
		/**
		 * Duplicate check for page requests: the guard timer is running during the 500 ms or 2000
		 * ms window set by holdIndicate or holdIndicateLong.
		 */
		@Override
		protected boolean isIndicateIgnored(String indicate) {
            // まだ処理していない指示が来ている場合、それが連続指示ならとばす
			if(handler.hasMessages(MSG_USER_INTERACTION_GUARD_TIMER) && lastActionUrl.equals(indicate)) {
				Logger.debug(TAG,"ignore multiple indicate["+indicate+"]");
				Logger.warn(TAG,"ignore multiple indicate");
				return true;
			}
			return false;
		}

		/**
		 * Restarts the guard window at MULTIPLE_GUARD_SPAN/2, 500 ms.
		 */
		@Override
		protected void holdIndicate() {
			handler.removeMessages(MSG_USER_INTERACTION_GUARD_TIMER);
			handler.sendMessageDelayed(handler.obtainMessage(MSG_USER_INTERACTION_GUARD_TIMER), MULTIPLE_GUARD_SPAN/2);
		}

		/**
		 * Restarts the guard window at MULTIPLE_GUARD_SPAN*2, 2000 ms.
		 */
		@Override
		protected void holdIndicateLong() {
			handler.removeMessages(MSG_USER_INTERACTION_GUARD_TIMER);
			handler.sendMessageDelayed(handler.obtainMessage(MSG_USER_INTERACTION_GUARD_TIMER), MULTIPLE_GUARD_SPAN*2);
		}
		
		/**
		 * Runs for a page-ready request: injects scripts, then drops results still owed to the
		 * previous page.
		 */
		@Override
		protected void onPageIndicate(String indicate) {
			// JavaScriptを注入
			if(webView != null && scriptInjector != null){
				scriptInjector.injectScripts(webView);
			}
			
			// 前回の未応答結果を消す。
			clearActiveCommands();

			// Clearing lastActionUrl lets the same request be accepted again even while the guard
			// timer runs; every action handler below does the same.
			lastActionUrl = "";
		}
		
		/**
		 * Opens the "uri" query parameter with ACTION_VIEW in a new task, only while active; no
		 * result is sent back to the page.
		 */
		@Override 
		protected void onOpenUri(String indicate) {
			if(isActive){
				try{
					Uri uri = Uri.parse(indicate);
					String jumpUrl = uri.getQueryParameter("uri");
					
					if (jumpUrl != null){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jumpUrl));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						Logger.warn(TAG,"internalActionSecondScreenOpenUri: uri is invalid");
					}
				} catch (ActivityNotFoundException e) {
					Logger.info(TAG,"internalActionSecondScreenOpenUri: No Activity");
				}
			}
			
			lastActionUrl = "";
		}
		
		@Override 
		protected void onIsValidUri(String indicate) {
			// Marked active first, because sendResult drops any result for a command that is not
			// marked.
			markCommandActive("setResultForIsValidUri");

			Uri uri = Uri.parse(indicate);
			String jumpUrl = uri.getQueryParameter("uri");
			boolean isValidUri = false;
			if (jumpUrl != null){
			    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(jumpUrl));
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    PackageManager pm = getPackageManager();
			    // The uri counts as valid when at least one activity can handle it with
			    // MATCH_DEFAULT_ONLY; a missing uri parameter gives "FALSE".
			    if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) isValidUri = true;
			}
			String result = (isValidUri)?"TRUE":"FALSE";
			sendResult("setResultForIsValidUri", result);

			lastActionUrl = "";
		}

		@Override 
		protected void internalActionTakePicture(String indicate) {
			String command = "setResultForTakePicture";
			handleTakePicture(command, 1, indicate);
		}
		
		@Override 
		protected void onTakePicture2(String indicate) {
			String command = "setResultForTakePicture2";
			handleTakePicture(command, 2, indicate);
		}
		
		/**
		 * Shared by both camera commands; index 2 also reads resize options from the request and
		 * answers "error:invalid param" when they are missing or out of range.
		 */
		private void handleTakePicture(String command, int index, String indicate){
			markCommandActive(command);

			if (isActive) {
				// Reset to -1 so a plain capture request encodes at full size even after an
				// earlier "2" request set a limit.
				mMaxImageSize = -1;
				if(index == 2){
					boolean result = parseReductionOptions(indicate);
					if(result == false){
						sendResult(command, "error:invalid param");
						return;
					}
				}
				// Without both permissions the request is sent to the system, and the flow
				// continues in onRequestPermissionsResult with the matching permission code.
				List<String> permissions = Arrays.asList(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE});
				if(command.equals("setResultForTakePicture2")){
					if (PermissionUtil.hasPermissions(SecondScreenActivity.this, permissions)){
						boolean result = startSecondCameraCapture();
						if (!result) {
							sendResult(command, "error:no application");
						}
					} else {
						PermissionUtil.requestPermissions(SecondScreenActivity.this, permissions, REQUEST_PERMISSION_TAKE_PICTURE_CAMERA_SWITCH);
					}
				} else {
					if (PermissionUtil.hasPermissions(SecondScreenActivity.this, permissions)){
						boolean result = startCameraCapture();
						if (!result) {
							sendResult(command, "error:no application");
						}
					} else {
						PermissionUtil.requestPermissions(SecondScreenActivity.this, permissions, REQUEST_PERMISSION_TAKE_PICTURE);
					}
				}
			} else {
				// While stopped, the request is answered at once with "error:busy" instead of
				// starting a camera.
				sendResult(command, "error:busy");
			}
			lastActionUrl = "";
		}

		@Override 
		protected void internalActionSelectPhoto(String indicate) {
			String command = "setResultForSelectPhoto";
			handleSelectPhoto(command, 1, indicate);
		}
		
		@Override 
		protected void onSelectPhoto2(String indicate) {
			String command = "setResultForSelectPhoto2";
			handleSelectPhoto(command, 2, indicate);
		}
		
		/**
		 * Same shape as handleTakePicture, but uses the image picker and needs no permission
		 * request; a missing picker answers "error:no application".
		 */
		private void handleSelectPhoto(String command, int index, String indicate) {
			markCommandActive(command);

			if (isActive) {
				try{
					mMaxImageSize = -1;
					if(index == 2){
						boolean result = parseReductionOptions(indicate);
						if(result == false){
			    			sendResult(command, "error:invalid param");
			    			return;
						}
					}
					Intent intent = new Intent(Intent.ACTION_PICK);
		            intent.setType("image/*");
		            if(command.equals("setResultForSelectPhoto2")){
			            startActivityForResult(intent, REQUEST_SELECT_PHOTO_CAMERA_SWITCH);
		            } else {
			            startActivityForResult(intent, REQUEST_SELECT_PHOTO);
		            }
		        } catch (ActivityNotFoundException e) {
	    			sendResult(command, "error:no application");
	        	    Logger.info(TAG,command+":No Activity");
		        }
			} else {
				sendResult(command, "error:busy");
			}
			lastActionUrl = "";
		}
		
		/**
		 * Reads "reduction" (0 or 1) and "maxSize" from the request; any missing, non-numeric or
		 * out-of-range value returns false, and the fields may be partly updated by then.
		 */
		private boolean parseReductionOptions(String indicate) {
			try{
				Uri uri = Uri.parse(indicate);
				
				String reductionString = uri.getQueryParameter("reduction");
				if(reductionString == null){
    				Logger.error(TAG, "reductionString is invalid");
					return false;
				}
				int conv = Integer.parseInt(reductionString);
				if(conv == 0){
					reduceImage = false;
				} else if(conv == 1){
					reduceImage = true;
				} else {
    				Logger.error(TAG, "mIsReduction is invalid");
					return false;
				}
				
				String maxSizeString = uri.getQueryParameter("maxSize");
				if(maxSizeString == null){
    				Logger.error(TAG, "maxSizeString is invalid");
					return false;
				}
				// Values above Integer.MAX_VALUE are clamped, for example 5000000000 becomes
				// 2147483647; a negative value passes through and later means full-size encoding.
				long convMaxSize = Long.parseLong(maxSizeString);
				if(convMaxSize > Integer.MAX_VALUE){
					mMaxImageSize = Integer.MAX_VALUE;
				} else {
					mMaxImageSize = (int)convMaxSize;
				}
				// Zero means a default limit: 1048576 (1 MB) with reduction, 16777216 (16 MB)
				// without.
				if(mMaxImageSize == 0){
					if(reduceImage){
						mMaxImageSize = 1 * 1024 * 1024;
					} else {
						mMaxImageSize = 16 * 1024 * 1024;
					}
				}
			} catch (NumberFormatException e) {
				Logger.error(TAG,"NumberFormatException is occured");
				return false;
			}
			Logger.info(TAG, "reduction:" +reduceImage+",maxSize:"+mMaxImageSize);
			return true;
		}

		/**
		 * Mode 1 keeps the screen on and mode 0 allows sleep; other values and bad numbers are
		 * logged or ignored, and no result is sent.
		 */
		@Override 
		protected void onSetSleepPrevention(String indicate) {
			try{
				Uri uri = Uri.parse(indicate);
				String modeString = uri.getQueryParameter("mode");
				
				if (modeString != null){
					int mode = Integer.parseInt(modeString);
					
					switch (mode){
					case 0:
						allowScreenSleep();
						break;
					case 1:
						keepScreenOn();
						break;
					default:
						break;
					}
				} else {
		    		Logger.warn(TAG,"internalActionSecondScreenSetSleepPrevention: mode is invalid");
				}
			} catch (NumberFormatException e) {
				Logger.error(TAG,"internalActionSecondScreenSetSleepPrevention: NumberFormatException is occured");
			}
		}
	}

	/**
	 * Routes all activity messages, including those from companionHelper, through the activity
	 * held by the base handler's reference.
	 */
	private static class ActivityHandler extends com.alvilia.psxandroid.ActivityHandler {

		public ActivityHandler(Activity activity) {
			super(activity);
		}

		@Override
	    public void handleMessage(Message msg) {
			Logger.info(TAG, "handleMessage [" + msg.what + "]");
			SecondScreenActivity activity = (SecondScreenActivity) activityReference.get();
			
			// The reference may yield null; messages are also dropped while finishing or after
			// releaseResources has nulled companionHelper.
			if (activity == null || activity.isFinishing() || activity.companionHelper == null) return;
			
			switch (msg.what) {
			case MSG_TERMINATE:
				Logger.debug(TAG,"MSG_TERMINATE");
				activity.finishWithResult(RESULT_OK);
				break;
			
			// Fires MULTIPLE_GUARD_SPAN after showMainView, completing the move to the main view.
			case MSG_SHOW_MAIN_VIEW:
			    Logger.debug(TAG,"MULTIPLE_GUARD_TIMER");
				activity.finishWithResult(RESULT_OK);
				break;
			
			// msg.obj must be a SecondScreenStatus.
			case MSG_APPLY_STATE:
			    activity.applyState((SecondScreenStatus) msg.obj);
				break;
			
			case MSG_LOAD_URL:
			    activity.loadRemoteUrl();
				break;
			
			case MSG_HIDE:
				activity.refreshConnection();
				break;
			
			// Rebuilds content and orientation, refreshes script values, then warns when the
			// companion is not connected.
			case MSG_SHOW:
			    activity.updateContent();
			    activity.updateOrientation();
				activity.refreshSettingsSnapshot();
				if (!activity.isCompanionConnected()) {
					activity.showDisconnectedDialog();
				}
				break;
				
			// When the native heap exceeds 90% of heapLimit, the limit grows by 20%; example:
			// limit 100000 and heap 95000 give a new limit of 120000.
			case MSG_CHECK_MEMORY:{
				long heapSize = Debug.getNativeHeapAllocatedSize();
				Logger.warn(TAG,"freeMemory after :" + (heapSize / 1024) + "kB/" + (activity.heapLimit / 1024) + "kB");
				if(heapSize > (activity.heapLimit * 0.9)){
					activity.heapLimit = (long)(activity.heapLimit * 1.2);
					Logger.warn(TAG,"change mLimitHeapSize:" + (activity.heapLimit / 1024) + "kB");
				}
    			break;
    		}
			
			// msg.obj is a javascript: URL from sendResult; long ones, such as base64 images, are
			// logged only up to 200 characters.
			case MSG_INNER_COMMAND:{
				int messageLength = ((String)msg.obj).length();
				if(messageLength > 200){
					Logger.info(TAG, "MSG_NATIVE_COMMAND["+((String)msg.obj).substring(0,200)+"..."+"("+messageLength+"Byte)]");
				} else {
					Logger.info(TAG, "MSG_NATIVE_COMMAND["+msg.obj.toString()+"]");
				}
				if(activity.webView != null){
					activity.webView.loadUrl(msg.obj.toString());
				}
    			break;
    		}

			default:
			    break;
			}
	    }
	}
	
	/**
	 * Values fixed at the time of the activity result; format is rewritten by the background
	 * conversion and read back in handleResult.
	 */
	private static class ConvertRequest {

		public Context context;
		public String resultName;
		public String format;
		public Uri uri;
		public int maxSize;
		boolean reduce;

		public ConvertRequest(final Context context, final String resultName,final String format,final Uri uri,int maxSize, boolean reduce) {
			this.context = context;
			this.resultName = resultName;
			this.format = format;
			this.uri =uri;
			this.maxSize =maxSize;
			this.reduce =reduce;
		}
	}
	
	/**
	 * Requested display state from settings or companion updates; mode 3 shows the web view,
	 * orientation 1 or 2 locks portrait or landscape.
	 */
	private static class ScreenState {
	    public int mode;
	    public int port;
	    public int orientation;
	    public boolean wideViewport;
	}
	
	/**
	 * Result of getRotationState, which selects the 100, 1000 or 500 ms page-load delay in
	 * updateContent.
	 */
	private static enum RotationState {
	    NONE,
	    ROTATE,
	    UNKNOWN
	}
}
