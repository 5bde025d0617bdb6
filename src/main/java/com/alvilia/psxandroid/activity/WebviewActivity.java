/*
 * Hosts a WebView page and connects it to native features: sign-in, console connection, camera and
 * photo picking, voice recording, social logins, encrypted storage and launching other apps. When
 * the start URL is not the bundled local page, a blank page loads first. Its finish starts
 * HttpGetTask to fetch the top JSON; prepareWebContent then picks fetched, stored or bundled
 * content, and LoadTask checks the chosen URL before ActivityHandler loads it under a timeout. The
 * page calls native code through JS alerts that JsActionHandler passes to its base class, whose
 * action hooks it overrides. Answers return through sendResult and its variants, which build a
 * nativeCommand javascript call and post it to ActivityHandler on the main thread. State shared by
 * callbacks, tasks and handler messages sits in the data field, and resetState tears down tasks,
 * timers, dialogs and the WebView when the activity finishes.
 */
package com.alvilia.psxandroid.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.ralverio.companionutil.CompanionUtilErrorDialog;
import com.ralverio.companionutil.ConnectManager;
import com.ralverio.companionutil.DiscoveryConfig;
import com.alvilia.psxandroid.ActivityListener;
import com.alvilia.psxandroid.AudioFocusController;
import com.alvilia.psxandroid.AudioFocusListener;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.CustomApplication;
import com.alvilia.psxandroid.ImageRequest;
import com.alvilia.psxandroid.OrientationHelper;
import com.alvilia.psxandroid.OrientationListener;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.account.AccountIdListener;
import com.alvilia.psxandroid.gcm.GcmPreferences;
import com.alvilia.psxandroid.media.MediaTracker;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.Logger;
import com.alvilia.psxandroid.util.TwitterSession;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import android.content.pm.PackageManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import com.ralverio.companionutil.AppIdentity;
import com.ralverio.companionutil.signin.SigninManager;
import com.alvilia.psxandroid.AppCacheManager;
import com.alvilia.psxandroid.GroupMessageImages;
import com.alvilia.psxandroid.WebContentStore;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Map;
import android.view.KeyEvent;
import com.ralverio.companionutil.AccountChangeWatchService;
import com.alvilia.psxandroid.ImageSaver;
import com.alvilia.psxandroid.util.BackgroundTask;
import com.alvilia.psxandroid.util.PermissionUtil;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.util.Base64;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ralverio.companionutil.account.SessionInitializer;
import com.ralverio.companionutil.ConnectState;
import com.alvilia.psxandroid.SettingsInitializer;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.util.ActivityResolver;
import com.alvilia.psxandroid.util.ImageFileHelper;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import android.content.DialogInterface;
import android.content.pm.PermissionInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.view.InflateException;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import com.ralverio.companionutil.DeviceInfo;
import com.alvilia.psxandroid.storage.StaticStorage;
import com.alvilia.psxandroid.storage.StaticStorageFactory;
import com.alvilia.psxandroid.storage.StorageCipher;
import com.alvilia.psxandroid.storage.StorageItem;
import android.content.IntentFilter;
import android.content.Loader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import sso.SsoManager;
import com.alvilia.psxandroid.GroupImageResult;
import com.alvilia.psxandroid.gcm.GcmRegistrationService;
import android.os.Handler;
import android.view.WindowManager;
import android.webkit.JsResult;
import com.ralverio.companionutil.AccountInfo;
import com.alvilia.psxandroid.AccountIdFetcher;
import com.alvilia.psxandroid.AudioController;
import com.alvilia.psxandroid.BaseWebChromeClient;
import com.alvilia.psxandroid.SaveFileStorage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.provider.Telephony;
import com.alvilia.psxandroid.ImageCache;
import com.alvilia.psxandroid.util.LocaleSettings;
import com.alvilia.psxandroid.util.NetworkUtils;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import android.graphics.BitmapFactory;
import android.support.v4.content.FileProvider;
import com.alvilia.psxandroid.gcm.NotificationSettings;
import android.Manifest;
import android.content.pm.ActivityInfo;
import org.json.JSONArray;
import org.json.JSONException;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import com.alvilia.psxandroid.provider.ProviderHelper;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.io.ByteArrayOutputStream;

/**
 * Implements the permission-result callback, ActivityListener, whose onSignInEvent receives the
 * sign-in tracker's outcome, and AudioFocusListener, whose loss callback gives the focus up again.
 */
public class WebviewActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, ActivityListener, AudioFocusListener {

    private static final String TAG = WebviewActivity.class.getSimpleName();

    /** リクエストコード定義 */
    private static final int REQUEST_CODE_TAKE_VOUCHER_CODE = 308;
    /**
     * Request codes that startActivityForResult stores in pendingResult. onMultiWindowModeChanged
     * compares pendingResult with these two constants, while onActivityResult switches on the same
     * values written as the literals 308 and 309.
     */
    private static final int REQUEST_CODE_SIGN_IN_CODE = 309;

    /**
     * Maps an error string resource id to a short code that analytics tracks under "error.served".
     * getErrorMessage and showErrorCode look ids up here; an id with no entry is still shown to
     * the user, just without tracking. The static block below fills it once.
     */
    private static final SparseArray<String> ERROR_MESSAGES = new SparseArray<String>();

    static {
        ERROR_MESSAGES.put(R.string.msg_error_psn_maintenance, "ca12");
        ERROR_MESSAGES.put(R.string.msg_error_psn_busy, "ca13");
        ERROR_MESSAGES.put(R.string.msg_error_psn_closed, "ca11");
        ERROR_MESSAGES.put(R.string.msg_error_comp_network_off, "ca63");
        ERROR_MESSAGES.put(R.string.msg_error_server_connect_timeout_suggest, "ca4");
        ERROR_MESSAGES.put(R.string.msg_error_network_connection, "ca1");
        ERROR_MESSAGES.put(R.string.msg_error_while_network_connection, "ca2");
        ERROR_MESSAGES.put(R.string.msg_error_occurred, "ca36");
        ERROR_MESSAGES.put(R.string.msg_error_connect_server_suggest, "ca6");
    }

    /**
     * Set true by the startActivity override and false in onResume and resetState, so onPause
     * pauses the WebView only when this activity has launched another activity since its last
     * resume.
     */
    private boolean isResumed = false;
    /**
     * The single error dialog on screen. showError and showMessage dismiss any earlier instance
     * before creating a new one, and dismissErrorDialog closes it and sets the field to null.
     */
    private CompanionUtilErrorDialog companionHelper;
    /**
     * Counts consecutive runs of handler message 113 that found the screenshot hash unchanged; it
     * goes back to 0 whenever the hash changes.
     */
    private int heapCheckCount = 0;

    /**
     * Console connection and sign-in state. Created and bound in onCreate, paused in onStop,
     * resumed in onStart and unbound in resetState.
     */
    private ConnectManager connectManager;
    /**
     * Request code of the last startActivityForResult call, or -1 when none is outstanding. It is
     * cleared in onResume and at the start of onActivityResult, and onMultiWindowModeChanged reads
     * it to tell the page that a pending code-input screen cannot run in multi-window.
     */
    private int pendingResult = -1;

    /**
     * Holds the load flags, launch parameters, sign-in progress and content version values that
     * lifecycle callbacks, background tasks and handler messages share.
     */
    private WebviewActivityData data;

    /**
     * Connect-error view. showMessage's dialog shows it after OK or cancel, and onButtonRetryClick
     * hides it again.
     */
    private LinearLayout contentLayout2;
    /**
     * Reports screen rotations to the page through rotationListener. Started in onStart, stopped
     * in onStop, refreshed on configuration changes and set to null in resetState, after which
     * returnRotation answers RESULT_FAILED.
     */
    private OrientationHelper photoHelper;
    /**
     * True from the moment a voucher or sign-in code screen is about to launch until its result
     * (308 or 309) arrives or the launch fails. Handler message 113 keeps polling screenshots only
     * while this is set.
     */
    private boolean fadeShown = false;

    /**
     * Receives Facebook login results; onActivityResult hands every result to it before running
     * its own switch.
     */
    private CallbackManager callbackManager;
    /**
     * Static, so the request token from connectTwitter is still available when
     * sendOAuthTwitterResult exchanges the verifier, even if another instance of this activity in
     * the same process handles the callback intent.
     */
    private static RequestToken requestToken = null;
    /**
     * Twitter client. onCreate builds it from a stored access token, and connectTwitter replaces
     * it with a fresh instance before asking for a request token.
     */
    private Twitter twitter;
    /**
     * Records voice and plays it back. startVoiceRecording, finishVoiceRecording, startPlayback
     * and stopPlayback all go through it, and stopPlayback(true) releases it.
     */
    private AudioController audioController;
    /**
     * Wraps the master-account preferences. It is reset and re-initialised on sign-out and stores
     * the master account id that message 109 reads.
     */
    private MasterAccountPrefs accountListener;
    /**
     * Requests and abandons audio focus around recording and playback; this activity is its
     * listener.
     */
    private AudioFocusController audioFocus;
    private WebView webView;
    /**
     * At most one time picker and one date picker exist at a time. Each show method dismisses the
     * previous dialog first, and onNewIntent and resetState dismiss both.
     */
    private TimePickerDialog timePicker;
    private DatePickerDialog datePickerDialog;

    /**
     * Default shared preferences. Several methods open the same default file again through
     * getDefaultSharedPreferences, so writes through either reference land in the same store.
     */
    private SharedPreferences localPrefs;
    /**
     * Application context taken in onCreate. It is used where no activity is needed, such as
     * preferences, device checks and the storage tasks.
     */
    private Context context;

    /**
     * Update progress bar. showUpdateProgress resets it to 0 of 100, and onUpdateProgress only
     * ever moves it upward.
     */
    private ProgressBar progressBar;

    // 進捗アニメーション枠
    private RelativeLayout contentLayout;
    /**
     * Background image. startApplication hides it once the page reports that it started without a
     * load error.
     */
    private RelativeLayout rootLayout;
    /**
     * Splash image. Retry and update progress show it; startApplication and the dismissal of
     * showMessage's dialog hide it.
     */
    private RelativeLayout errorLayout;

    /**
     * Everything meant for the main thread goes through this handler: JavaScript commands (1 and
     * 101), load and record timeouts, fades, screenshot polling and sign-in steps. resetState
     * removes every message code it knows.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

    /**
     * The most recent image conversion task started by convertImage; cancelTasks cancels it.
     */
    private AsyncTask<ImageTaskParams, Void, ActionResult> imageTask;

    /**
     * Callbacks of the group image loader started by startImageLoader. Each request replaces them,
     * and they are set to null once a result has been delivered.
     */
    private LoaderManager.LoaderCallbacks<Integer> loaderCallbacks;
    /**
     * Sign-in tracker created by requestSignIn. It is null while no sign-in runs, and cancelTasks
     * and resetSignInState release it.
     */
    private MediaTracker cookieStore;
    /**
     * Snapshot of the WebView taken before the second screen opens. onNewIntent lays it over the
     * page on return, and message 111 or a tap removes it.
     */
    private Bitmap cachedBitmap = null;

    /**
     * Image request built by startImageLoader and handed to the GroupImageLoader that
     * onCreateLoader creates.
     */
    private ImageRequest pageHelper;

    /**
     * PLAY while a feed-detail page reports playing and audio focus is held. onPause and a hide
     * status switch it back to STOP.
     */
    PlayState playState = PlayState.STOP;
    /**
     * Turned on by setFadeSettings when enable is 1. While it is on, every configuration change
     * runs the fade overlay.
     */
    private boolean activityVisible = false;
    /**
     * Delay in milliseconds between the end of the fade-in and the fade-out message 112;
     * setFadeSettings fills it from the page's fadeInDelay.
     */
    private int timeoutMillis = 3000;
    /**
     * Duration applied to the fade-in animation in onConfigurationChanged; setFadeSettings fills
     * it from the fadeOutDuration parameter.
     */
    private int fadeDuration = 100;
    /**
     * Duration applied to the fade-out animation of message 112; setFadeSettings fills it from the
     * fadeInDuration parameter.
     */
    private int fadeDurationMs = 1000;

    /**
     * Checks the chosen page URL and, on success, posts message 105 to load it.
     */
    private LoadTask loadTask;


    /**
     * Fetches the top JSON; its result goes to prepareWebContent.
     */
    private HttpGetTask loadTask2;
    /**
     * Extra Facebook permission names that isPublishPermission counts as publish permissions,
     * besides names with the publish and manage prefixes.
     */
    private static final Set<String> allowedUrls = createPublishPermissionSet();

    // 画面回転をwebに通知する
    OrientationListener rotationListener = new OrientationListener() {
        @Override
        public void onRotationChanged(int previousRotation, int currentRotation) {
            Logger.info(TAG, "previousRotation:" + previousRotation);
            Logger.info(TAG, "currentRotation:" + currentRotation);
            // Rotation from 0 to 1 gives "previousRotation=0&currentRotation=1".
            String params = "previousRotation=" + previousRotation + "&currentRotation=" + currentRotation;
            // The whole query-style string goes to the page's notifyRotationChanged as one
            // argument.
            sendResult("notifyRotationChanged", params);
        }
    };

    /**
     * Receives the master account id, either from AccountIdFetcher or straight from message 109
     * when an id is already stored. It saves the id and posts message 108, which counts a launch
     * in analytics when the user is signed in.
     */
    private final AccountIdListener accountIdListener = new AccountIdListener() {
        @Override
        public void onAccountIdChanged(String accountId) {
            Logger.debug(TAG, "onAccountIdChanged:" + accountId);
            // Nothing is saved or posted once the activity is finishing.
            if (!isFinishing()) {
                if (accountListener != null) {
                    accountListener.setAccountId(accountId);
                }
                Message message = handler.obtainMessage();
                message.what = 108;
                message.obj = false;
                handler.sendMessage(message);
            }
        }
    };

    // 接続中のみプッシュ通知をwebに渡す
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart and unregistered in onStop, so pushes reach the page only
            // while the activity is started and the console is connected; any other push is
            // ignored here.
            if (connectManager != null) {
                Logger.debug(TAG, "onReceive: state is " + (connectManager.getState() == ConnectState.ConnectMode.CONNECTED));
                if (connectManager.getState() == ConnectState.ConnectMode.CONNECTED && intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        String nParam = extras.getString("NPARAM");
                        String notificationKind = extras.getString("NOTIFICATION_KIND");
                        String onlineId = extras.getString("OID");
                        // sendNativeCommand keeps only the leading run of non-null arguments. A
                        // missing kind therefore sends the call with no arguments, and a missing
                        // online id sends the kind alone.
                        sendResultWithExtras("receivePushNotification", notificationKind, onlineId, nParam);
                    }
                }
            }
        }
    };

    /* message id of the voice recording timeout */
    private static final int TIMEOUT_RECODE_MSG = 102;
    /**
     * Permission rationale dialog. dismissPermissionDialog closes it before a new one opens and
     * during teardown.
     */
    private ClientHandler clientHandler;
    /**
     * True from logInWithPermissions until a Facebook callback arrives; the callbacks answer the
     * page only while it is set and the activity is not finishing.
     */
    private boolean loginPending;
    /**
     * Publish scopes asked for by the last getFbAccessToken call; the login success callback
     * checks the granted token against them.
     */
    private final List<String> publishPermissions = new ArrayList<String>();
  /**
   * Screenshot hash seen by the previous run of message 113.
   */
  private int lastHeapState;
    /**
     * Non-publish scopes asked for by the last getFbAccessToken call; they are used for the
     * read-permission login.
     */
    private final List<String> pendingUrls = new ArrayList<String>();


    /**
     * Playback state of the page's feed-detail view, switched by handlePageStatus.
     */
    private enum PlayState {
        STOP,
        PLAY
    }


    /**
     * On every configuration change, such as a rotation, runs the optional fade overlay, restarts
     * tablet screenshot polling and refreshes the orientation helper.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	if (activityVisible) {
            // Cancels a fade-out still pending from an earlier change, so it cannot start while
            // the new fade-in runs.
            this.handler.removeMessages(112);
            final Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), com.alvilia.psxandroid.R.anim.fade_in);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
					// With the default values the overlay fades in over 100 ms, stays for 3000 ms
					// and then fades out over 1000 ms in message 112.
					WebviewActivity.this.handler.sendMessageDelayed(WebviewActivity.this.handler.obtainMessage(112),
							timeoutMillis);
				}
			});
			// Keeps the overlay fully opaque after the fade-in until message 112 animates it away.
			fadeInAnimation.setFillAfter(true);
			fadeInAnimation.setDuration(fadeDuration);
			LinearLayout l = (LinearLayout) findViewById(com.alvilia.psxandroid.R.id.webview_fade);
			l.setVisibility(View.VISIBLE);
			l.startAnimation(fadeInAnimation);
    	}
    	
        // Only tablets whose connection is not in the PIN passcode state start polling, and
        // message 113 does real work only while fadeShown is set.
        if(DeviceUtil.isTablet(context) == true) {
            // タブレットのみで処理する
            if(isPinPasscodeSet() == false){
                // パスコードが設定されていない場合
                this.handler.removeMessages(113);
                // Removing first keeps a single polling chain, however many changes arrive in a
                // row.
                this.handler.sendMessageDelayed(this.handler.obtainMessage(113), 500);
            }
        }

        //画像表示・選択の回転対応処理
        if(photoHelper != null){
            photoHelper.refresh();
        }
    }

    /**
     * Tells the page about every switch into or out of multi-window mode as TRUE or FALSE.
     */
    @TargetApi(24)
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode){
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        Logger.verbose(TAG, "onMultiWindowModeChanged: " + isInMultiWindowMode);

        // web に通知
        sendResult("notifyMultiWindowModeChanged", isInMultiWindowMode ? "TRUE" : "FALSE" );

        // コード入力はMULTI WINDOW MODEに対応していないため web に通知する
        if( isInMultiWindowMode ){
            // Only the two code-input screens are affected. pendingResult is cleared after
            // reporting, so a further mode change does not report the same screen twice.
            if( pendingResult == REQUEST_CODE_TAKE_VOUCHER_CODE )
            {
                sendResultWithValue(
                        "setResultForTakeVoucherCode",
                        "RESULT_NOT_SUPPORT_MULTI_WINDOW",
                        ""
                );
                pendingResult = -1;
            }
            else if( pendingResult == REQUEST_CODE_SIGN_IN_CODE )
            {
                sendResultWithValue(
                        "setResultForTakeSignInCode",
                        "RESULT_NOT_SUPPORT_MULTI_WINDOW",
                        ""
                );
                pendingResult = -1;
            }
        }

    }

    /**
     * Sets up the window and views, the shared state, the content version checks and the push and
     * social logins, then starts one of two load paths depending on the start URL.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = getApplicationContext();
        Intent intent = getIntent();

        // A second copy of this activity finishes before any field is set up.
        if(isDuplicateActivity(intent)) {
            Logger.info(TAG, "Activity id duplicated ... finish");
            finish();
            return;
        }

        // Window preparation and the no-title request run before setContentView, because the
        // platform requires window features to be requested before content is added.
        DeviceUtil.prepareWindow(this);

        //タイトルを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //レイアウトをステータスバーの下まで広げる
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View mainView = findViewById(android.R.id.content);
            if( mainView != null ){
                // Lets the layout extend under the status bar; the webview layout then sets
                // fitsSystemWindows below, so its content is padded back out from under it.
                mainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }

        //ビューを設定
        setContentView(com.alvilia.psxandroid.R.layout.layout_activity_webview);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final View main = findViewById(com.alvilia.psxandroid.R.id.main_webview_layout);
            if( main != null ) {
                main.setFitsSystemWindows(true);
            }
        }

        //初期化
        webView = (WebView) findViewById(R.id.main_webview);
        progressBar = (ProgressBar) findViewById(R.id.updateProgressBar);
        contentLayout = (RelativeLayout) findViewById(R.id.updateProgressUnit);
        rootLayout = (RelativeLayout) findViewById(R.id.background_image);
        errorLayout = (RelativeLayout) findViewById(R.id.splash_image);
        contentLayout2 = (LinearLayout) findViewById(R.id.connect_error);
        // The listener is the rotationListener field, so rotations reach the page as
        // notifyRotationChanged calls.
        photoHelper = new OrientationHelper(context, rotationListener);
        connectManager = new ConnectManager();
        connectManager.bind(this, this.handler);

        //AppState設定
        AppState.setEnabled(false);
        // AppState is disabled, initialised, reset and cleared before it starts, and this screen
        // is registered with it; resetState unregisters the screen.
        AppState.init();
        AppState.reset();
        AppState.clear();
        AppState.start();
        AppState.registerScreen("WebviewActivity");

        //Loaderを取得しておく
        getLoaderManager().getLoader(1);

        // The console discovery's broadcast address: a setting (the fixed LAN address unless set).
        DiscoveryConfig.broadcastAddress = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("KEY_DISCOVERY_BROADCAST_ADDRESS", "192.168.0.255");

        this.localPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.accountListener = new MasterAccountPrefs(this);
        this.audioController = new AudioController(this);
        this.audioFocus = new AudioFocusController(context, this);
        this.data = new WebviewActivityData();

        // Launch extras count as a first launch only when there is no saved state; after a
        // recreation any held launch target is dropped instead.
        applyLaunchInfo(getIntent(), savedInstanceState == null);

        // Application cache folder. setupWebView uses it, and clearWebContentCache falls back to
        // deleting its ApplicationCache.db when no storage origin is reported.
        data.appCachePath = AppUtils.getCacheDir(this, "cache");

        // The shared discovery id is cleared on every start; only debug builds may set it from the
        // stored discovery filter name.
        ConnectManager.sharedId = null;
        if (DeviceUtil.isDebugMode()) {
            String discoveryFilterName = this.localPrefs.getString("KEY_DISCOVERY_FILTER_NAME", "");
            if (!discoveryFilterName.isEmpty()) {
                Logger.error(TAG, "discoveryFilterName:" + discoveryFilterName);
                ConnectManager.sharedId = discoveryFilterName;
            }
        }

        // Picks the content check mode from the bundled, stored and time-stamped content info;
        // resolveConnectionMode lists the values.
        data.jsonType = resolveConnectionMode();

        // アプリのバージョンが更新されたか確認
        int version = AppUtils.getAppVersionCode(context);
        // A missing key defaults to the current version code, so it reads as unchanged and
        // handleVersionChange does not run.
        int prevodVersion = this.localPrefs.getInt("APP_VERSION", version);

        // When the stored code differs, the new code is saved first and the stored web content
        // info is then dropped, so the top JSON decides the content again.
        if( prevodVersion != version ) {
            SharedPreferences.Editor editor = this.localPrefs.edit();
            editor.putInt("APP_VERSION", version);
            editor.commit();
            // バージョンアップ処理
            handleVersionChange();
        }


        // Passing true lets Play Services show its resolution dialog; here the result only decides
        // what is logged.
        if (checkPlayServices(true)) {
            String regId = GcmPreferences.getRegistrationId(context);
            Logger.info(TAG, "onCreate:current regid[" + regId + "]");
            String onlineId = GcmPreferences.getOnlineId(context);
            Logger.info(TAG, "onCreate:current onlineId[" + onlineId + "]");
        } else {
            Logger.error(TAG, "No valid Google Play Services APK found.");
        }


        // Push display stays off until the page reports a show status through handlePageStatus.
        CustomApplication.setPushEnabled(false);
        initFacebookLogin(context);
        // A stored Twitter token rebuilds the client right away; without one, twitter stays null
        // until connectTwitter runs.
        AccessToken accessToken = TwitterSession.loadAccessToken(context);
        if (accessToken != null) {
            //Twitter4j
            twitter = TwitterSession.createTwitter(accessToken);
        }

        // URLがローカルのindex.htmlの場合とそれ以外の場合で処理を分ける
        if (this.data.url.equals("file:///android_asset/web/index.html")) {
            // The bundled local page gets both clients at once and loads directly, without the top
            // JSON fetch or the URL check.
            try {
                // index.htmlの場合
                setupWebView(this.new PageClient(), new JsActionHandler());
            } catch(Exception e) {
                // WebView初期化時にエラーが発生した場合
                Logger.error(TAG, e.getClass() + ":" + e.getMessage());
                // showError's dialog finishes the activity on OK or cancel, so a failure while
                // setting up the WebView ends the screen.
                showError("80F80D01", e.getClass().getName() + ":" + e.getMessage());
                return;
            }

            Logger.info(TAG, "mWebView.loadUrl[" + this.data.url + "]");
            // Recording the top URL makes onButtonRetryClick choose LoadTask rather than
            // HttpGetTask for this page.
            this.data.jsonWebTopUrl = this.data.url;
            webView.loadUrl(this.data.url);
        } else {
            // Camera起動後のimageUri復元
            if (savedInstanceState != null) {
                Logger.debug(TAG, "savedInstanceState");
                // After a recreation the camera output URI comes back from the saved state, so a
                // photo taken while the activity was gone can still be committed in
                // onActivityResult.
                this.data.cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
                this.data.memoryOut = true;
            }

            // Only a plain WebViewClient is set and no chrome client yet, so the blank page cannot
            // call native actions; WebStorageClient's page finish starts the top JSON fetch.
            try {
                // index.html以外の場合
                setupWebView(this.new WebStorageClient(), null);
            } catch(Exception e) {
                // WebView設定時にエラーが発生した場合
                Logger.error(TAG, e.getClass() + ":" + e.getMessage());
                showError("80F80D01", e.getClass().getName() + ":" + e.getMessage());
                return;
            }

            // The blank page loads only so that its finish event starts the content chain.
            webView.loadUrl("about:blank");

            handler.removeMessages(106);
            // The 30-second timeout (message 106) stops loading and shows the timeout message,
            // unless the blank page finishes first or showError or showMessage remove it.
            handler.sendMessageDelayed(handler.obtainMessage(106), 30000);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.debug(TAG, "onRestoreInstanceState");

        // The camera URI and the re-authentication flag come back here; onCreate reads only the
        // camera URI, and only on its remote-page path.
        this.data.cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
        this.data.needForthAuth = savedInstanceState.getBoolean("isNeedForthAuth", false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.debug(TAG, "onSaveInstanceState");
        if (this.data.cameraImageUri != null) {
            outState.putParcelable("cameraImageUri", this.data.cameraImageUri);
        }
        outState.putBoolean("isNeedForthAuth", data.needForthAuth);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees WebView memory and records the native heap size at that moment as the limit that
        // message 110 compares against.
        if (webView != null) {
            Logger.warn(TAG, "onLowMemory: freeMemory");
            webView.freeMemory();
            this.data.limitHeapSize = Debug.getNativeHeapSize();
        }
    }

    // 該当のActivityが起動済みならtrueを返す
    private boolean isDuplicateActivity(Intent intent) {
        // Returns false when the launch extras set duplicateCheck to false or when this activity
        // is its task's root. Otherwise it asks the task list whether another task already runs
        // this class, and any failure counts as not a duplicate.
        boolean isDuplicate = false;
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null && !extras.getBoolean("duplicateCheck", true)) {
                // 重複チェックしない
                Logger.warn(TAG, "skip duplicate check");
                return false;
            }

        }
        // A task root is never treated as a duplicate.
        if (!isTaskRoot()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Lollipop and later read the app's own task list; older versions scan the
                    // running tasks.
                    isDuplicate = isTaskRootInAppTasks();
                } else {
                    isDuplicate = isTaskRootInStack();
                }
            } catch (Exception e) {
                // 判定に失敗した場合は重複なしとして扱う
            }
        }
        return isDuplicate;
    }

    /**
     * Scans up to 1000 running tasks for the first one whose top activity is this class; only if
     * that task was also started with this class is the launch a duplicate. Later tasks are not
     * examined.
     */
    private boolean isTaskRootInStack() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1000);
        Iterator<ActivityManager.RunningTaskInfo> it = taskList.iterator();
        while (it.hasNext()) {
            ActivityManager.RunningTaskInfo task = it.next();
            String baseName = task.baseActivity.getClassName();
            String topName = task.topActivity.getClassName();
            if (topName.equals(getClass().getName())) {
                // 最初に見つかったタスクのみを判定する
                Logger.info(TAG, "isTaskRoot=" + isTaskRoot() + ",base=" + baseName + ",top" + topName);
                if (baseName.equals(getClass().getName())) {
                    return true;
                }
                break;
            }
        }
        return  false;
    }

    /**
     * True when any of this app's tasks has a base intent naming this class; the first match ends
     * the scan.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isTaskRootInAppTasks() {
        boolean isDuplicate = false;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> taskList = am.getAppTasks();
        for (int i = 0;i < taskList.size();i++) {
            Logger.info(TAG, "" + taskList.get(i).getTaskInfo().baseIntent.getComponent());
            ComponentName component = taskList.get(i).getTaskInfo().baseIntent.getComponent();
            if (component.getClassName().equals(getClass().getName())) {
                isDuplicate = true;
                break;
            }
        }
        return isDuplicate;
    }

    /**
     * Resets launch, launchUrl and launchType on every call. With an isLaunch extra it copies the
     * flag and URL, keeps the launch type and its payload only on a first launch, and otherwise
     * drops any held launch target. onCreate passes isFirs true only without saved state;
     * onNewIntent always passes true.
     */
    private void applyLaunchInfo(Intent intent, boolean isFirs) {
        data.launch = false;
        data.launchUrl = null;
        data.launchType = "";
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("isLaunch")) {
                //get launch info
                data.launch = extras.getBoolean("isLaunch");
                data.launchUrl = extras.getString("url");

                String lt = extras.getString("launchType", "");
                Logger.info(TAG, "getWebInfo launchType:" + lt);
                // Example: a notification intent with isFirs true stores launchType "notification"
                // and replaces launchUrl with the NPARAM extra.
                if (extras.containsKey("launchType") && isFirs) {
                    data.launchType = lt;
                    switch(lt) {
                        // The push parameters replace the url extra, and both jsonData holders are
                        // cleared.
                        case "notification":
                            data.launchUrl = extras.getString("NPARAM");
                            data.notificationKind = extras.getString("NOTIFICATION_KIND");
                            data.notificationOnlineId = extras.getString("OID");
                            data.notificationBadge = extras.getString("badge");
                            data.notificationLocArgs = extras.getString("loc-args", null);
                            data.launchVariousView = null;
                            data.launchFromOther = null;
                            break;
                        // These types need no URL; their jsonData payload is kept in
                        // launchFromOther for handleLaunchTarget to decode.
                        case "home":
                        case "myProfile":
                        case "userProfile":
                            data.launchUrl = null;
                            data.notificationKind = null;
                            data.notificationBadge = null;
                            data.notificationLocArgs = null;
                            data.launchVariousView = null;
                            data.launchFromOther = extras.getString("jsonData", null);
                            break;
                        // Only launchVariousView is set; the notification fields and
                        // launchFromOther keep their earlier values.
                        case "launch-various-view":
                            data.launchVariousView = extras.getString("jsonData", null);
                            break;
                    }
                } else {
                    // A known launch type that arrives when isFirs is false clears a held target;
                    // launchType itself was already reset at the top.
                    switch(lt) {
                        case "notification":
                        case "home":
                        case "myProfile":
                        case "userProfile":
                        case "launch-various-view":
                            //初回以外の起動では起動情報をクリアする
                            Logger.info(TAG, "clearLaunchInfo");
                            clearLaunchTarget((String) null);
                            break;
                    }
                }
            }
        }

    }

    /**
     * Example: with a readable bundled revision the mode is 3 while the JSON check time is still
     * valid and 1 once it has lapsed; without one it is 1 when the stored content info is complete
     * and 0 when it is not. LoadTask and HttpGetTask skip their checks for 3 always and for 1 only
     * while offline.
     */
    private int resolveConnectionMode() {
        if (saveWebContentInfo()) {
            return !isJsonTimeValid() ? 1 : 3;
        } else {
            return !hasValidJsonInfo() ? 0 : 1;
        }
    }

    /**
     * Input for convertImage: the context used for decoding, the name of the page callback that
     * receives the result, and the image URI, which may be null.
     */
    private static class ImageTaskParams {
        public Context context;
        public String name;
        public Uri uri;

        public ImageTaskParams(Context context, String name, Uri uri){
            this.context = context;
            this.name = name;
            this.uri = uri;
        }
    }

    /**
     * Output of convertImage: first holds the image type and second the encoded image data.
     */
    private static class ActionResult {
        public String first, second;

        public ActionResult(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Gets a request token with the app's callback URI, forces a fresh login when no access token
     * is stored, and opens the authorization URL in a browser. Every failure is rethrown as a
     * TwitterException with a short message. oauthTwitter calls it on a background thread.
     */
    private void connectTwitter() throws TwitterException {
        twitter = TwitterSession.getTwitterInstance();
        String message = "";
        try {
            requestToken = twitter.getOAuthRequestToken("com.alvilia.psxandroid.scecompcall://twitter");
            String authUrl = requestToken.getAuthorizationURL();

            // Example: with no stored token, "&force_login=true" is appended to the authorization
            // URL.
            if (TwitterSession.loadAccessToken(context) == null) {
                authUrl = authUrl + "&force_login=true";
            }

            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(authUrl)));

            return;
        } catch (TwitterException e) {
            Logger.warn(TAG, "loadTwitterStatusJson:connectTwitter " + e.getErrorCode());
            message = "loadTwitterStatusJson:connectTwitter " + e.getErrorCode();
            throw new TwitterException(message);
        } catch (ActivityNotFoundException e){
            message = "Error!:" + "ActivityNotFound";
            throw new TwitterException(message);
        } catch (Exception e){
            Class c = e.getClass();
            message = "Error!:" + String.valueOf(c);
            throw new TwitterException(message);
        }

    }

    //TweetをJSON形式で読み込む
    private void loadTweet(final long tweetId) {
        // Fetches the tweet on the thread pool and answers setResultForGetTweet on the main thread
        // with the raw JSON, or with RESULT_FAILED and an empty value.
        AsyncTask<Long, Void, String> task = new AsyncTask<Long, Void, String>(){
            protected String doInBackground(Long ... tweetId) {
                return getTweetJson(tweetId);
            }
            protected void onPostExecute(String json) {
                readRetrieveResult(json);
            }

            // Returns the status's raw JSON, or null when the lookup throws a TwitterException.
            private String getTweetJson(Long ... tweetId){
                String json = null;
                try {
                    twitter4j.Status twitterStatus = twitter.showStatus(tweetId[0]);
                    json = TwitterObjectFactory.getRawJSON(twitterStatus);
                }catch(TwitterException e){
                    Logger.warn(TAG, "loadTwitterStatusJson:TwitterException " + e.getErrorCode());
                }
                return json;
            }

            private void readRetrieveResult(String json){
                if(json != null) {
                    Logger.verbose(TAG, "twitter(json):" + json);
                    sendResultWithValue(
                            "setResultForGetTweet",
                            "RESULT_OK",
                            json
                    );
                } else {
                    sendResultWithValue(
                            "setResultForGetTweet",
                            "RESULT_FAILED",
                            ""
                    );
                }

            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{tweetId});
    }

    /**
     * Options for requestSignIn, which passes animated as "signout", active as "launchBrowser" and
     * finishAfter as "forceAuth" to the sign-in tracker.
     */
    private static class SignInRequest {
        public boolean animated;
        public boolean active;
        public boolean finishAfter;

        public SignInRequest(boolean animated, boolean active) {
            this.animated = animated;
            this.active = active;
            this.finishAfter = false;
        }

        public SignInRequest(boolean animated, boolean active, boolean finishAfter) {
            this.animated = animated;
            this.active = active;
            this.finishAfter = finishAfter;
        }
    }

    /**
     * JSONから取得した情報を格納するためのクラス.
     */
    private static class ResultData {
        // トップURL
        String topUrl = null;

        // rhqUrl
        JSONObject json;
        // バージョン
        float progress;
        // requiredAndroidVersionの1番目の値
        String title;
        // requiredAndroidVersionの2番目の値
        String url;
        // 非対応時のトップURL
        String body;
        // 対応システムバージョン
        String type;
    }

    // reads the revision of the web content bundled in the assets
    private ResultData loadRevisionInfo () {
        // Reads the bundled revision file, parses its text as a float version and returns content
        // info pointing at the bundled index.html, with both native versions "1.0", system version
        // "4.0.0" and no rhq JSON. Returns null when the file is missing or its text is not a
        // number. Example: the text "12.5" gives version 12.5.
        InputStream input = null;
        try {
            // Removing the asset URL prefix leaves the path relative to the assets folder, which
            // AssetManager.open expects.
            String revisionPath = "file:///android_asset/companionAppWeb/revision.txt".replace("file:///android_asset/", "");
            input = getAssets().open(revisionPath);
            // The buffer is sized by available() and filled by a single read.
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            float progress = Float.parseFloat(new String(buffer, "UTF-8"));
            ResultData saveData = new ResultData();
            saveData.topUrl = "file:///android_asset/companionAppWeb/index.html";
            saveData.progress = progress;
            saveData.title = "1.0";
            saveData.url = "1.0";
            saveData.type = "4.0.0";
            saveData.body = saveData.topUrl;
            saveData.json = null;
            return saveData;
        } catch (NumberFormatException e) {
            Logger.e(TAG, e.getClass() + ":" + e.getMessage());
            return null;
        } catch (IOException e) {
            Logger.e(TAG, e.getClass() + ":" + e.getMessage());
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Logger.e(TAG, e.getClass() + ":" + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns true whenever the bundled revision can be read. Its info replaces the stored info
     * only when its version is higher, and the JSON update date is then reset to 0, so
     * isJsonTimeValid reports false and resolveConnectionMode yields 1. Example: stored 12.0 and
     * bundled 12.5 rewrite all seven keys; stored 12.5 leaves them as they are.
     */
    @SuppressLint("CommitPrefEdits")
    private boolean saveWebContentInfo () {
        boolean ret = false;
        ResultData saveData = loadRevisionInfo();
        if (saveData != null) {
            // Only bundled content newer than the stored one replaces its info.
            if (saveData.progress > PreferenceManager.getDefaultSharedPreferences(this).getFloat("WEB_CONTENT_VERSION", 0)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putString("KEY_TOP_URL", saveData.topUrl);
                editor.putFloat("WEB_CONTENT_VERSION", saveData.progress);
                editor.putString("MAX_NATIVE_VERSION", saveData.url);
                editor.putString("MIN_NATIVE_VERSION", saveData.title);
                editor.putLong("KEY_JSON_UPDATE_DATE", 0L);
                editor.putString("SUPPORT_SYS_VERSION", saveData.type);
                editor.putString("UNSUPPORT_TOPURL", saveData.body);
                editor.commit();
                // The bundled info carries no rhq JSON, so WebContentStore receives a null object.
                WebContentStore.save(context, saveData.json);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * True only when the stored app version code equals the running one, the check interval is
     * positive, and the last JSON update lies within that interval before now.
     */
    private boolean isJsonTimeValid () {
        boolean ret = false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int currentSavedVersion = AppUtils.getAppVersionCode(this);
        int registeredVersion = settings.getInt("KEY_APP_VERSION_CODE", Integer.MIN_VALUE);
        if (registeredVersion == currentSavedVersion) {
            // The default interval is 5,400,000 ms, which is 90 minutes; a stored interval of zero
            // or less always forces a new check.
            long checkInterval = settings.getLong("KEY_JSON_CHECK_INTERVAL", 5400000L);
            if (checkInterval > 0) {
                long checkDate = settings.getLong("KEY_JSON_UPDATE_DATE", 0);
                long now = new Date(System.currentTimeMillis()).getTime();
                Logger.i(TAG, "json check date:"+checkDate+","+now);
                // Example: last update at 1,000,000 ms and now at 2,000,000 ms gives a difference
                // of 1,000,000, inside the default interval, so the result is true. A clock set
                // back before the update date gives a negative difference and false.
                if ((now - checkDate) >= 0 && (now - checkDate) < checkInterval) {
                    ret = true;
                }
            }
        } else {
            Logger.w(TAG, "version mismatch[c]:"+currentSavedVersion+" [r]:"+registeredVersion);
        }
        Logger.d(TAG, "checkJsonTimeValid:"+ret);
        return ret;
    }

    /**
     * True only when the stored version is non-zero and the top URL, both native versions, the
     * system version and the unsupported top URL are all non-empty; the last two fall back to
     * "4.0.0" and to the top URL when missing.
     */
    private boolean hasValidJsonInfo () {
        boolean ret = false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        float savedVersion = settings.getFloat("WEB_CONTENT_VERSION", 0);
        String minNativeVersion = settings.getString("MIN_NATIVE_VERSION", "");
        String maxNativeVersion = settings.getString("MAX_NATIVE_VERSION", "");
        String savedTopUrl = settings.getString("KEY_TOP_URL", "");
        String supportVersion = settings.getString("SUPPORT_SYS_VERSION", "4.0.0");
        String unsupportTopUrl = settings.getString("UNSUPPORT_TOPURL", savedTopUrl);
        if ((savedVersion != 0) && !(minNativeVersion.isEmpty()) && !(maxNativeVersion.isEmpty()) && !(savedTopUrl.isEmpty()) && !(supportVersion.isEmpty()) && !(unsupportTopUrl.isEmpty())) {
            ret = true;
        }
        Logger.d(TAG, "checkHasValidJsonInfo:"+ret);
        return ret;
    }

    /**
     * Chooses the content info and builds the final page URL, including any launch URL, then saves
     * the version limits. It shows the update screen when AppIdentity or the app version is
     * unsupported; otherwise it clears stale web cache and starts LoadTask.
     * HttpGetTask.onPostExecute calls it with fetched or skipped data.
     */
    @SuppressLint("CommitPrefEdits")
    private void prepareWebContent (ResultData jsonData) {
        ResultData saveData = null;
        // Fresh JSON with a top URL switches to mode 2 and replaces the stored rhq JSON; a skipped
        // check arrives with an empty topUrl and falls back to the stored preferences.
        if ((jsonData != null) && !(jsonData.topUrl.isEmpty())) {
            saveData = jsonData;
            data.jsonType = 2;
            WebContentStore.clear(context);
            WebContentStore.save(context, saveData.json);
        } else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            saveData = new ResultData();
            saveData.topUrl = settings.getString("KEY_TOP_URL", "");
            saveData.progress = settings.getFloat("WEB_CONTENT_VERSION", 0);
            saveData.title = settings.getString("MIN_NATIVE_VERSION", "");
            saveData.url = settings.getString("MAX_NATIVE_VERSION", "");
            saveData.type = settings.getString("SUPPORT_SYS_VERSION", "4.0.0");
            saveData.body = settings.getString("UNSUPPORT_TOPURL", saveData.topUrl);
            saveData.json = null;
        }

        // Bundled content wins when its version is at least the chosen one. Example: fetched 12.0
        // and bundled 12.0 load the bundled page; fetched 12.5 against bundled 12.0 keeps the
        // fetched one.
        ResultData revisionData = loadRevisionInfo();
        if ((revisionData != null) && (revisionData.progress >= saveData.progress)) {
            saveData = revisionData;
        }

        // resolveTopUrl combines the chosen top URL with topJsonUrl, and the result is also
        // remembered as jsonWebTopUrl, which onUpdateResult stores after a successful update.
        data.url = AppUtils.resolveTopUrl(saveData.topUrl, data.topJsonUrl);
        data.jsonWebTopUrl = data.url;
        // append the launch url unless a launch type is pending
        if (data.launchType.isEmpty()) {
            if (data.launchUrl != null) {
                // Example: a top URL ending in "/app/" with the launch URL "#feed" becomes
                // ".../app#feed".
                if (data.url.endsWith("/")) {
                    data.url = data.url.substring(0, data.url.length() - 1);
                }
                data.url += data.launchUrl;
            }
        } else {
            // With a launch type pending the URL stays plain and the target is held until the page
            // can take it, through handleLaunchTarget or notifyHoldLaunchParameters.
            data.holdNotifyLaunchInfo = true;
        }
        data.jsonWebVersion = saveData.progress;
        // The chosen limits are saved; title is the minimum native version and url the maximum
        // one.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("MIN_NATIVE_VERSION", saveData.title);
        editor.putString("MAX_NATIVE_VERSION", saveData.url);
        editor.putString("SUPPORT_SYS_VERSION", saveData.type);
        editor.putString("UNSUPPORT_TOPURL", saveData.body);
        editor.commit();

        // verify native app version
        PackageManager packageManager = getPackageManager();
        String appVersion = "";
        try {
            appVersion = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, e.getClass() + ":" + e.getMessage());
        }

        // Without AppIdentity support only the update screen is shown and nothing is loaded.
        if (! AppIdentity.isSupported()) {
            setContentView(R.layout.layout_activity_need_application_update);
        } else {
            // pre-check system version
            String deviceVersion = AppUtils.getSystemVersion();
            // A required system version above the device's switches the page to the unsupported
            // top URL. Example: a required "5.0.0" on a device reporting "4.4.2" compares greater
            // than 0.
            if (AppUtils.compareVersions(saveData.type, deviceVersion) > 0) {
                Logger.w(TAG, "unsupport system version:" + deviceVersion);
                data.url = AppUtils.resolveTopUrl(saveData.body, data.topJsonUrl);

            } else {
                // A minimum native version above the installed version name shows the update
                // screen and stops here. Example: minimum "2.1" against installed "2.0".
                if (AppUtils.compareVersions(saveData.title, appVersion) > 0) {
                    setContentView(R.layout.layout_activity_need_application_update);
                    return;
                }
            }

            // The web cache is cleared when the chosen version is newer than the stored one (-1
            // when absent), or when a non-empty stored top URL differs from the chosen one; the
            // mode then drops to 0, so the next checks run again.
            float savedVersion = localPrefs.getFloat("WEB_CONTENT_VERSION", -1);
            boolean clearWebContentFlg = false;
            if (data.jsonWebVersion > savedVersion) {
                Logger.i(TAG, "Web Content need update for web version");
                clearWebContentFlg = true;
            }
            String savedTopUrl = localPrefs.getString("KEY_TOP_URL", "");
            if (! data.jsonWebTopUrl.equals(savedTopUrl) && ! savedTopUrl.isEmpty()) {
                Logger.i(TAG, "Web Content need update for top url");
                clearWebContentFlg = true;
            }
            if (clearWebContentFlg) {
                // A throwaway WebView supplies clearCache; the page's own WebView is configured
                // again right after.
                clearWebContentCache(true, this, new WebView(this));
                data.jsonType = 0;
            }
            setupWebView(new PageClient(), new JsActionHandler());
            loadTask = new LoadTask();
            // LoadTask checks data.url and, when the check passes, message 105 loads it.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.url);
        }
    }

    /**
     * Its View parameter fits a layout onClick handler. It opens the app's store page and only
     * logs when no activity can take the intent.
     */
    public void onButtonNativeUpdate(View view) {
        Logger.d(TAG, "onButtonNativeUpdate");
        try {
            startActivity(AppUtils.createStoreIntent(context, getPackageName()));
        } catch (ActivityNotFoundException e) {
            Logger.i(TAG, "onButtonNativeUpdate: No Activity");
        }
    }

    /**
     * Configures the page WebView for each load path: the client and an optional chrome client, no
     * zoom or wide viewport, application cache under appCachePath, JavaScript and DOM storage with
     * a private database folder, mixed content in compatibility mode from API 21, and web
     * debugging when Logger.DEBUG is set.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(WebViewClient client, WebChromeClient chrome) {
        allowFileUniversalAccess();
        AppUtils.prepareWebView(webView, this);
        webView.setWebViewClient(client);
        // A null chrome client leaves whatever chrome client the WebView already has, as on the
        // blank-page path.
        if (chrome != null) {
            webView.setWebChromeClient(chrome);
        }
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);

        // Application Cache
        webView.getSettings().setAppCacheEnabled(true);
        AppUtils.applyAppCacheSettings(webView);
        webView.getSettings().setAppCachePath(data.appCachePath);

        // WebStorage(LocalStorage, Database)
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // getDir creates the private "localStorage" folder when needed and returns it.
        String dbPath = getDir("localStorage", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(dbPath);

        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // enable web debugging
        if (Logger.DEBUG) {
            enableWebDebugging();
        }
    }

    private void allowFileUniversalAccess() {
        // Lets pages loaded from file URLs access content from any origin.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
    }

    @TargetApi(19)
    private void enableWebDebugging() {
        // The runtime check repeats the annotation's level, since TargetApi only silences the lint
        // warning and does not guard the call.
        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Resets the stored top URL, content version and JSON update date, deletes the cache files,
     * clears the in-memory app and group image caches and the WebView's memory cache, and, when
     * asked and some top URL is known, deletes web storage. Callers afterwards set the mode to 0
     * or reload the page.
     */
    @SuppressLint("CommitPrefEdits")
    private void clearWebContentCache (boolean clearWebStorage, Context ctx, WebView wv) {
        Logger.i(TAG, "Web Content cache clear");
        // Read before the reset below; when nothing is stored it falls back to the current page
        // URL, so storage can still be cleared.
        String savedTopUrl = PreferenceManager.getDefaultSharedPreferences(ctx).getString("KEY_TOP_URL", "");
        if ((savedTopUrl == null) || savedTopUrl.isEmpty()) {
            savedTopUrl = data.url;
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        edit.putString("KEY_TOP_URL", "");
        edit.putFloat("WEB_CONTENT_VERSION", 0);
        edit.putLong("KEY_JSON_UPDATE_DATE", 0);
        edit.commit();
        AppUtils.clearCacheFiles(ctx);

        AppCacheManager.INSTANCE.clear();
        GroupMessageImages.INSTANCE.clear();

        // false clears only the in-memory cache and keeps the disk files, per the WebView API.
        wv.clearCache(false);

        if (clearWebStorage && (savedTopUrl != null) && !savedTopUrl.isEmpty()) {
            // getOrigins answers through a callback, so web storage may still exist when this
            // method returns.
            WebStorage.getInstance().getOrigins(new ValueCallback() {
                @Override
                public void onReceiveValue(Object o) {
                    clearOrigins((Map)o);
                }

                public void clearOrigins(Map origins) {
                    boolean isSucceeded = false;
                    // Every origin is deleted, not only the origin of the top URL.
                    for (Iterator iterator = origins.entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry entry = (Map.Entry)iterator.next();
                        WebStorage.Origin object = (WebStorage.Origin)entry.getValue();
                        Logger.d(TAG, "WebStorage.Origin:"+object.getOrigin());
                        WebStorage.getInstance().deleteOrigin(object.getOrigin());
                        isSucceeded = true;
                    }
                    // When no origin is reported, the application cache database file under
                    // appCachePath is deleted instead.
                    if (! isSucceeded) {
                        String dbPath = data.appCachePath + "/ApplicationCache.db";
                        AppUtils.deleteDatabase(getApplicationContext(), dbPath);
                        Logger.d(WebviewActivity.TAG, "WebStorage delete db");
                    }
                }
            });
        }
    }

    /**
     * Handles an intent delivered to the running instance. While a Twitter login is under way the
     * intent is the OAuth callback; otherwise dialogs close, the second-screen snapshot is shown,
     * an entry animation is chosen, the launch extras are applied and a held launch target is
     * delivered or announced.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.v(TAG, "onNewIntent called: " + intent);
        if (data.twitterProcessing) {
            data.twitterProcessing = false;
            sendOAuthTwitterResult(intent);

        } else {
            dismissProgressDialog();
            dismissPermissionDialog();
            dismissDatePicker();
            dismissTimePicker();

            // The snapshot covers the page for one second (message 111) or until tapped, and is
            // then dropped.
            if (cachedBitmap != null) {
                final ImageView screenShot = (ImageView)findViewById(R.id.webview_screen_shot);
                screenShot.setImageBitmap(cachedBitmap);
                screenShot.setVisibility(View.VISIBLE);
                screenShot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        screenShot.setVisibility(View.INVISIBLE);
                        handler.removeMessages(111);
                        cachedBitmap = null;
                    }
                });
                handler.removeMessages(111);
                handler.sendMessageDelayed(handler.obtainMessage(111), 1000);
            }

            // slide animation
            if (data.needForthAuth) {
                // Re-authentication uses the in-app slide, an SSO launch its own slide, and
                // everything else the default back slide.
                overridePendingTransition(R.anim.slide_in_back_to_main_inapp, R.anim.slide_out_back_to_main_inapp);
                Logger.d(TAG, "ANI: slide_in_back_to_main_inapp, slide_out_back_to_main_inapp");
            } else if (AppUtils.isSsoLaunch(intent.getExtras())) {
                overridePendingTransition(R.anim.slide_in_back_to_main_podracer,R.anim.slide_out_back_to_main_podracer);
                Logger.d(TAG, "ANI: slide_in_back_to_main_podracer, slide_out_back_to_main_podracer");
            } else {
                overridePendingTransition(R.anim.slide_in_back_to_main, R.anim.slide_out_back_to_main);
                Logger.d(TAG, "ANI: slide_in_back_to_main, slide_out_back_to_main");
            }

            // update intent
            applyLaunchInfo(intent, true);

            // The new launch extras have just been applied as a first launch. A sign-in still
            // marked as in progress is closed off in the sign-in manager.
            if (data.signinProcessing || data.signinAsAnotherUserProcessing) {
                SigninManager.INSTANCE.finishSignin();
            }

            // Example: signed in with the page ready, handleLaunchTarget delivers the target and
            // clears the hold, so no notify follows; signed out, the page shows its home tab and
            // then gets notifyHoldLaunchParameters because the hold remains.
            if (data.launch) {
                data.holdNotifyLaunchInfo = true;
                if (data.pageLoadFinished && !(data.needForthAuth)) {
                    if (connectManager.isSignedIn()) {
                        handleLaunchTarget();
                    } else {
                        sendResult("showHomePsnTab", null);
                    }
                }
                if (data.holdNotifyLaunchInfo) {
                    sendResult("notifyHoldLaunchParameters", null);
                }
            }

            // After a store-mode visit to the in-app browser, the page is asked to sign in again.
            if (data.needForthAuth) {
                sendResultWithValue("requestResignin", "TRUE", "TRUE");
            }
        }
    }

    /**
     * Acts only while a target is held. A null type matches any launch type, otherwise only an
     * equal one does; launchVariousView and launchFromOther are left as they are.
     */
    private void clearLaunchTarget (String launchType) {
        if (data.holdNotifyLaunchInfo && ((launchType == null) || data.launchType.equals(launchType))) {
            data.launchType = "";
            data.launchUrl = null;
            data.holdNotifyLaunchInfo = false;
        }
    }

    /**
     * Sends the held target to the page according to its launch type and then clears the hold;
     * without a hold nothing happens. Called when a sign-in ends with RESULT_OK and from
     * onNewIntent when the user is already signed in.
     */
    private void handleLaunchTarget () {
        if (data.holdNotifyLaunchInfo) {
            if (data.launchType.equals("notification")) {
                sendResultWithExtras("launchFromPushNotification", data.notificationKind, data.notificationOnlineId, data.launchUrl);

            } else if (data.launchType.equals("home")) {
                // nothing to do

            } else if (data.launchType.equals("userProfile")) {
                // The jsonData payload is URL-decoded and parsed; absent keys become empty
                // strings, and any failure is only logged while the hold is still cleared below.
                try {
                    String decodeUrl = URLDecoder.decode(data.launchFromOther, "UTF-8");
                    JSONObject json = new JSONObject(decodeUrl);
                    String onlineId = json.has("onlineId") ? json.getString("onlineId") : "";
                    String redirectUri = json.has("redirectUri") ? json.getString("redirectUri") : "";
                    String packageName = json.has("packageName") ? json.getString("packageName") : "";
                    String smcId = json.has("smcid") ? json.getString("smcid") : "";
                    sendResultWithDetails("launchUserProfile", onlineId, redirectUri, packageName, smcId);
                } catch (Exception e) {
                    Logger.e(TAG, e.getClass() + ":" + e.getMessage());
                }

            } else if (data.launchType.equals("myProfile")) {
                try {
                    String decodeUrl = URLDecoder.decode(data.launchFromOther, "UTF-8");
                    JSONObject json = new JSONObject(decodeUrl);
                    String redirectUri = json.has("redirectUri") ? json.getString("redirectUri") : "";
                    String packageName = json.has("packageName") ? json.getString("packageName") : "";
                    String smcId = json.has("smcid") ? json.getString("smcid") : "";
                    sendResultWithExtras("launchMyProfile", redirectUri, packageName, smcId);
                } catch (Exception e) {
                    Logger.e(TAG, e.getClass() + ":" + e.getMessage());
                }

            } else if (data.launchType.equals("launch-various-view")) {
                if (data.launchVariousView != null) {
                    sendResult("launchVariousView", data.launchVariousView);
                }

            } else if (data.launchUrl != null) {
                // Example: "#friends" is sent as "friends".
                if (data.launchUrl.startsWith("#")) {
                    data.launchUrl = data.launchUrl.replaceFirst("#", "");
                }
                sendResult("launchMainView", data.launchUrl);
            }

            clearLaunchTarget(null);
        }
    }

    /**
     * Pauses the WebView when this activity has launched another one, releases audio focus held
     * for page playback, tears everything down when finishing, and ends any recording and
     * playback.
     */
    @Override
    protected void onPause() {
        Logger.d(TAG, "onPause");
        super.onPause();

        if (webView != null) {
            if (isResumed) {
                webView.onPause();
            }

            // Focus is requested and then abandoned straight away, so none is held while paused.
            if (playState != PlayState.STOP) {
                playState = PlayState.STOP;
                requestAudioFocus();
                abandonAudioFocus();
            }
        }

        if (isFinishing()) {
            // resetState also runs in onDestroy, so it can run twice for one finish.
            resetState();
        }

        // The recording is finished rather than dropped, so the page still receives what was
        // recorded; playback stops, but the player is not released.
        finishVoiceRecording();
        stopPlayback(false);
    }

    /**
     * Resumes the WebView, redraws it while a sign-in runs, clears the launch markers and tells
     * the page about the resume.
     */
    @Override
    protected void onResume() {
        Logger.d(TAG, "onResume");
        super.onResume();
        // resume web view
        if (webView != null) {
            webView.onResume();
            if (data.signinProcessing || data.signinAsAnotherUserProcessing) {
                webView.invalidate();
            }
        }

        isResumed = false;
        pendingResult = -1;
        AppState.onResumed();

        setAppEvent("Resume");

        CustomApplication.setGcmEnabled(true);

        // A Twitter login still flagged here came back without a callback intent, since
        // onNewIntent runs before onResume and would have cleared the flag; the page hears
        // RESULT_CANCELED.
        if (data.twitterProcessing) {
            data.twitterProcessing = false;
            sendResultWithValue("setResultForOAuthTwitter", "RESULT_CANCELED", null);
        }
    }

    /**
     * Stops orientation and connection updates and push delivery, reports a suspend to the page,
     * and pauses the WebView.
     */
    @Override
    protected void onStop() {
        Logger.d(TAG, "onStop");
        super.onStop();

        if (photoHelper != null) {
            photoHelper.stop();
        }
        if (connectManager != null) {
            connectManager.pause();
        }

        unregisterNotificationReceiver();

        setAppEvent("Suspend");

        CustomApplication.setGcmEnabled(false);

        if (webView != null) {
            webView.onPause();
        }
    }
    
	/**
	 * Mirror of onStop: clears the stored screenshot and its hash, restarts orientation and
	 * connection updates, registers the push receiver, resumes the WebView and reports a resume.
	 */
	@Override
	protected void onStart() {
		Logger.debug(TAG, "onStart");
		super.onStart();
		
		// The token and sequence hold the bitmap and hash that saveScreenshot stores.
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

        // setAppEvent drops a second "Resume" sent within a second, which is what happens when
        // onStart and onResume run back to back.
        setAppEvent("Resume");
		CustomApplication.setGcmEnabled(true);
	}

	/**
	 * Hides the window and tears down through resetState before the framework destroys the
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		Logger.debug(TAG, "onDestroy");		
		this.setVisible(false);

        resetState();
		super.onDestroy();
	}
	

	/**
	 * Marks that another activity was launched, so the next onPause also pauses the WebView;
	 * startActivityForResult is overridden separately and does not set the mark.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		this.isResumed = true;
	}

	/**
	 * Records the request code so onMultiWindowModeChanged can tell which screen is pending.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		this.pendingResult = requestCode;
	}
	
	/**
	 * Retries a failed load. It clears the web cache after a failed update, resets the load flags,
	 * recomputes the mode, shows the splash and reconfigures the WebView; it then checks the known
	 * top URL with LoadTask or, when none is known yet, fetches the top JSON again.
	 */
	public void onButtonRetryClick(View view) {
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

		if (!this.data.jsonWebTopUrl.isEmpty()) {
			this.loadTask = new LoadTask();
			this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.data.url);	
		} else {
			this.loadTask2 = new HttpGetTask();
			this.loadTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");	
		}
	}


	/**
	 * Consumes the back key's down event; other keys and the back key's up event go to the default
	 * handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		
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
				// A loaded remote page decides what back means through its own goBack handler;
				// during a load error or an update the task simply moves to the background.
				sendResult("goBack", "");
			} else {
				moveTaskToBackground();
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		
		return result;
	}
	
	/**
	 * Lollipop and later ask isDestroyed; older versions use isFinishing instead.
	 */
	private boolean isActivityDestroyed() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? isDestroyed() : isFinishing();
	}
	
	/**
	 * Destroys the WebView only once the activity counts as destroyed; otherwise loading stops and
	 * both clients are detached, so no further page callback reaches the closing activity.
	 */
	private void destroyWebView() {
		if (webView != null) {
			if (isActivityDestroyed()) {
			    RelativeLayout layout;
			    layout = (RelativeLayout) findViewById(R.id.main_webview_layout);
			    if (layout != null){
			        // The WebView is removed from its parent before destroy, since WebView.destroy
			        // expects a detached view.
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
	
	/**
	 * Cancels both load tasks and the image task, releases the sign-in tracker and destroys the
	 * group image loader.
	 */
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
		 getLoaderManager().destroyLoader(1);
	}
	
	/**
	 * Stops media, removes every known handler message, cancels tasks, destroys the WebView,
	 * closes dialogs, unbinds the connection, unregisters the screen and restarts the application
	 * state. Called from onPause when finishing and again from onDestroy.
	 */
	private void resetState() {
		
		// stop media, sessions and pending timers
		finishVoiceRecording();
    	stopPlayback(true);
    	// Every message code the handler knows is removed, so no delayed timer fires into a
    	// torn-down activity.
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
		
		AppState.unregisterScreen("WebviewActivity");
		this.photoHelper = null;
    	this.isResumed = false;
		
		CustomApplication.clearGcmToken();		
		CustomApplication.resetSequence();

		CustomApplication.restart(context, false);
	}

	/**
	 * Passes the request and the current connection state to a sign-in tracker. An auto sign-in
	 * after an earlier success (status 2) restarts the existing tracker; otherwise a sign-out
	 * first clears account data and disconnects, and a new tracker replaces any old one. Results
	 * arrive in onSignInEvent.
	 */
	private void requestSignIn(SignInRequest req) {
		Bundle args = new Bundle(1);
		args.putBoolean("signout", req.animated);
		args.putBoolean("launchBrowser", req.active);
		args.putBoolean("forceAuth", req.finishAfter);
		args.putBoolean("isSignin", connectManager.isSignedIn());
		args.putString("npName", connectManager.getDeviceName());
		// Example: requestAutoSignin, which opens no browser, after a successful auto sign-in
		// reuses the tracker instead of creating a new one.
		if (!req.active && cookieStore != null && data.signinStatus == 2) {
			cookieStore.start();
		} else {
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
	
	/**
	 * Packs four values into one string so that sendSignInResult, which wraps its mode in single
	 * quotes, emits four JavaScript arguments; a group of "-1" becomes empty. Example:
	 * "RESULT_FAILED_TIMEOUT", "0", "-1" and "other" give
	 * setResultForSignin('RESULT_FAILED_TIMEOUT','0','','other').
	 */
	private void sendSignInResultScript(boolean signout, boolean requested, String mode, String code, String group, String type) {

		String code2;
		if (group != null && group.equals(Integer.toString(-1))) {
			code2 = "";
		} else {
			code2 = group;
		}
		// for webview
		String expr = mode + "','" + code + "','" + code2 + "','" + type;
		
		sendSignInResult(signout, requested, expr);
	}

	/**
	 * Updates the sign-in status, tells the page whether a sign-in or sign-out finished, and
	 * follows up: it notifies the connection of a sign-out, delivers a held launch target, and
	 * registers or unregisters push. Nothing reaches the page while it is not loaded or no sign-in
	 * is in progress; both progress flags are then cleared.
	 */
	private void sendSignInResult(boolean signout, boolean requested, String mode) {
		Logger.info(TAG, "sendSigninResult[" + mode + "]" 
								+ "[" + data.signinProcessing + "]"
								+ "[" + data.signinAsAnotherUserProcessing + "]");

		// The status returns to 0, except that an auto sign-in (1) ending with RESULT_OK leaves 2,
		// so the next auto sign-in can reuse its tracker.
		int status = data.signinStatus;
		data.signinStatus = 0;
		if (mode.equals("RESULT_OK") && status == 1) {
			data.signinStatus = 2; 
		}
		
		if (!data.pageLoadFinished 
				|| (data.signinProcessing == false && data.signinAsAnotherUserProcessing == false)) {
			Logger.debug(TAG, "sendSigninResult canceled");			
			data.signinProcessing = false;
			data.signinAsAnotherUserProcessing = false;
			return;
		}
		
		// Only a sign-out started as "sign in as another user" answers setResultForSignout;
		// everything else answers setResultForSignin.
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

		// A sign-out is reported to the connection when it succeeded or when no user is signed in
		// any more.
		if (signout && (mode.equals("RESULT_OK") || !connectManager.isSignedIn())) {
			connectManager.notifySignout();
		}
		if (mode.equals("RESULT_OK")) {
			handleLaunchTarget();
		}
	    // In the script form the mode ends with the server type, so only a plain RESULT_OK clears
	    // the account-updated mark.
	    if (mode.endsWith("RESULT_OK")) {
			AccountChangeWatchService.setAccountUpdated(context, false);
		}

		// Push registration follows the result only when Play Services are available; no dialog is
		// shown from here.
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
		// Each call replaces imageTask, so cancelTasks cancels only the most recent conversion.
		imageTask = new AsyncTask<ImageTaskParams, Void, ActionResult>() {
			@Override
			protected ActionResult doInBackground(ImageTaskParams... args) {
				Logger.debug(TAG, "convertImageTask doInBackground...");
				// A null URI, as after a cancelled pick, yields no result, and the page then gets
				// an empty string.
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
				// A cancelled task sends nothing, so the page gets no answer for it.
				if (isCancelled()) {
					Logger.debug(TAG, "convertImageTask onPostExecute isCancelled end");
				} else {
					String value;
					// Example: type "png" with data "AAAA" gives "png,AAAA"; data starting with
					// "error:" or missing gives "png,"; no type gives "".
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
		imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ImageTaskParams[]{taskParams});
	}

	/**
	 * Exchanges the callback's oauth_verifier for an access token on the thread pool, saves the
	 * token on success and clears the session on failure; an intent without a verifier fails at
	 * once.
	 */
	private void sendOAuthTwitterResult(Intent intent) {
		Logger.info(TAG, "sendOAuthTwitterResult" + intent);
		if (intent != null && intent.getStringExtra("oauth_verifier") != null) {
			String verifier = intent.getStringExtra("oauth_verifier");
			new AsyncTask<String, Void, AccessToken>() {
				@Override
				protected AccessToken doInBackground(String... args) {
					AccessToken accessToken;
					try {
						// Uses the static request token that connectTwitter saved.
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
						WebviewActivity.this.sendResultWithValue("setResultForOAuthTwitter", "RESULT_OK", null);
						Logger.info(TAG, "Twitter oauth OK");
						TwitterSession.saveAccessToken(WebviewActivity.this.context, token);
					} else {
						WebviewActivity.this.sendResultWithValue("setResultForOAuthTwitter", "RESULT_FAILED", null);
						Logger.info(TAG, "Twitter oauth NG");
						TwitterSession.clearSession(WebviewActivity.this.context);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{verifier});
		} else {
			sendResultWithValue("setResultForOAuthTwitter", "RESULT_FAILED", null);
		}
	}

	// notifies the page of an app event; repeats of the same event within one second are ignored
	private void setAppEvent(String event) {
		// Example: "Resume" at 0 ms and again at 500 ms sends one call; "Resume", "Suspend" and
		// "Resume" within one second send three, because only a repeat of the last event is
		// dropped. Nothing is sent before the page has loaded.
		if (data.pageLoadFinished) {
			Logger.debug(TAG, "setAppEvent: " + event);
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
    	// Routes a permission answer by request code: 200 voice, 102 and 103 camera, 101 sign-in
    	// code, 100 voucher code, and 300 and 301 the sign-in permissions requested from
    	// onSignInEvent. A denial is reported where the action has a result callback, and the
    	// rationale dialog appears only when the system says a rationale should be shown.
    	Logger.info(TAG, "onRequestPermissionsResult[" + requestCode + "]");

    	boolean granted = PermissionUtil.isGranted(grantResults);
    	boolean rational = PermissionUtil.shouldShowRationale(this, permissions);
    	
    	switch (requestCode) {
    	// After the microphone is granted, the page gets RESULT_OK first and then an empty voice
    	// result if recording cannot start.
    	case 200:
    		if (granted) {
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
    	// A denied camera for a photo sends no result to the page; at most the rationale dialog
    	// appears.
    	case 102:
    		if (granted) {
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
    	// Same handling as code 102 for the take-and-edit flow.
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
    	// A denial answers RESULT_CANCELED; a grant that still fails to open the input screen
    	// answers RESULT_FAILED.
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
        // Granted, the sign-in is requested again with a browser; denied, the sign-in ends as
        // cancelled. Code 301 does the same for a sign-out.
        case 300:
            if (granted) {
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

    /**
     * Dispatches activity results by request code. The parameter data is the result intent and
     * hides the shared state field, which is reached here as this.data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(TAG, "onActivityResult[" + requestCode + "][" + resultCode + "]");
        super.onActivityResult(requestCode, resultCode, data);
        // Any result ends the pending request.
        pendingResult = -1;
        if (callbackManager != null) {
            // Every result is also handed to the Facebook callback manager.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            // Photo pick: the picked URI, or null after a cancel, is converted and sent to
            // setResultForSelectPhoto, but only once the page has loaded.
            case 300:
                Uri finalUri = null;
                if (data != null && resultCode == RESULT_OK) {
                    finalUri = data.getData();
                }
                if (this.data.pageLoadFinished) {
                    convertImage(new ImageTaskParams(context, "setResultForSelectPhoto", finalUri));
                }
                break;
            // Camera capture: a taken photo is committed and added to the media scanner; otherwise
            // the prepared file is deleted and the URI cleared, so the page receives an empty
            // result.
            case 301:
                if (resultCode == RESULT_OK && this.data.cameraImageUri != null) {
                    ImageFileHelper.commitImage(context, this.data.cameraImageUri);
                    AppUtils.scanMediaFile(context, this.data.cameraImageUri.getPath());
                } else if (this.data.cameraImageUri != null) {
                    ImageFileHelper.deleteImage(context, this.data.cameraImageUri);
                    this.data.cameraImageUri = null;
                }
                if (this.data.pageLoadFinished) {
                    convertImage(new ImageTaskParams(context, "setResultForTakePicture",
                            this.data.cameraImageUri));
                }
                this.data.cameraImageUri = null;
                break;
            // Take-and-edit: a taken photo with a known extension opens the crop screen (type 302,
            // 440 by 440, result code 304), while a cancel only logs. The URI field is cleared
            // afterwards, but the crop intent already carries it.
            case 302:
                String takePhotoName = null;
                if (resultCode == RESULT_OK && this.data.cameraImageUri != null) {
                    takePhotoName = ImageSaver.getExtension(this.data.cameraImageUri,
                            getContentResolver());
                    ImageFileHelper.commitImage(context, this.data.cameraImageUri);
                    AppUtils.scanMediaFile(context, this.data.cameraImageUri.getPath());
                } else if (this.data.cameraImageUri != null) {
                    ImageFileHelper.deleteImage(context, this.data.cameraImageUri);
                    this.data.cameraImageUri = null;
                }
                if (this.data.pageLoadFinished) {
                    if (takePhotoName != null) {
                        try {
                            Intent cropIntent = new Intent(this, ActivityResolver.getImageEditActivityClass(this));
                            Bundle bundle = new Bundle();
                            bundle.putInt("type", 302);
                            bundle.putParcelable("Uri",
                                    this.data.cameraImageUri);
                            bundle.putInt("width", 440);
                            bundle.putInt("height", 440);
                            bundle.putBoolean("isCamera", true);
                            cropIntent.putExtras(bundle);
                            cropIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivityForResult(cropIntent, 304);
                        } catch (Exception localException7) {
                            Logger.error(TAG, "Error:"
                                    + localException7.getClass());
                            sendResult("setResultForTakeEditPicture", "");
                        }
                    } else {
                        Logger.info(TAG, "setResultForTakeEditPicture[RESULT_CANCELED]");
                    }
                }
                this.data.cameraImageUri = null;
                break;
            // Pick-and-edit: images smaller than 128 by 128 are refused with "error:invalid image
            // size", and other images open the crop screen with type 303.
            case 303:
                Uri takePhotoUri = null;
                if (data != null && resultCode == RESULT_OK) {
                    takePhotoUri = data.getData();
                }
                if (takePhotoUri != null) {
                    try {
                        if (!AppUtils.isValidImageSize(data.getData(), getContentResolver(),
                                128, 128)) {
                            sendResult("setResultForSelectEditPhoto", "error:invalid image size");
                            break;
                        }
                        Intent cropIntent = new Intent(this, ActivityResolver.getImageEditActivityClass(this));
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", 303);
                        bundle.putInt("width", 440);
                        bundle.putInt("height", 440);
                        bundle.putParcelable("Uri", data.getData());
                        bundle.putBoolean("isCamera", false);
                        cropIntent.putExtras(bundle);
                        cropIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivityForResult(cropIntent, 304);
                    } catch (Exception localException9) {
                        Logger.error(TAG, "Error:" + localException9.getClass());
                        sendResult("setResultForSelectEditPhoto", "error:no support");
                    }
                }
                break;
            // Crop result: the cropped bytes are Base64 encoded without line breaks and sent as
            // "png,<data>". The type echoed in the result intent picks the callback, and a cancel
            // only logs.
            case 304:
                String savePhotoName = null;
                if (data != null && resultCode == RESULT_OK) {
                    savePhotoName = Base64.encodeToString(
                            data.getByteArrayExtra("ByteImage"), Base64.NO_WRAP);
                }
                int reqType = data != null ? data.getIntExtra("type", 0) : 0;
                switch (reqType) {
                    case 302:
                        if (resultCode == RESULT_CANCELED) {
                            Logger.info(TAG, "setResultForTakeEditPicture[RESULT_CANCELED]");
                            break;
                        }
                        if (savePhotoName != null && !savePhotoName.startsWith("error:")) {
                            sendResult("setResultForTakeEditPicture", "png," + savePhotoName);
                        } else {
                            sendResult("setResultForTakeEditPicture", "");
                            Logger.error(TAG, "setResultForTakeEditPicture[extension is null]");
                        }
                        break;
                    case 303:
                        if (resultCode == RESULT_CANCELED) {
                            Logger.info(TAG, "setResultForSelectEditPhoto[RESULT_CANCELED]");
                        } else if (savePhotoName != null) {
                            sendResult("setResultForSelectEditPhoto", "png," + savePhotoName);
                        } else {
                            Logger.warn(TAG,
                                    "setResultForSelectEditPhoto[error:no support]");
                            sendResult("setResultForSelectEditPhoto", "error:no support");
                        }
                        break;
                }
                break;
            // Voucher code: a code extra is sent with RESULT_OK, or an empty string when it was
            // typed on the keyboard; cancel sends RESULT_CANCELED, resultCode 3 maps to
            // RESULT_NOT_SUPPORT_MULTI_WINDOW under a pendingResult check, and 2 or any other code
            // sends RESULT_FAILED.
            case 308:
                this.fadeShown = false;
                String result = "";
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getStringExtra("code") != null) {
                        result = data.getStringExtra("code");
                        Logger.info(TAG, "setResultForTakeVoucherCode[RESULT_OK]");
                    } else {
                        Logger.info(TAG,
                                "setResultForTakeVoucherCode[RESULT_OK] input keyboard");
                    }
                    sendResultWithValue("setResultForTakeVoucherCode", "RESULT_OK",
                            result);
                } else if (resultCode == RESULT_CANCELED) {
                    sendResultWithValue("setResultForTakeVoucherCode", "RESULT_CANCELED",
                            result);
                    Logger.info(TAG, "setResultForTakeVoucherCode[RESULT_CANCELED]");
                } else if (resultCode == 3) {
                    if (pendingResult != -1) {
                        sendResultWithValue("setResultForTakeVoucherCode",
                                "RESULT_NOT_SUPPORT_MULTI_WINDOW", "");
                        Logger.info(TAG,
                                "setResultForTakeVoucherCode[RESULT_NOT_SUPPORT_MULTI_WINDOW]");
                    }
                } else if (resultCode == 2) {
                    sendResultWithValue("setResultForTakeVoucherCode", "RESULT_FAILED", result);
                    Logger.info(TAG, "setResultForTakeVoucherCode[RESULT_FAILED]");
                } else {
                    sendResultWithValue("setResultForTakeVoucherCode", "RESULT_FAILED", result);
                    Logger.info(TAG, "setResultForTakeVoucherCode[RESULT_FAILED UNKNOWN]");
                }
                break;
            // Sign-in code: same mapping as the voucher code, answered through
            // setResultForTakeSignInCode.
            case 309:
                this.fadeShown = false;
                String result2 = "";
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getStringExtra("code") != null) {
                        result2 = data.getStringExtra("code");
                        Logger.info(TAG, "setResultForTakeSignInCode[RESULT_OK]");
                    } else {
                        Logger.info(TAG,
                                "setResultForTakeSignInCode[RESULT_OK] input keyboard");
                    }
                    sendResultWithValue("setResultForTakeSignInCode", "RESULT_OK", result2);
                } else if (resultCode == RESULT_CANCELED) {
                    sendResultWithValue("setResultForTakeSignInCode", "RESULT_CANCELED",
                            result2);
                    Logger.info(TAG, "setResultForTakeSignInCode[RESULT_CANCELED]");
                } else if (resultCode == 3) {
                    if (pendingResult != -1) {
                        sendResultWithValue("setResultForTakeSignInCode",
                                "RESULT_NOT_SUPPORT_MULTI_WINDOW", "");
                        Logger.info(TAG,
                                "setResultForTakeSignInCode[RESULT_NOT_SUPPORT_MULTI_WINDOW]");
                    }
                } else if (resultCode == 2) {
                    sendResultWithValue("setResultForTakeSignInCode", "RESULT_FAILED", result2);
                    Logger.info(TAG, "setResultForTakeSignInCode[RESULT_FAILED]");
                } else {
                    sendResultWithValue("setResultForTakeSignInCode", "RESULT_FAILED", result2);
                    Logger.info(TAG, "setResultForTakeSignInCode[RESULT_FAILED UNKNOWN]");
                }
                break;
            // PIN and passcode screens: once the page has loaded, the result code and its
            // errorDetail extra (0 when absent) go back to the connection.
            case 256:
            case 257:
                if (this.data.pageLoadFinished) {
                    int errorDetail = data != null && data.getExtras() != null
                            ? data.getExtras().getInt("errorDetail") : 0;
                    connectManager.setPinPassResult(resultCode, errorDetail);
                }
                break;
        }
    }

    /**
     * Takes audio focus, starts recording with an error listener that reports an empty result, and
     * arms a ten-minute (600,000 ms) timeout through message 102. If recording does not start,
     * including when it throws, the focus is given back and false is returned.
     */
    private boolean startVoiceRecording() {
        boolean result = false;
        requestAudioFocus();

        // On record error
        MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {

            @Override
            public void onError(MediaRecorder arg0, int arg1, int arg2) {
                sendResult("setResultForRecordVoice", "");
                finishVoiceRecording();
                abandonAudioFocus();
            }
        };
        try {
            result = audioController.startRecording(errorListener);
        } catch (Exception localException) {
        }
        if (result) {
            this.handler.sendMessageDelayed(this.handler.obtainMessage(TIMEOUT_RECODE_MSG),
                    600000L);
        } else {
            abandonAudioFocus();
        }
        return result;
    }

    /**
     * Does nothing unless a recording runs. Otherwise it gives the focus back, stops, cancels the
     * timeout and sends the recorded data, or an empty string when stopping or reading fails.
     */
    private void finishVoiceRecording() {
        if (audioController == null || !audioController.isRecording()) {
            return;
        }
        abandonAudioFocus();
        if (audioController.stopRecording()) {
            handler.removeMessages(TIMEOUT_RECODE_MSG);
            String result = audioController.getRecordedData();
            if (result != null) {
                sendResult("setResultForRecordVoice", result);
            } else {
                sendResult("setResultForRecordVoice", "");
            }
        } else {
            sendResult("setResultForRecordVoice", "");
        }
    }

    /**
     * Takes focus before playing and gives it back when playback does not start.
     */
    private boolean startPlayback(MediaPlayer.OnCompletionListener completionListener) {
        boolean result = false;
        requestAudioFocus();
        result = audioController.startPlaying(completionListener);
        if (!result) {
            abandonAudioFocus();
        }
        return result;
    }

    /**
     * Gives focus back while playing, tells the page "stopPlay" when something was stopped, and
     * releases the player when completely is true, as resetState asks.
     */
    private void stopPlayback(boolean completely) {
        if (audioController == null) {
            return;
        }

        if (audioController.isPlaying()) {
            abandonAudioFocus();
        }

        if (audioController.stopPlaying()) {
            sendResult("setResultForPlayVoice", "stopPlay");
        }

        if (completely) {
            audioController.release();
        }
    }

    private boolean requestAudioFocus() {
        return audioFocus.requestFocus();
    }

    private boolean abandonAudioFocus() {
        return audioFocus.abandonFocus();
    }

    @Override
    public void onGainedAudioFocus() {
        Logger.debug(TAG, "onGainedAudioFocus:");
    }

    /**
     * Any loss, transient or not, gives the focus up; this method does not stop playback or
     * recording.
     */
    @Override
    public void onLostAudioFocus(boolean isTransientLoss) {
        Logger.debug(TAG, "onLostAudioFocus: " + isTransientLoss);
        abandonAudioFocus();
    }

    private boolean isPinPasscodeNotSet() {
        return !isPinPasscodeSet();
    }

    /**
     * True only when the connection exists and is in the PIN passcode state.
     */
    private boolean isPinPasscodeSet() {
        if (connectManager != null) {
            ConnectState.ConnectMode mode = connectManager.getState();
            return (ConnectState.ConnectMode.PIN_PASSCODE == mode);
        }
        return false;
    }

    /**
     * Marks the account as updated, clears signed-in data and tells the page it was signed out;
     * handler messages 2 and 3 pass their reason object in here.
     */
    private void signOut(Object reason) {
        AccountChangeWatchService.setAccountUpdated(context, true);
        clearInfoOnSignout(reason);
        sendResult("setSignout", "true");
    }

    private void clearInfoOnSignout(Object reason) {
        Context ctx = WebviewActivity.this.context;
        // Push is unregistered and its registration for the current device name removed, push and
        // settings data cleared, account preferences reset and the sign-in state and tracker
        // dropped, all before the profile data is deleted below.
        unregisterGcm();

        GcmPreferences.removeRegistration(connectManager.getDeviceName(), ctx);
        GcmPreferences.clear(ctx);

        SettingsInitializer.INSTANCE.clear();

        if (accountListener != null) {
            accountListener.reset();
            accountListener.init();
        }
        resetSignInState();
        // A null reason, or any object that is not an account event, always clears user data. An
        // account event clears it only for ACCOUNT_REMOVED or INSTANCE_INVALIDATED.
        if (reason != null
                && reason instanceof SessionInitializer.Event) {
            SessionInitializer.Event resaon = (SessionInitializer.Event) reason;
            Logger.debug(TAG, "clearInfoOnSignout:" + resaon);
            if (resaon == SessionInitializer.Event.ACCOUNT_REMOVED
                    || resaon == SessionInitializer.Event.INSTANCE_INVALIDATED) {
                new com.alvilia.psxandroid.provider.ProviderHelper(WebviewActivity.this.getContentResolver())
                        .delete((String) null);
            }
        } else {
            new com.alvilia.psxandroid.provider.ProviderHelper(WebviewActivity.this.getContentResolver())
                    .delete((String) null);
        }
    }

    /**
     * Builds the set once with an anonymous HashSet subclass and wraps it read-only.
     */
    private static Set<String> createPublishPermissionSet() {
        return Collections.unmodifiableSet(new HashSet<String>() {
            {
                add("ads_management");
                add("create_event");
                add("rsvp_event");
            }
        });
    }

    /**
     * Example: "publish_actions" and "manage_pages" count by prefix, "rsvp_event" counts by the
     * set, and "email" does not; null never counts.
     */
    private boolean isPublishPermission(final String permission) {
        return permission != null && (permission.startsWith("publish")
                || permission.startsWith("manage") || allowedUrls.contains(permission));
    }

    /**
     * Registers one Facebook callback for this activity; each outcome answers
     * setResultForGetFBAccessToken only while a login is pending and the activity is not
     * finishing. A success whose token lacks requested publish permissions starts a login for them
     * instead of answering.
     */
    private void initFacebookLogin(Context context) {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        com.facebook.AccessToken accessToken = loginResult.getAccessToken();
                        Logger.info(TAG, "LoginManager onSuccess:" + accessToken);
                        if (isActive()) {
                            if (!publishPermissions.isEmpty()
                                    && !AppUtils.hasAllPermissions(publishPermissions,
                                    accessToken.getPermissions())) {
                                Logger.info(TAG, "requestNewPermissionsFacebook(publish permission)");
                                logInWithPermissions(publishPermissions);
                            } else if (accessToken != null) {
                                String token = accessToken.getToken();
                                sendResultWithValue("setResultForGetFBAccessToken",
                                        "RESULT_OK", token);
                            } else {
                                sendResultWithValue("setResultForGetFBAccessToken",
                                        "RESULT_FAILED", null);
                            }
                        }
                        loginPending = false;
                    }

                    @Override
                    public void onCancel() {
                        Logger.info(TAG, "Facebook onCancel");
                        if (isActive()) {
                            sendResultWithValue("setResultForGetFBAccessToken",
                                    "RESULT_CANCELED", null);
                        }
                        loginPending = false;
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Logger.error(TAG, "LoginManager onError:" + exception);
                        if (isActive()) {
                            sendResultWithValue("setResultForGetFBAccessToken",
                                    "RESULT_FAILED", null);
                        }
                        loginPending = false;
                    }

                    private boolean isActive() {
                        return !isFinishing() && loginPending;
                    }
                });
    }

    /**
     * Marks a login as pending, then logs in with publish permissions when any requested
     * permission is one and with read permissions otherwise; an UnsupportedOperationException is
     * only logged.
     */
    private void logInWithPermissions(List<String> permissions) {
        loginPending = true;

        boolean isPublishPermissionExist = false;
        for (String s : permissions) {
            if (isPublishPermission(s)) {
                isPublishPermissionExist = true;
                break;
            }
        }
        try {
            if (isPublishPermissionExist) {
                Logger.info(TAG, "logInWithPublishPermissions");
                LoginManager.getInstance().logInWithPublishPermissions(this, permissions);
            } else {
                Logger.info(TAG, "logInWithReadPermissions");
                LoginManager.getInstance().logInWithReadPermissions(this, permissions);
            }
        } catch (UnsupportedOperationException error) {
            Logger.error(TAG, error.getClass() + ":" + error.getMessage());
        }
    }

    /**
     * Creates the camera's output URI and keeps it in cameraImageUri, which onSaveInstanceState
     * saves and onActivityResult commits or deletes.
     */
    private Intent createPhotoCaptureIntent() {
        data.cameraImageUri = ImageFileHelper.createImageUri(context);

        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, data.cameraImageUri);
        return intent;
    }

    /**
     * Returns false when no camera app can be started; the result comes back with code 301.
     */
    private boolean startTakePicture() {
        try {
            startActivityForResult(createPhotoCaptureIntent(), 301);
            return true;
        } catch (ActivityNotFoundException error) {
            Logger.error(TAG, error.getClass() + ":" + error.getMessage());
        } catch (Exception error) {
            Logger.error(TAG, error.getClass() + ":" + error.getMessage());
        }
        return false;
    }

    /**
     * Same as startTakePicture, with code 302 so the photo goes on to the crop screen.
     */
    private boolean startTakeEditPicture() {
        try {
            startActivityForResult(createPhotoCaptureIntent(), 302);
            return true;
        } catch (ActivityNotFoundException error) {
            Logger.error(TAG, error.getClass() + ":" + error.getMessage());
        } catch (Exception error) {
            Logger.error(TAG, error.getClass() + ":" + error.getMessage());
        }
        return false;
    }

    /**
     * Sets fadeShown before launching so screenshot polling can run, saves a screenshot first when
     * the device requires one, and starts the voucher screen for code 308; any failure clears
     * fadeShown and returns false.
     */
    private boolean startVoucherCodeInput() {
        this.fadeShown = true;
        try {
            if (DeviceUtil.isScreenshotRequired(context)) {
                saveScreenshot();
            }
            Intent intent = new Intent(WebviewActivity.this, ActivityResolver.getVoucherCodeActivityClass(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, 308);
            return true;
        } catch (Exception error) {
            this.fadeShown = false;
            Logger.error(TAG, "Error:" + error.getClass());
        }
        return false;
    }

    /**
     * Same flow as startVoucherCodeInput for the sign-in code screen, with code 309.
     */
    private boolean startSignInCodeInput() {
        this.fadeShown = true;
        try {
            if (DeviceUtil.isScreenshotRequired(context)) {
                saveScreenshot();
            }
            Intent intent = new Intent(WebviewActivity.this,
                    ActivityResolver.getSignInCodeActivityClass(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, 309);

            return true;
        } catch (Exception error) {
            this.fadeShown = false;
            Logger.error(TAG, "Error:" + error.getClass());
        }
        return false;
    }

    /**
     * Eight uppercase hex digits in two's complement. Example: 255 gives "000000FF" and -1 gives
     * "FFFFFFFF".
     */
    private static String toHexErrorCode(final int errorCode) {
        return String.format(Locale.ENGLISH, "%08x", Integer.valueOf(errorCode))
                .toUpperCase(Locale.ENGLISH);
    }

    /**
     * Returns the resource text, followed after a blank line by the second argument when that is
     * non-empty; LoadTask and HttpGetTask pass the exception class name there. That text is
     * tracked as the served error; otherwise the short code from ERROR_MESSAGES is tracked when
     * the resource has one.
     */
    private String getErrorMessage(final int errorCode, final String serverMessage,
                                   final String details) {
        String message = getResources().getString(errorCode);
        if (serverMessage != null && !serverMessage.isEmpty()) {
            message += "\n\n" + serverMessage;
            Logger.warn(TAG, message);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("error.served", serverMessage);

            Analytics.INSTANCE.track(Analytics.ScreenId.SS_ERROR, map);
        } else {
            final String error = ERROR_MESSAGES.get(errorCode);
            if (error != null) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("error.served", error);

                Analytics.INSTANCE.track(Analytics.ScreenId.SS_ERROR, map);
            }
        }
        return message;
    }

    /**
     * Backslashes are doubled before quotes are escaped, because the other order would double the
     * backslash just added. Example: it's becomes it\'s, and a\b becomes a\\b.
     */
    private String escapeForJs(String text) {
        final String ESCAPE = "\\";
        String escapedText = text.replace(ESCAPE, ESCAPE + ESCAPE);
        escapedText = escapedText.replace("'", ESCAPE + "'");
        return escapedText;
    }

    /**
     * The sendResult family only adds trailing nulls and ends in sendNativeCommand; every member
     * is synchronized on the activity.
     */
    private synchronized void sendResult(String function, String result) {
        sendResultWithValue(function, result, null);
    }

    private synchronized void sendResultWithValue(final String function,
                                                  final String result, final String value) {
        sendResultWithExtras(function, result, value, null);
    }

    private synchronized void sendResultWithExtras(final String function,
                                                   final String result, final String value, final String name) {
        sendResultWithDetails(function, result, value, name, null);
    }

    private synchronized void sendResultWithDetails(final String function,
                                                    final String result, final String value, final String name, final String original) {
        sendNativeCommand(function, result, value, name, original, null);
    }

    // Builds a javascript call of nativeCommand with the given arguments and posts it to the handler.
    private synchronized void sendNativeCommand(final String command, final String message1, final String message2, final String message3, final String message4, final String message5) {
        // While setFlag has turned image results off, group image answers are dropped.
        if (command.equals("setResultForGetGroupMessageImage") && data.inhibitImageResultCallback) {
            Logger.info(TAG, "setResultForGetGroupMessageImage is inhibited.");
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = 101;
        // Only the leading run of non-null arguments is sent. Example: ("RESULT_OK", null, "x")
        // sends one argument, ("RESULT_OK", "", null) sends two, and a null first argument sends
        // none.
        if (message1 != null && message2 != null && message3 != null
                && message4 != null && message5 != null) {
            msg.obj = "javascript:if (nativeCommand) { nativeCommand." + command + "('"
                    + escapeForJs(message1) + "','"
                    + escapeForJs(message2) + "','"
                    + escapeForJs(message3) + "','"
                    + escapeForJs(message4) + "','"
                    + escapeForJs(message5) + "')}";
        } else if (message1 != null && message2 != null && message3 != null
                && message4 != null) {
            msg.obj = "javascript:if (nativeCommand) { nativeCommand." + command + "('"
                    + escapeForJs(message1) + "','"
                    + escapeForJs(message2) + "','"
                    + escapeForJs(message3) + "','"
                    + escapeForJs(message4) + "')}";
        } else if (message1 != null && message2 != null && message3 != null) {
            msg.obj = "javascript:if (nativeCommand) { nativeCommand." + command + "('"
                    + escapeForJs(message1) + "','"
                    + escapeForJs(message2) + "','"
                    + escapeForJs(message3) + "')}";
        } else if (message1 != null && message2 != null) {
            msg.obj = "javascript:if (nativeCommand) { nativeCommand." + command + "('" + escapeForJs(message1) + "','" + escapeForJs(message2) + "')}";
        } else if (message1 != null && message2 == null) {
            msg.obj = "javascript:if (nativeCommand) { nativeCommand." + command + "('" + escapeForJs(message1) + "')}";
        } else {
            msg.obj = "javascript:if (nativeCommand) { nativeCommand." + command + "()}";
        }
        // Posting instead of running lets background threads, such as the Twitter connect task,
        // reach the WebView on the main thread.
        handler.sendMessage(msg);
    }

    private void moveTaskToBackground() {
        Logger.info(TAG, "moveTaskToBackground");
        moveTaskToBack(true);
    }

    /**
     * Shows a fatal error: the generic message plus "(C-<code>)", tracked under that code; OK or
     * cancel finishes the activity. Pending messages 104 and 106 are dropped first. Example:
     * "80F80D01" appends "(C-80F80D01)".
     */
    private void showError(String errCode, String errMsg) {
        String msg = getResources().getString(R.string.msg_error_occurred);
        if (errCode != null && !errCode.isEmpty()) {
            msg += "\n(C-" + errCode + ")";
            Logger.warn(TAG, msg);
            final HashMap<String, Object> param = new HashMap<>();
            param.put("error.served", errCode);
            Analytics.INSTANCE.track(Analytics.ScreenId.SS_ERROR, param);
        }
        handler.removeMessages(104);
        handler.removeMessages(106);
        dismissErrorDialog();
        companionHelper = new CompanionUtilErrorDialog(this);
        companionHelper.setMessage(msg);
        companionHelper.setButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissErrorDialog();
                finish();
            }
        });
        companionHelper
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissErrorDialog();
                        finish();
                    }
                });
        if (!isFinishing()) {
            companionHelper.show();
        }
    }

    /**
     * Tracks the resource's short code when it has one, then shows the message through
     * showMessage.
     */
    private void showErrorCode(int resId) {
        String errorType = ERROR_MESSAGES.get(resId);
        if (errorType != null) {
            final HashMap<String, Object> param = new HashMap<>();
            param.put("error.served", errorType);
            Analytics.INSTANCE.track(Analytics.ScreenId.SS_ERROR, param);
        }
        showMessage(getResources().getString(resId));
    }

    /**
     * Shows a recoverable error. OK or cancel hides the progress and splash views and shows the
     * connect-error view, which onButtonRetryClick hides again; no dialog is shown once finishing.
     */
    private void showMessage(String msg) {
        handler.removeMessages(104);
        handler.removeMessages(106);
        dismissErrorDialog();
        companionHelper = new CompanionUtilErrorDialog(this);
        companionHelper.setMessage(msg);
        companionHelper.setButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissErrorDialog();
                contentLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                contentLayout2.setVisibility(View.VISIBLE);
            }
        });
        companionHelper
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissErrorDialog();
                        contentLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                        contentLayout2.setVisibility(View.VISIBLE);
                    }
                });
        if (!isFinishing()) {
            companionHelper.show();
        }
    }


    /**
     * Close the error dialog.
     */
    private void dismissErrorDialog() {
        if (companionHelper != null) {
            companionHelper.dismiss();
            companionHelper = null;
        }
    }

    /**
     * Collects a label for each permission still not granted, preferring its group's label and
     * falling back to the raw name on any failure, and shows one rationale dialog listing them in
     * place of any open one.
     */
    private void showPermissionRationale(String[] permissions) {
        PackageManager pm = context.getPackageManager();
        List<String> permissionGroupNames = new ArrayList<>();
        for (String permission : permissions) {
            try {
                if (!PermissionUtil.isGranted(this, permission)) {
                    String permissionName = permission;
                    String permissonGroupName = null;
                    try {
                        PermissionInfo pi;
                        pi = pm.getPermissionInfo(permission,
                                PackageManager.GET_META_DATA);
                        permissionName = pi.loadLabel(pm).toString();
                        permissonGroupName = pm.getPermissionGroupInfo(pi.group, PackageManager.GET_META_DATA).loadLabel(pm).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.error(TAG, e.getClass() + ":" + e.getMessage());
                    }
                    Logger.debug(TAG, "permissionGroupName:" + permissonGroupName + " permissionName:" + permissionName);
                    if (permissonGroupName != null) {
                        permissionName = permissonGroupName;
                    }
                    permissionGroupNames.add(permissionName);
                }
            } catch (Exception e) {
                permissionGroupNames.add(permission);
            }
        }
        if (permissionGroupNames.size() > 0) {
            dismissPermissionDialog();
            clientHandler = new ClientHandler(this);
            clientHandler.setPermissionNames(permissionGroupNames.toArray(new String[permissionGroupNames.size()]));
            clientHandler.show();
        }
    }


    private void dismissPermissionDialog() {
        if (clientHandler != null) {
            clientHandler.dismiss();
            clientHandler = null;
        }

    }

    /**
     * Replaces any open date picker. The month is zero-based in the dialog and one-based in the
     * result. Example: picking March gives monthOfYear 2 and sends "3".
     */
    private void showDatePicker(int year, int month, int day) {
        dismissDatePicker();
        datePickerDialog = new DatePickerDialog(this, getDialogTheme(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("year", Integer.toString(year));
                            jsonObject.put("month", Integer.toString(monthOfYear + 1));
                            jsonObject.put("day", Integer.toString(dayOfMonth));
                            sendResultWithValue("setResultForSelectDate", "RESULT_OK", jsonObject.toString());
                        } catch (Exception e) {
                            sendResultWithValue("setResultForSelectDate", "RESULT_CANCELED", "");
                        }
                    }
                }, year, month, day);
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDatePicker();
                sendResultWithValue("setResultForSelectDate", "RESULT_CANCELED", "");
            }
        });
        // Before Lollipop the dialog window gets a transparent background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            datePickerDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        datePickerDialog.show();


    }

    private void dismissDatePicker() {
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }

    }

    /**
     * Replaces any open time picker and follows the system's 24-hour setting; the result carries
     * hour and minute as strings.
     */
    private void showTimePicker(int hour, int minute) {
        dismissTimePicker();
        timePicker = new TimePickerDialog(this, getDialogTheme(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("hour", Integer.toString(hourOfDay));
                            jsonObject.put("minute", Integer.toString(minute));
                            sendResultWithValue("setResultForSelectTime", "RESULT_OK", jsonObject.toString());
                        } catch (Exception e) {
                            sendResultWithValue("setResultForSelectTime", "RESULT_CANCELED", "");
                        }

                    }
                }, hour, minute, DateFormat.is24HourFormat(this));
        timePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissTimePicker();
                sendResultWithValue("setResultForSelectTime", "RESULT_CANCELED", "");
            }
        });
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            timePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        timePicker.show();
    }

    private void dismissTimePicker() {
        if (timePicker != null) {
            timePicker.dismiss();
            timePicker = null;
        }

    }

    private int getDialogTheme() {
        return android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar;
    }


    /**
     * Shows a long toast with a custom layout; inflation and any other failure are only logged.
     */
    @SuppressLint("InflateParams")
    private void showToast(String text) {
        try {
            final View view = getLayoutInflater().inflate(R.layout.layout_toast, null);
            final TextView textView = (TextView) view.findViewById(R.id.toastText);
            textView.setText(text);
            final Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
            toast.setView(view);
            toast.show();
        }catch (InflateException ife) {
            Logger.error(TAG, ife.getClass() + ":" + ife.getMessage());
        }
        catch (Exception e) {
            Logger.error(TAG, e.getClass() + ":" + e.getMessage());
        }

    }

    /**
     * Starts an auto sign-in unless a sign-in is already running: status 1 marks it as automatic,
     * no browser is opened, and the re-authentication flag decides forceAuth.
     */
    private void requestAutoSignin() {
        Logger.info(TAG, "requestAutoSignin");
        if (!data.signinProcessing) {
            data.signinStatus = 1;
            data.signinProcessing = true;
            requestSignIn(new SignInRequest(false, false, data.needForthAuth));
        }
    }

    /**
     * Restarts the launch activity in a fresh task, without animation.
     */
    private void restartApp() {
        Logger.info(TAG, "requestRestart");

        Intent mStartActivity = Intent.makeRestartActivityTask(new ComponentName(this, ActivityResolver.getLaunchActivityClass(this)));
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(mStartActivity);
    }

    /** The page-update progress is taken down. */
    private void dismissProgressDialog() {
        if (contentLayout != null) {
            contentLayout.setVisibility(View.GONE);
        }
    }

    /** A new app version: the saved web content of the older one is dropped, so the top JSON is read again. */
    private void handleVersionChange() {
        SharedPreferences.Editor editor = localPrefs.edit();
        editor.putString("KEY_TOP_URL", "");
        editor.putFloat("WEB_CONTENT_VERSION", 0);
        editor.putLong("KEY_JSON_UPDATE_DATE", 0);
        editor.commit();
        AppUtils.clearCacheFiles(context);
    }

    /** No sign-in runs any more: its tracker is released. */
    private void resetSignInState() {
        data.signinProcessing = false;
        data.signinAsAnotherUserProcessing = false;
        data.signinStatus = 0;
        if (cookieStore != null) {
            cookieStore.release();
            cookieStore = null;
        }
    }

    /** The second screen needs a console connected. */
    private boolean isSecondScreenAvailable() {
        return connectManager != null && connectManager.getState() == ConnectState.ConnectMode.CONNECTED;
    }

    /** The page hands over to another app: the screen steps back. */
    private void onDelegatedAction() {
        moveTaskToBackground();
    }

    /** A played voice ended: its player stops and the audio focus is given back. */
    private void releaseVoicePlayer() {
        if (audioController != null) {
            audioController.stopPlaying();
        }
        abandonAudioFocus();
    }

    /**
     * Copies the drawing cache of the page layout and stores the copy with its hash in
     * CustomApplication, where the polling of message 113 compares hashes; onStart and resetState
     * clear them.
     */
    private void saveScreenshot() {
        try {
            View webviewLayout = findViewById(R.id.main_webview_layout);
            webviewLayout.setDrawingCacheEnabled(true);
            Bitmap bitmap = webviewLayout.getDrawingCache();
            if (bitmap != null) {
                // The copy is needed because disabling the drawing cache below frees the cached
                // bitmap.
                bitmap = Bitmap.createBitmap(bitmap);
                if (bitmap != null) {
                    Logger.debug(TAG, "Na:saveBitmap " + bitmap.getWidth() + " " + bitmap.getHeight());

                    CustomApplication.setGcmToken((Object) bitmap);
                    CustomApplication.setSequence(CustomApplication.bitmapHash(bitmap));
                }
            } else {
                Logger.warn(TAG, "Na:##### bitmap is null #####");
            }
            webviewLayout.setDrawingCacheEnabled(false);
        } catch (Exception e) {
            Logger.error(TAG, e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Key for encrypting stored items; the storage tasks treat a null or empty key as invalid and
     * fail.
     */
    private String getDatabaseEncryptKey() {
        String key = DeviceInfo.getInstance().getDatabaseKey();
        Logger.info(TAG, "getDatabaseEncryptKey");
        return key;
    }

    /**
     * Encrypts and stores one item in the background. The page-side caller passes its type as the
     * storage type and its format as the item tag; the UTF-8 bytes are encrypted with the device
     * key, and a positive timeout, from expireHour, selects the insert with expiry. The page gets
     * RESULT_OK or RESULT_FAILED with its callback id.
     */
    private void insertStaticStorage(final String type, final String key, final String tag, final String dataStr, final int timeout, final String callbackId) {

        new BackgroundTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return runInBackground((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onResult((Boolean) result);
            }

            protected Boolean runInBackground(String... unused) {
                Logger.debug("doInsertStaticStorageTask", "doInBackground...(" + type + ", " + key + ", " + callbackId + ")");
                boolean success = false;
                try {
                    StaticStorage handler;
                    handler = StaticStorageFactory.create(context, type);
                    if (handler == null) {
                        Logger.error("doInsertStaticStorageTask", "unsupported type:" + type);
                        success = false;
                    } else {
                        String secureKey = getDatabaseEncryptKey();
                        if (secureKey != null && !secureKey.isEmpty()) {
                            byte[] binaryData = dataStr.getBytes("UTF-8");

                            StorageCipher securer = new StorageCipher(context, secureKey);
                            binaryData = securer.encrypt(binaryData);
                            if (binaryData != null) {
                                StorageItem item = new StorageItem(securer.getKeyId(), key, tag, binaryData);
                                if (timeout > 0) {
                                    success = handler.insert(item, timeout);
                                } else {
                                    success = handler.insert(item);
                                }
                            } else {
                                Logger.error("doInsertStaticStorageTask", "encrypt failed");
                                success = false;
                            }
                        } else {
                            Logger.error("doInsertStaticStorageTask", "key is invalid");
                            success = false;
                        }
                    }
                } catch (Exception e) {
                    Logger.error("doInsertStaticStorageTask", e.getClass() + ":" + e.getMessage());
                    success = false;
                }
                return success;
            }


            protected void onResult(Boolean result) {
                Logger.debug("doInsertStaticStorageTask", "onPostExecute...(" + type + ", " + key + ", " + callbackId + ") -> " + result);
                // A cancelled task or a finishing activity sends nothing.
                if (isCancelled()) {
                    Logger.debug("doInsertStaticStorageTask", "onPostExecute isCancelled end");
                } else if (isFinishing()) {
                    Logger.debug("doInsertStaticStorageTask", "onPostExecute isFinishing end");
                } else if (result) {
                    sendResultWithValue("setResultForInsertStaticStorage", "RESULT_OK", callbackId);
                } else {
                    sendResultWithValue("setResultForInsertStaticStorage", "RESULT_FAILED", callbackId);
                }

            }

        }.executeOnExecutor(BackgroundTask.executor, new String[]{""});
    }

    /**
     * Reads one item in the background: the storage is prepared with the cipher, the item fetched
     * by key and key id and decrypted; a missing item counts as failure. Success sends RESULT_OK
     * with the tag, the data and the callback id.
     */
    private void getStaticStorage(final String type, final String key, final String callbackId) {

        new BackgroundTask() {
            private String dataStr = null;
            private String tag = null;

            @Override
            protected Object doInBackground(Object[] params) {
                return runInBackground((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onResult((Boolean) result);
            }

            protected Boolean runInBackground(String... unused) {
                Logger.debug("doGetStaticStorageTask", "doInBackground...(" + type + ", " + key + ", " + callbackId + ")");
                boolean success = false;
                try {
                    StaticStorage handler;
                    handler = StaticStorageFactory.create(context, type);
                    if (handler == null) {
                        Logger.error("doGetStaticStorageTask", "unsupported type:" + type);
                        success = false;
                    } else {
                        String secureKey = getDatabaseEncryptKey();
                        if (secureKey != null && !secureKey.isEmpty()) {
                            StorageCipher securer = new StorageCipher(context, secureKey);

                            handler.prepare(securer, key);

                            StorageItem item = handler.get(key, securer.getKeyId());
                            if (item != null) {
                                byte[] binaryData = securer.decrypt(item.getData());
                                if (binaryData != null) {
                                    dataStr = new String(binaryData, "UTF-8");
                                    tag = item.getTag();
                                    success = true;
                                } else {
                                    Logger.error("doGetStaticStorageTask", "decrypt failed");
                                    success = false;
                                }
                            }
                        } else {
                            Logger.error("doGetStaticStorageTask", "key is invalid");
                            success = false;
                        }
                    }
                } catch (Exception e) {
                    Logger.error("doGetStaticStorageTask", e.getClass() + ":" + e.getMessage());
                    success = false;
                }
                return success;
            }


            protected void onResult(Boolean result) {
                Logger.debug("doGetStaticStorageTask", "onPostExecute...(" + type + ", " + key + ", " + callbackId + ") -> " + result);
                if (isCancelled()) {
                    Logger.debug("doGetStaticStorageTask", "onPostExecute isCancelled end");
                } else if (isFinishing()) {
                    Logger.debug("doGetStaticStorageTask", "onPostExecute isFinishing end");
                } else if (result) {
                    if (dataStr != null && tag != null) {
                        // The page receives RESULT_OK, tag, data and callback id as four
                        // arguments.
                        sendResultWithDetails("setResultForGetStaticStorage", "RESULT_OK", tag, dataStr, callbackId);
                    } else {
                        sendResultWithValue("setResultForGetStaticStorage", "RESULT_FAILED", callbackId);
                    }
                } else {
                    sendResultWithValue("setResultForGetStaticStorage", "RESULT_FAILED", callbackId);
                }

            }

        }.executeOnExecutor(BackgroundTask.executor, new String[]{""});
    }

    /**
     * Deletes one item by key; no key or cipher is involved.
     */
    private void deleteStaticStorage(final String type, final String key, final String callbackId) {

        new BackgroundTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return runInBackground((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onResult((Boolean) result);
            }

            protected Boolean runInBackground(String... unused) {
                Logger.debug("doDeleteStaticStorageTask", "doInBackground...(" + type + ", " + key + ", " + callbackId + ")");
                boolean success = false;
                try {
                    StaticStorage handler;
                    handler = StaticStorageFactory.create(context, type);
                    if (handler == null) {
                        Logger.error("doDeleteStaticStorageTask", "unsupported type:" + type);
                        success = false;
                    } else {
                        success = handler.delete(key);
                    }
                } catch (Exception e) {
                    Logger.error("doDeleteStaticStorageTask", e.getClass() + ":" + e.getMessage());
                    success = false;
                }
                return success;
            }


            protected void onResult(Boolean result) {
                Logger.debug("doDeleteStaticStorageTask", "onPostExecute...(" + type + ", " + key + ", " + callbackId + ") -> " + result);
                if (isCancelled()) {
                    Logger.debug("doDeleteStaticStorageTask", "onPostExecute isCancelled end");
                } else if (isFinishing()) {
                    Logger.debug("doDeleteStaticStorageTask", "onPostExecute isFinishing end");
                } else if (result) {
                    sendResultWithValue("setResultForDeleteStaticStorage", "RESULT_OK", callbackId);
                } else {
                    sendResultWithValue("setResultForDeleteStaticStorage", "RESULT_FAILED", callbackId);
                }

            }

        }.executeOnExecutor(BackgroundTask.executor, new String[]{""});
    }

    /**
     * Opens the storage of one type and clears it, answering with the callback id.
     */
    private void clearStaticStorage(final String type, final String callbackId) {
        new BackgroundTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strParams) {
                Logger.debug("doClearStaticStorageTask", "doInBackground...(" + type + ", " + callbackId + ")");
                boolean result = false;
                try {
                    StaticStorage handler = StaticStorageFactory.create(context, type);
                    if (handler == null) {
                        Logger.error("doClearStaticStorageTask", "unsupported type:" + type);
                    } else {
                        handler.open();
                        handler.clear();
                        result = true;
                    }

                } catch (Exception e) {
                    Logger.error("doClearStaticStorageTask", e.getClass() + ":" + e.getMessage());
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Logger.debug("doClearStaticStorageTask", "onPostExecute...(" + type + ", " +callbackId + ") -> " + result);
                if (isCancelled()) {
                    Logger.debug("doClearStaticStorageTask", "onPostExecute isCancelled end");
                    return;
                }
                if (isFinishing()) {
                    Logger.debug("doClearStaticStorageTask", "onPostExecute isFinishing end");
                    return;
                }
                if (result) {
                    sendResultWithValue("setResultForClearStaticStorage", "RESULT_OK", callbackId);
                } else {
                    sendResultWithValue("setResultForClearStaticStorage", "RESULT_FAILED", callbackId);
                }
            }
        }.executeOnExecutor(BackgroundTask.executor, "");
    }

    /**
     * Clears every storage without answering the page; onSignInEvent uses it when a sign-in does
     * not keep app data.
     */
    private void clearStaticStorageNoAck() {
        new BackgroundTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strParams) {
                Logger.debug("doClearStaticStorageTaskNoAck", "doInBackground...");
                boolean result = true;
                try {
                    for (StaticStorage handler : StaticStorageFactory.getAllStorages(context)) {
                        handler.open();
                        handler.clear();
                    }
                } catch (Exception e) {
                    Logger.error("doClearStaticStorageTaskNoAck", e.getClass() + ":" + e.getMessage());
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Logger.debug("doClearStaticStorageTaskNoAck", "onPostExecute...");
                if (isCancelled()) {
                    Logger.debug("doClearStaticStorageTaskNoAck", "onPostExecute isCancelled end");
                    return;
                }
                if (isFinishing()) {
                    Logger.debug("doClearStaticStorageTaskNoAck", "onPostExecute isFinishing end");
                    return;
                }
            }
        }.executeOnExecutor(BackgroundTask.executor, "");
    }

    /**
     * Passes the current key id to every storage's deleteInvalid and does nothing without a device
     * key. Used together with updateExpiredStaticStorageNoAck when a sign-in keeps app data.
     */
    private void deleteInvalidStaticStorageNoAck() {
        new BackgroundTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strParams) {
                Logger.debug("doDeleteInvalidStaticStorageTaskNoAck", "doInBackground...");
                boolean result = true;
                try {
                    StorageCipher crypto;
                    String key = getDatabaseEncryptKey();
                    if (key != null && !key.isEmpty()) {
                        crypto = new StorageCipher(context, getDatabaseEncryptKey());
                        for (StaticStorage handler : StaticStorageFactory.getAllStorages(context)) {
                            handler.open();
                            handler.deleteInvalid(crypto.getKeyId());
                        }
                    }
                } catch (Exception e) {
                    Logger.error("doDeleteInvalidStaticStorageTaskNoAck", e.getClass() + ":" + e.getMessage());
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Logger.debug("doDeleteInvalidStaticStorageTaskNoAck", "onPostExecute...");
                if (isCancelled()) {
                    Logger.debug("doDeleteInvalidStaticStorageTaskNoAck", "onPostExecute isCancelled end");
                    return;
                }
                if (isFinishing()) {
                    Logger.debug("doDeleteInvalidStaticStorageTaskNoAck", "onPostExecute isFinishing end");
                    return;
                }
            }
        }.executeOnExecutor(BackgroundTask.executor, "");
    }

    /**
     * Hands the current cipher to every storage's updateIfExpired; without a device key nothing
     * happens.
     */
    private void updateExpiredStaticStorageNoAck() {
        new BackgroundTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strParams) {
                Logger.debug("doUpdateIfExpiredStaticStorageTaskNoAck", "doInBackground...");
                boolean result = true;

                try {
                    StorageCipher crypto;
                    String key = getDatabaseEncryptKey();
                    if (key != null && !key.isEmpty()) {
                        crypto = new StorageCipher(context, getDatabaseEncryptKey());
                        for (StaticStorage handler : StaticStorageFactory.getAllStorages(context)) {
                            handler.open();
                            handler.updateIfExpired(crypto);
                        }
                    }
                } catch (Exception e) {
                    Logger.error("doUpdateIfExpiredStaticStorageTaskNoAck", e.getClass() + ":" + e.getMessage());
                    result = false;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Logger.debug("doUpdateIfExpiredStaticStorageTaskNoAck", "onPostExecute...");
                if (isCancelled()) {
                    Logger.debug("doUpdateIfExpiredStaticStorageTaskNoAck", "onPostExecute isCancelled end");
                    return;
                }
                if (isFinishing()) {
                    Logger.debug("doUpdateIfExpiredStaticStorageTaskNoAck", "onPostExecute isFinishing end");
                    return;
                }
            }
        }.executeOnExecutor(BackgroundTask.executor, "");
    }

    /**
     * Click handler that posts message 108, so a launch is counted when the user is signed in.
     */
    public void onClickSendBis(View v){
        Logger.info(TAG,"onClickSendBis");
        Message m = handler.obtainMessage();
        m.what = 108;
        m.obj = true;
        handler.sendMessage(m);
    }

    /**
     * Receives the sign-in tracker's outcome. The map parameter named data hides the state field,
     * which is reached as this.data; only event 1 is handled.
     */
    @Override
    public void onSignInEvent(int eventId, int hostCode, Map<String, Object> data) {
        switch (eventId) {
            case 1:
                try {
                    // Outside an auto sign-in the tracker is dropped, so the next requestSignIn
                    // creates a new one.
                    if (this.data.signinStatus != 1) {
                        cookieStore = null;
                    }
                    Integer resultCode = (Integer) data.get("result");
                    Integer httpStatusCode = (Integer) data.get("statusCode");
                    Integer library_error_code = (Integer) data.get("errorCode");
                    String server = (String) data.get("serverType");
                    Boolean isSignOut = (Boolean) data.get("signout");
                    Boolean forceAuth = (Boolean) data.get("forceAuth");
                    Boolean preserveAppInfo = (Boolean) data.get("matchAccount");

                    // The Boolean values are unboxed; a missing one throws, and the catch at the
                    // end answers RESULT_CANCELED.
                    if (forceAuth || isSignOut) {
                        this.data.needForthAuth = false;
                    }

                    if (resultCode == null) {
                        sendSignInResult(isSignOut, forceAuth, "RESULT_CANCELED");
                        break;
                    }

                    switch (resultCode) {
                        // Result 1 means the same account and 2 a different one. needsAuthCheck
                        // runs before setMasterAccount stores the new value, so it sees the
                        // previous one. Example: stored not-master and now result 1 restart the
                        // app at the end.
                        case 1:
                        case 2:
                            boolean sameAccount;
                            if (resultCode.intValue() != 2) {
                                sameAccount = true;
                            } else {
                                sameAccount = false;
                            }
                            boolean needsAuthCheck = accountListener.needsAuthCheck(sameAccount);
                            accountListener.setMasterAccount(sameAccount);
                            sendSignInResult(isSignOut, forceAuth, "RESULT_OK");

                            // Without matchAccount the connection is dropped and account, push and
                            // settings data are reset; the storages are then cleared below instead
                            // of cleaned.
                            if (!preserveAppInfo) {
                                connectManager.disconnectAuto();
                                accountListener.init();
                                GcmPreferences.clear(context);
                                SettingsInitializer.INSTANCE.reset();
                            }
                            // Message 109 loads or fetches the master account id.
                            handler.sendMessage(handler.obtainMessage(109));

                            if (preserveAppInfo) {
                                deleteInvalidStaticStorageNoAck();
                                updateExpiredStaticStorageNoAck();
                            } else {
                                clearStaticStorageNoAck();
                            }
                            // The content provider is updated with the signed-in online id.
                            new ProviderHelper(getContentResolver()).update(AccountInfo.getInstance().getOnlineId());

                            if (needsAuthCheck) {
                                restartApp();
                            }
                            break;

                        case 3:
                            sendSignInResult(isSignOut, forceAuth, "RESULT_CANCELED");
                            break;

                        // Result 4 retries as a sign-out that opens the browser.
                        case 4:
                            requestSignIn(new SignInRequest(true, true));
                            break;

                        // Result 5 clears signed-in data, disconnects and answers RESULT_CANCELED.
                        case 5:
                            clearInfoOnSignout(null);
                            connectManager.disconnectAuto();

                            sendSignInResult(isSignOut, forceAuth, "RESULT_CANCELED");
                            break;

                        // Offline, timeout and network results carry no HTTP status: "0" and group
                        // "-1", which sendSignInResultScript turns into an empty field.
                        case 10:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_OFFLINE",
                                    Integer.toString(0), Integer.toString(-1), server);
                            break;

                        case 11:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_TIMEOUT",
                                    Integer.toString(0), Integer.toString(-1), server);
                            break;

                        // Service results carry the HTTP status and library error code as decimal
                        // strings.
                        case 12:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_SERVICE_GONE",
                                    httpStatusCode.toString(), library_error_code.toString(), server);
                            break;

                        case 13:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_MAINTENANCE",
                                    httpStatusCode.toString(), library_error_code.toString(), server);
                            break;

                        case 14:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_SERVER",
                                    httpStatusCode.toString(), library_error_code.toString(), server);
                            break;

                        case 15:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED",
                                    httpStatusCode.toString(), library_error_code.toString(), server);
                            break;

                        // Result 100 asks for the permissions the sign-in service needs;
                        // onRequestPermissionsResult resumes with 300 for a sign-in and 301 for a
                        // sign-out.
                        case 100:
                            int requestCode;
                            if (!isSignOut) {
                                requestCode = 300;
                            } else {
                                requestCode = 301;
                            }
                            PermissionUtil.request(this, new ArrayList<>(SsoManager.getRequiredPermissions(context,
                                    Collections.singletonList(new auth.ui.AccountInfo(auth.ui.AccountType.SSO_SERVICE)), false)), requestCode);
                            break;

                        case 16:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_NETWORK_DISCONNECTED",
                                    Integer.toString(0), Integer.toString(-1), server);
                            break;

                        case 17:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_CANNOT_FIND_HOST",
                                    Integer.toString(0), Integer.toString(-1), server);
                            break;

                        case 18:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_CANNOT_CONNECT_TO_HOST",
                                    Integer.toString(0), Integer.toString(-1), server);
                            break;

                        // Unknown results send the library error code as eight hex digits through
                        // toHexErrorCode.
                        default:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_INTERNAL",
                                    httpStatusCode.toString(), toHexErrorCode(library_error_code), server);
                            break;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e.getClass() + ":" + e.getMessage());
                    sendSignInResult(false, false, "RESULT_CANCELED");
                }
                break;
        }
    }

    /**
     * True only on SUCCESS. A user-resolvable problem shows the Play Services dialog when
     * isRetired is true and the activity is not finishing; other problems only log.
     */
    private boolean checkPlayServices(boolean isRetired) {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        boolean success = false;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                if (isRetired && !isFinishing()) {
                    apiAvailability.getErrorDialog(this, resultCode, 9000).show();
                }
                Logger.error(TAG, "This device is not supported now.(" + resultCode + ")");
            } else {
                Logger.error(TAG, "This device is not supported.(" + resultCode + ")");
            }
        } else {
            success = true;
        }
        return success;
    }

    /**
     * Registration runs in GcmRegistrationService; unregisterGcm sends the matching unregister
     * action to the same service.
     */
    private void registerGcm() {
        Intent intent = new Intent(this, GcmRegistrationService.class);
        intent.setAction("ACTION_REGISTER");
        startService(intent);
    }

    private void unregisterGcm(){
        Intent intent = new Intent(this, GcmRegistrationService.class);
        intent.setAction("ACTION_UNREGISTER");
        startService(intent);
    }

    /**
     * Not exported, so only this app's broadcasts of the action reach pushReceiver.
     */
    private void registerNotificationReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alvilia.psxandroid.NOTIFICATION_RECEIVE_ACTION");
        registerReceiver(pushReceiver, filter, RECEIVER_NOT_EXPORTED);
    }

    private void unregisterNotificationReceiver(){
        try{
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is only logged.
            unregisterReceiver(pushReceiver);
        }catch(IllegalArgumentException e){
            Logger.error(TAG,e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Caches KEY_IS_MASTER_ACCOUNT (true when absent) and stores the master account id in the
     * default preferences.
     */
    private static class MasterAccountPrefs {
        private final SharedPreferences prefs;
        private boolean isMasterAccount;

        public MasterAccountPrefs(Context context) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            isMasterAccount = prefs.getBoolean("KEY_IS_MASTER_ACCOUNT", true);
            init();
        }

        @SuppressLint("CommitPrefEdits")
        private void setMasterAccount(boolean isMasterAccount) {
            // Writes only when the value changes.
            if (this.isMasterAccount != isMasterAccount) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("KEY_IS_MASTER_ACCOUNT", isMasterAccount);
                editor.commit();
                this.isMasterAccount = isMasterAccount;
            }
        }

        /**
         * Removes the stored flag and goes back to true.
         */
        @SuppressLint("CommitPrefEdits")
        public void reset() {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("KEY_IS_MASTER_ACCOUNT");
            editor.commit();
            isMasterAccount = true;
            init();
        }

        public void logEvent(String category) {
            AppState.setCategory(category);
            Analytics.INSTANCE.setCategory(category);
        }

        public void init() {
            AppState.init();
        }

        /** The master account's id, once known. */
        @SuppressLint("CommitPrefEdits")
        public void setAccountId(String accountId) {
            prefs.edit().putString("KEY_MASTER_ACCOUNT_ID", accountId).commit();
        }

        /** The master account's id, or null until it is known. */
        public String getMasterAccount() {
            return prefs.getString("KEY_MASTER_ACCOUNT_ID", null);
        }

        public String getSessionId() {
            return AppState.getSessionId();
        }

        /**
         * True only when the new sign-in is for the same account while the stored flag says it is
         * not the master; onSignInEvent then restarts the app.
         */
        public boolean needsAuthCheck(boolean withSignout) {
            if (withSignout && !isMasterAccount){
                return true;
            }else{
                return false;
            }
        }

    };

    /**
     * Loader callbacks for one group image request; each instance remembers the request id it was
     * created for.
     */
    private class GroupImageLoaderCallbacks implements LoaderManager.LoaderCallbacks<Integer> {
        private final String tag = GroupImageLoaderCallbacks.class.getSimpleName();
        private com.alvilia.psxandroid.loader.GroupImageLoader imageLoader = null;
        private int requestId = 0;


        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            this.requestId = args.getInt("id");
            imageLoader = new com.alvilia.psxandroid.loader.GroupImageLoader(WebviewActivity.this, pageHelper);
            return imageLoader;
        }

        @Override
        public void onLoadFinished(Loader<Integer> loader, Integer resultCode) {
            handleLoadResult(loader, resultCode);
        }

        public void handleLoadResult(Loader<Integer> loader, Integer resultCode) {
            Logger.debug(tag, "onLoadFinished:" + resultCode);
            // Example: after requests 5 and 6, the callbacks built for 5 that finish late see 6
            // and send nothing.
            if (this.requestId != data.groupMessageRequestId) {
                Logger.warn(tag, "requestId is unmatch");
                return;
            }
            // 0 sends "uri,id", 2 network disconnected, 3 rate limit, 4 expired access token, and
            // any other code RESULT_FAILED.
            switch (resultCode) {
                case 0:
                    if (imageLoader != null) {
                        GroupImageResult result = imageLoader.getResult();
                        sendResult("setResultForGetGroupMessageImage", result.uri + "," + result.id);
                    } else {
                        sendResult("setResultForGetGroupMessageImage", "");
                    }
                    break;
                case 4:
                    sendResult("setResultForGetGroupMessageImage", "RESULT_FAILED_EXPIRED_ACCESS_TOKEN");
                    break;
                case 3:
                    sendResult("setResultForGetGroupMessageImage", "RESULT_FAILED_RATE_LIMIT");
                    break;
                case 2:
                    sendResult("setResultForGetGroupMessageImage", "RESULT_FAILED_NETWORK_DISCONNECTED");
                    break;
                default:
                    sendResult("setResultForGetGroupMessageImage", "RESULT_FAILED");
                    break;
            }
            imageLoader = null;
            loaderCallbacks = null;
        }

        @Override
        public void onLoaderReset(Loader<Integer> loader) {
            Logger.debug(tag, "onLoaderReset");
        }
    }

  /**
   * Main-thread handler holding only a weak reference, so queued messages do not keep a finished
   * activity alive; messages are dropped once it is gone or finishing.
   */
  private static class ActivityHandler extends Handler {
    private final WeakReference<WebviewActivity> activityRef;

    public ActivityHandler(WebviewActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message message) {
      // Codes 1 and 101 are logged in more detail below.
      if (message.what != 1 && message.what != 101) {
        Logger.info(WebviewActivity.TAG, "what[" + message.what + "]");
      }
      WebviewActivity activity = activityRef.get();
      if (activity != null && !activity.isFinishing()) {
        switch (message.what) {
          case 1:
          case 101: {
            // Runs a JavaScript command in the web view; long commands are logged shortened
            int length = ((String) message.obj).length();
            if (length > 200) {
              Logger.info(WebviewActivity.TAG,
                  "MSG_NATIVE_COMMAND[" + ((String) message.obj).substring(0, 200) + "...("
                  + length + "Byte)]");
            } else {
              Logger.info(WebviewActivity.TAG,
                  "MSG_NATIVE_COMMAND[" + message.obj.toString() + "]");
            }
            if (activity.webView != null) {
              // evaluateJavascript needs API 19; when it throws IllegalStateException the command
              // is loaded as a javascript: URL, as on older versions.
              if (Build.VERSION.SDK_INT >= 19) {
                try {
                  activity.webView.evaluateJavascript(message.obj.toString(), null);
                  break;
                } catch (IllegalStateException e) {
                  Logger.error(WebviewActivity.TAG,
                      String.valueOf(e.getClass()) + ":" + e.getMessage());
                  activity.webView.loadUrl(message.obj.toString());
                  break;
                }
              }
              activity.webView.loadUrl(message.obj.toString());
            }
            break;
          }
          // Codes 2 and 3 sign out, with the message's object as the reason for
          // clearInfoOnSignout.
          case 2:
          case 3:
            activity.signOut(message.obj);
            break;
          case 4:
            activity.requestAutoSignin();
            break;
          case 102: {
            Logger.info(WebviewActivity.TAG, "MSG_RECORD_TIMER TIMEOUT");
            activity.finishVoiceRecording();
            break;
          }
          case 104:
            activity.showMessage((String) message.obj);
            break;
          case 105:
            // Loads the page and arms the load timeout
            if (activity.webView != null) {
              String url = (String) message.obj;
              Logger.info(WebviewActivity.TAG, "MSG_DISPLAY_LOAD_URL:" + url);
              activity.webView.loadUrl(url);
              activity.handler.removeMessages(106);
              // Slow connections get 45 seconds instead of 30.
              activity.handler.sendMessageDelayed(activity.handler.obtainMessage(106),
                  DeviceUtil.isSlowConnection() ? 45000 : 30000);
            }
            break;
          case 106:
            // Page load timed out
            if (activity.webView != null) {
              activity.webView.stopLoading();
            }
            // The load is marked as timed out before the recoverable error dialog appears.
            activity.data.loadTimedOut = true;
            activity.showErrorCode(com.alvilia.psxandroid.R.string.msg_error_server_connect_timeout_suggest);
            break;
          // Scheduled five seconds after startApplication; getOrbisInfo may start the connection
          // earlier and cancel this message.
          case 107:
            if (activity.data.connectPending) {
              activity.data.connectPending = false;
              activity.connectManager.startupConnect();
            }
            break;
          case 108:
            if (activity.connectManager != null && activity.connectManager.isSignedIn()) {
              Analytics.INSTANCE.incrementLaunchCount(activity.context);
            }
            break;
          case 109:
            // Uses the stored account id, or fetches it when none is stored
            if (activity.connectManager != null && activity.connectManager.isSignedIn()) {
              String accountId = activity.accountListener.getMasterAccount();
              if (accountId == null) {
                String environment = activity.connectManager.getDeviceName();
                String token = AccountInfo.getInstance().getAccessToken();
                AccountIdFetcher.INSTANCE.fetch(token, environment, activity.accountIdListener);
                break;
              }
              activity.accountIdListener.onAccountIdChanged(accountId);
            }
            break;
          case 110: {
            // Raises the heap limit when the allocated native heap comes close to it
            long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();
            Logger.warn(WebviewActivity.TAG,
                "freeMemory after :" + nativeHeapAllocatedSize / 1024L + "kB/"
                + activity.data.limitHeapSize / 1024L + "kB");
            // Example: with a 100 MB limit and 95 MB allocated, 95 exceeds 90, so the limit rises
            // to 120 MB.
            if (nativeHeapAllocatedSize > activity.data.limitHeapSize * 0.9) {
              activity.data.limitHeapSize = (long) (activity.data.limitHeapSize * 1.2);
              Logger.warn(WebviewActivity.TAG,
                  "change mLimitHeapSize:" + activity.data.limitHeapSize / 1024L + "kB");
            }
            break;
          }
          // Hides the second-screen snapshot (4 is View.INVISIBLE) and drops its bitmap.
          case 111: {
            ((ImageView) activity.findViewById(com.alvilia.psxandroid.R.id.webview_screen_shot))
                .setVisibility(4);
            activity.cachedBitmap = null;
            break;
          }
          // Fades the overlay out over fadeDurationMs and keeps it transparent afterwards.
          case 112: {
            Animation animation = AnimationUtils.loadAnimation(activity,
                com.alvilia.psxandroid.R.anim.fade_out);
            animation.setDuration(activity.fadeDurationMs);
            animation.setFillAfter(true);
            ((LinearLayout) activity.findViewById(com.alvilia.psxandroid.R.id.webview_fade))
                .startAnimation(animation);
            break;
          }
          case 113:
            // Polls every 500 ms until the value stays unchanged more than 10 times
            if (activity.fadeShown) {
              activity.saveScreenshot();
              int heapState = CustomApplication.getSequence();
              if (activity.lastHeapState == heapState) {
                // Example: after a hash change the count restarts at 0; eleven more equal polls
                // take it to 11, and the twelfth stops the polling, about six seconds after the
                // screen stopped changing.
                if (activity.heapCheckCount > 10) {
                  activity.handler.removeMessages(113);
                  break;
                }
                activity.heapCheckCount++;
              } else {
                activity.heapCheckCount = 0;
              }
              removeMessages(113);
              sendMessageDelayed(obtainMessage(113), 500L);
              activity.lastHeapState = heapState;
            }
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Chrome client for the content pages. Native actions arrive as JS alerts and go to the base
   * class's handleInternalAction; the overrides below carry out the actions, and most answer
   * through sendResult.
   */
  protected class JsActionHandler extends BaseWebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      Logger.info(WebviewActivity.TAG, "onJsAlert url[" + url + "],message[" + message + "]");
      boolean handled;
      // Such alerts are confirmed without showing a dialog; any other alert returns false and gets
      // the WebView's default alert.
      if (message.startsWith("scecompcall://")) {
        prepareInternalAction();
        handleInternalAction(message);
        result.confirm();
        handled = true;
      } else {
        Logger.info(WebviewActivity.TAG, "onJsAlert unknown[" + message + "]");
        handled = false;
      }
      return handled;
    }

    /**
     * lastActionUrl belongs to the base class. A repeat of the same URL while message 103 is
     * pending (500 or 2000 ms) is ignored; actions that set lastActionUrl to "" allow immediate
     * repeats.
     */
    @Override
    protected boolean isIndicateIgnored(String url) {
      boolean ignored;
      if (WebviewActivity.this.handler.hasMessages(103) && lastActionUrl.equals(url)) {
        Logger.debug(WebviewActivity.TAG, "ignore multiple indicate[" + url + "]");
        Logger.warn(WebviewActivity.TAG, "ignore multiple indicate");
        ignored = true;
      } else {
        ignored = false;
      }
      return ignored;
    }

    @Override
    protected void holdIndicate() {
      WebviewActivity.this.handler.removeMessages(103);
      WebviewActivity.this.handler.sendMessageDelayed(WebviewActivity.this.handler.obtainMessage(103), 500L);
    }

    @Override
    protected void holdIndicateLong() {
      WebviewActivity.this.handler.removeMessages(103);
      WebviewActivity.this.handler.sendMessageDelayed(WebviewActivity.this.handler.obtainMessage(103), 2000L);
    }

    /**
     * noLaunchBrowser=true turns the browser off and forthAuth becomes forceAuth; a browserless
     * request while an auto sign-in runs is ignored.
     */
    @Override
    protected void internalActionSignin(String url) {
      boolean launchBrowser;
      if (!Uri.parse(url).getBooleanQueryParameter("noLaunchBrowser", false)) {
        launchBrowser = true;
      } else {
        launchBrowser = false;
      }
      boolean forthAuth = Uri.parse(url).getBooleanQueryParameter("forthAuth", false);
      if (!launchBrowser && WebviewActivity.this.data.signinProcessing && WebviewActivity.this.data.signinStatus == 1) {
        Logger.warn(WebviewActivity.TAG, "already signin processing");
      } else {
        WebviewActivity.this.data.signinProcessing = true;
        WebviewActivity.this.requestSignIn(new SignInRequest(false, launchBrowser, forthAuth));
      }
    }

    /**
     * Sign-out needs a network; offline it answers RESULT_FAILED_OFFLINE with type "other" at
     * once.
     */
    @Override
    protected void internalActionSignout(String url) {
      WebviewActivity.this.data.signoutRequested = true;
      if (DeviceUtil.isNetworkAvailable((Context) WebviewActivity.this)) {
        WebviewActivity.this.requestSignIn(new SignInRequest(true, true));
      } else {
        Logger.debug(WebviewActivity.TAG, "signout no network error");
        WebviewActivity.this.sendSignInResultScript(true, false, "RESULT_FAILED_OFFLINE", Integer.toString(0), Integer.toString(-1),
            "other");
      }
    }

    @Override
    protected void internalActionIsSignin(String url) {
      String signedIn = WebviewActivity.this.connectManager.isSignedIn() ? "TRUE" : "FALSE";
      WebviewActivity.this.sendResult("setResultForIsSignin", signedIn);
      lastActionUrl = "";
    }

    /**
     * All tid values, in order, go to startGame.
     */
    @Override
    protected void internalActionSetTitleIds(String url) {
      List<String> queryParameters = Uri.parse(url).getQueryParameters("tid");
      ArrayList<String> titleIds = new ArrayList<>();
      for (String titleId : queryParameters) {
        titleIds.add(titleId);
      }
      WebviewActivity.this.connectManager.startGame(titleIds);
    }

    @Override
    protected void internalActionGetToken(String url) {
      String accessToken = AccountInfo.getInstance().getAccessToken();
      String refreshToken = AccountInfo.getInstance().getRefreshToken();
      WebviewActivity.this.sendResultWithValue("setToken", accessToken, refreshToken);
      lastActionUrl = "";
    }

    @Override
    protected void internalActionGetOnlineId(String url) {
      String onlineId = AccountInfo.getInstance().getOnlineId();
      WebviewActivity.this.sendResult("setOnlineId", onlineId);
      lastActionUrl = "";
    }

    @Override
    protected void internalActionStartTakeVoice(String url) {
      if (!PermissionUtil.hasPermission(WebviewActivity.this, "android.permission.RECORD_AUDIO")) {
        PermissionUtil.requestPermission(WebviewActivity.this, "android.permission.RECORD_AUDIO", 200);
      } else {
        WebviewActivity.this.sendResult("setResultForStartTakeVoice", "RESULT_OK");
        if (!WebviewActivity.this.startVoiceRecording()) {
          WebviewActivity.this.sendResult("setResultForRecordVoice", "");
        }
      }
    }

    @Override
    protected void internalActionStopTakeVoice(String url) {
      WebviewActivity.this.finishVoiceRecording();
    }

    /**
     * Decodes the Base64 data (flag 2 is NO_WRAP), writes it to the controller's file path,
     * creating the folder when needed, and answers "duration:<n>" when a positive duration is
     * read, else an empty string.
     */
    @Override
    protected void internalActionSetPlayVoice(String url) {
      Logger.info(WebviewActivity.TAG, "internalActionSetPlayVoice url[-------]");
      int duration;
      try {
        // '+' is masked so that URL parsing keeps it inside the Base64 data
        byte[] voiceData = Base64.decode(Uri.parse(url.replace("+", "!")).getQueryParameter("data").replace("!", "+"),
            2);
        File dir = new File(WebviewActivity.this.audioController.getDirectoryPath());
        // mkdirs also returns false for a folder that already exists, hence the isDirectory check
        // before logging.
        if (!dir.mkdirs() && !dir.isDirectory()) {
          Logger.error(WebviewActivity.TAG, "dir.mkdirs() error");
        }
        FileOutputStream stream = null;
        try {
          stream = new FileOutputStream(WebviewActivity.this.audioController.getFilePath());
          stream.write(voiceData);
        } finally {
          if (stream != null) {
            try {
              stream.close();
            } catch (IOException e) {
              Logger.debug(WebviewActivity.TAG,
                  String.valueOf(e.getClass()) + ":" + e.getMessage());
            }
          }
        }
        duration = WebviewActivity.this.audioController.getDuration();
      } catch (Exception e) {
        Logger.error(WebviewActivity.TAG, e.getClass().toString());
        duration = 0;
      }
      if (duration > 0) {
        WebviewActivity.this.sendResult("setResultForPlayVoice", "duration:" + duration);
      } else {
        WebviewActivity.this.sendResult("setResultForPlayVoice", "");
      }
    }

    @Override
    protected void internalActionStartPlayVoice(String url) {
      Logger.debug(WebviewActivity.TAG, "internalActionStartPlayVoice url[" + url + "]");
      // Completion reports "stopPlay" and gives the focus back; the page first hears "startPlay",
      // or an empty string when playback cannot start.
      if (WebviewActivity.this.startPlayback(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
          WebviewActivity.this.sendResult("setResultForPlayVoice", "stopPlay");
          WebviewActivity.this.releaseVoicePlayer();
        }
      })) {
        WebviewActivity.this.sendResult("setResultForPlayVoice", "startPlay");
      } else {
        WebviewActivity.this.sendResult("setResultForPlayVoice", "");
      }
    }

    @Override
    protected void internalActionStopPlayVoice(String url) {
      Logger.info(WebviewActivity.TAG, "internalActionStopPlayVoice url[" + url + "]");
      WebviewActivity.this.stopPlayback(false);
    }

    /**
     * When the camera or storage permission is missing it is requested with code 102, and the
     * answer resumes in onRequestPermissionsResult.
     */
    @Override
    protected void internalActionTakePicture(String url) {
      List<String> permissions = Arrays.asList(new String[]{"android.permission.CAMERA",
          "android.permission.READ_EXTERNAL_STORAGE"});
      if (!PermissionUtil.hasPermissions(WebviewActivity.this, permissions)) {
        PermissionUtil.requestPermissions(WebviewActivity.this, permissions, 102);
      } else if (!WebviewActivity.this.startTakePicture()) {
        WebviewActivity.this.sendResult("setResultForTakePicture", "error:no application");
      }
    }

    @Override
    protected void internalActionTakeEditPicture(String url) {
      List<String> permissions = Arrays.asList(new String[]{"android.permission.CAMERA",
          "android.permission.READ_EXTERNAL_STORAGE"});
      if (!PermissionUtil.hasPermissions(WebviewActivity.this, permissions)) {
        PermissionUtil.requestPermissions(WebviewActivity.this, permissions, 103);
      } else if (!WebviewActivity.this.startTakeEditPicture()) {
        WebviewActivity.this.sendResult("setResultForTakeEditPicture", "error:no application");
      }
    }

    /**
     * Any image picker; the result arrives with code 300.
     */
    @Override
    protected void internalActionSelectPhoto(String url) {
      Intent intent = new Intent("android.intent.action.PICK");
      intent.setType("image/*");
      try {
        WebviewActivity.this.startActivityForResult(intent, 300);
      } catch (ActivityNotFoundException e) {
        WebviewActivity.this.sendResult("setResultForSelectPhoto", "error:no application");
        Logger.info(WebviewActivity.TAG, "internalActionSelectPhoto:No Activity");
      }
    }

    /**
     * Same picker for the crop flow, with code 303.
     */
    @Override
    protected void internalActionSelectEditPhoto(String url) {
      Intent intent = new Intent("android.intent.action.PICK");
      intent.setType("image/*");
      try {
        WebviewActivity.this.startActivityForResult(intent, 303);
      } catch (ActivityNotFoundException e) {
        WebviewActivity.this.sendResult("setResultForSelectEditPhoto", "error:no application");
        Logger.info(WebviewActivity.TAG, "internalActionSelectEditPhoto:No Activity");
      }
    }

    @Override
    protected void internalActionSetBrightnessMax(String url) {
      // 1.0 is full brightness.
      WindowManager.LayoutParams attributes = WebviewActivity.this.getWindow().getAttributes();
      attributes.screenBrightness = 1.0F;
      WebviewActivity.this.getWindow().setAttributes(attributes);
    }

    @Override
    protected void internalActionResetBrightness(String url) {
      WindowManager.LayoutParams attributes = WebviewActivity.this.getWindow().getAttributes();
      // A negative value restores the user's own brightness preference, per
      // WindowManager.LayoutParams.
      attributes.screenBrightness = -1.0F;
      WebviewActivity.this.getWindow().setAttributes(attributes);
    }

    @Override
    protected void internalActionLaunchBrowser(String url) {
      try {
        // Everything after the first "url=" is the target, undecoded, so the target's own query
        // string stays whole.
        int start = url.indexOf("url=") + "url=".length();
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url.substring(start)));
        // These extras ask a browser to reuse its tab for this app rather than open a new one.
        intent.putExtra("com.android.browser.application_id", WebviewActivity.this.getPackageName());
        intent.putExtra("create_new_tab", false);
        WebviewActivity.this.startActivity(intent);
        WebviewActivity.this.showToast(WebviewActivity.this.getResources()
            .getString(com.alvilia.psxandroid.R.string.msg_website_open_in_browser));
      } catch (ActivityNotFoundException e) {
        Logger.info(WebviewActivity.TAG, "internalActionLaunchBrowser: No Activity");
      }
    }

    /**
     * Handles each ReqOpType value in order, by prefix: Discovery, Connect with the first Host-id
     * or an empty id, Logout, Disconnect and PowerOff; anything else is logged.
     */
    @Override
    protected void internalActionRequestOperation(String url) {
      Logger.info(WebviewActivity.TAG, "internalActionRequestOperation url[" + url + "]");
      for (String operationType : Uri.parse(url).getQueryParameters("ReqOpType")) {
        Logger.info(WebviewActivity.TAG, "operationType [" + operationType + "]");
        if (operationType.startsWith("Discovery")) {
          WebviewActivity.this.connectManager.startDiscovery();
          continue;
        }
        if (operationType.startsWith("Connect")) {
          List<String> queryParameters = Uri.parse(url).getQueryParameters("Host-id");
          String hostId = "";
          if (!queryParameters.isEmpty()) {
            hostId = (String) queryParameters.toArray()[0];
          }
          WebviewActivity.this.connectManager.connect(hostId);
          continue;
        }
        if (operationType.startsWith("Logout")) {
          WebviewActivity.this.connectManager.logout();
          continue;
        }
        if (operationType.startsWith("Disconnect")) {
          WebviewActivity.this.connectManager.disconnect();
          continue;
        }
        if (operationType.startsWith("PowerOff")) {
          WebviewActivity.this.connectManager.powerOff();
          continue;
        }
        Logger.error(WebviewActivity.TAG, "Other OperationType[" + operationType + "]");
      }
    }

    /**
     * Only when connected and signed in: snapshots the WebView for onNewIntent to show on return,
     * then opens SelectActivity for the second screen, brought to the front without animation.
     */
    @Override
    protected void internalActionLaunchSecondScreen(String url) {
      if (WebviewActivity.this.isSecondScreenAvailable() && WebviewActivity.this.connectManager.isSignedIn()) {
        // Keeps a snapshot of the current page before switching screens
        WebviewActivity.this.cachedBitmap = null;
        WebviewActivity.this.webView.setDrawingCacheEnabled(true);
        // 1048576 is DRAWING_CACHE_QUALITY_HIGH.
        WebviewActivity.this.webView.setDrawingCacheQuality(1048576);
        try {
          Bitmap drawingCache = WebviewActivity.this.webView.getDrawingCache();
          WebviewActivity.this.cachedBitmap = Bitmap.createBitmap(drawingCache);
        } catch (Exception e) {
          Logger.error(WebviewActivity.TAG,
              String.valueOf(e.getClass()) + ":" + e.getMessage());
        } finally {
          WebviewActivity.this.webView.setDrawingCacheEnabled(false);
        }
        Intent intent = new Intent(WebviewActivity.this, SelectActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", "scecompcall://launchSecondScreen");
        bundle.putString("from", WebviewActivity.class.getSimpleName());
        intent.putExtras(bundle);
        // 131072 is FLAG_ACTIVITY_REORDER_TO_FRONT and 65536 is FLAG_ACTIVITY_NO_ANIMATION.
        intent.addFlags(131072);
        intent.addFlags(65536);
        WebviewActivity.this.startActivity(intent);
      }
    }

    @Override
    protected void internalActionSaveFile(String url) {
      // "+" is masked while parsing so the Base64 data keeps it.
      String saveData = Uri.parse(url.replace("+", "!")).getQueryParameter("data").replace("!", "+");
      String result = new SaveFileStorage(WebviewActivity.this).save(saveData) ? "RESULT_OK" : "RESULT_FAILED";
      WebviewActivity.this.sendResult("setResultForSaveFile", result);
    }

    @Override
    protected void internalActionGetSaveFile(String url) {
      String saveData = new SaveFileStorage(WebviewActivity.this).load();
      WebviewActivity.this.sendResult("setSaveFile", saveData);
    }

    @Override
    protected void internalActionDeleteSaveFile(String url) {
      new SaveFileStorage(WebviewActivity.this).delete();
    }

    /**
     * A pending startup connection starts now and its five-second timer is cancelled; otherwise
     * the console info is requested.
     */
    @Override
    protected void internalActionGetOrbisInfo(String url) {
      Logger.info(WebviewActivity.TAG, "internalActionGetOrbisInfo");
      if (WebviewActivity.this.data.connectPending) {
        WebviewActivity.this.handler.removeMessages(107);
        WebviewActivity.this.data.connectPending = false;
        WebviewActivity.this.connectManager.startupConnect();
      } else {
        WebviewActivity.this.connectManager.getOrbisInfo();
      }
      lastActionUrl = "";
    }

    @Override
    protected void internalActionDelegate(String url) {
      WebviewActivity.this.onDelegatedAction();
    }

        @Override
        protected void sendServerEnvironment(String uri) {
            String environment = (connectManager.getDeviceName() != null) ? connectManager.getDeviceName() : "";
            sendResult("setServerEnvironment", environment);
            lastActionUrl = "";
        }

        @Override
        protected void reloadPage(String uri) {
            // The cache and web storage are always cleared and the mode drops to 0; only
            // reload=true rebuilds the WebView and reloads the page URL.
            Uri uri1 = Uri.parse(uri);
            String reload = uri1.getQueryParameter("reload");
            clearWebContentCache(true, WebviewActivity.this, webView);
            data.jsonType = 0;
            if (reload.equals("true")) {
                setupWebView(new PageClient(), new JsActionHandler());
                webView.loadUrl(data.url);
            }
        }

        @Override
        protected void sendAccountInfo(String uri) {
            // The signed-in user string is sent only while signed in; otherwise the page gets an
            // empty string.
            String accountInfo = connectManager.isSignedIn() && connectManager.getSignedInUser() != null
                    ? connectManager.getSignedInUser()
                    : "";
            sendResult("setAccountInfo", accountInfo);
            lastActionUrl = "";
        }

        @Override
        protected void clearWebView(String uri) {
            webView.removeAllViewsInLayout();
        }

        /**
         * HMAC-SHA1 of the data's UTF-8 bytes, keyed with the Base64-decoded app key and sent as
         * 40 uppercase hex digits; missing data or any failure sends an empty string.
         */
        @Override
        protected void sendHmacSha1(String uri) {
            String result = "";
            Uri uri1 = Uri.parse(uri);
            String data = uri1.getQueryParameter("data");
            if (data != null) {
                byte[] aText;
                try {
                    byte[] hmacKey = Base64.decode(connectManager.getAppKey(), Base64.NO_WRAP);
                    SecretKeySpec signingKey = new SecretKeySpec(hmacKey, "HmacSHA1");

                    Mac mac = Mac.getInstance("HmacSHA1");
                    mac.init(signingKey);

                    aText = mac.doFinal(data.getBytes("UTF-8"));

                    result = AppUtils.toHexString(aText).toUpperCase(Locale.ENGLISH);
                } catch (NoSuchAlgorithmException nsae) {
                    Logger.error(TAG, nsae.getClass() + ":" + nsae.getMessage());
                } catch (InvalidKeyException ike) {
                    Logger.error(TAG, ike.getClass() + ":" + ike.getMessage());
                } catch (Exception e) {
                    Logger.error(TAG, e.getClass() + ":" + e.getMessage());
                }
            }
            sendResult("setHmacSha1", result);
        }

        @Override
        protected void checkNetworkConnected(String uri) {
            String connected = NetworkUtils.isNetworkConnected(WebviewActivity.this) ? "TRUE" : "FALSE";
            sendResult("setResultForIsNetworkConnected", connected);
            lastActionUrl = "";
        }

        @Override
        protected void checkNetworkSettings(String uri) {
            String available = NetworkUtils.isNetworkSettingsAvailable(WebviewActivity.this) ? "TRUE" : "FALSE";
            sendResult("setResultForIsNetworkSettingsAvailable", available);
            lastActionUrl = "";
        }

        @Override
        protected void openSelectActivity(String uri) {
            // Not opened while the connection is in the PIN passcode state.
            if (isPinPasscodeNotSet()) {
                startSelectActivity(uri);
            }
        }

        @Override
        protected void openSelectActivityFromUrl(String uri) {
            if (isPinPasscodeNotSet()) {
                startSelectActivity(uri);
            }
        }

        private void startSelectActivity(String uri) {
            Intent intent = new Intent(WebviewActivity.this, SelectActivity.class);
            Bundle options = new Bundle();
            options.putString("url", uri);
            options.putString("from", WebviewActivity.class.getSimpleName());
            intent.putExtras(options);
            // Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.addFlags(0x00020000);
            // Intent.FLAG_ACTIVITY_NO_ANIMATION
            intent.addFlags(0x00010000);
            startActivity(intent);
        }

        /**
         * Do processing of callback that web contents updating.
         */
        private void showUpdateProgress() {
            // Cancels the load timeout, shows the splash and a progress bar from 0 of 100, and
            // sets uploading, which keeps the back key and onPageFinished from acting, and mode 2.
            handler.removeMessages(106);
            errorLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            progressBar.setMax(100);
            data.uploading = true;
            data.jsonType = 2;
        }

        @Override
        protected void onUpdateStart(String uri) {
            // Update callbacks are ignored after a load error until a retry clears the flag.
            if (data.pageLoadError == true) {
                Logger.warn(TAG, "ignore on error now");
                return;
            }
            Logger.info(TAG, "start Web Update");
            showUpdateProgress();
        }

        @Override
        protected void onUpdateProgress(String uri) {
            if (data.pageLoadError == true) {
                Logger.warn(TAG, "ignore on error now");
                return;
            }

            Uri uri1 = Uri.parse(uri);
            String progress = uri1.getQueryParameter("percent");
            // Example: at 30 percent with the splash hidden, the progress view comes back and
            // restarts from 0 before moving to 30. With the splash shown, a 40 after 60 leaves the
            // bar at 60, since it only moves up.
            int percent = Integer.parseInt(progress);
            if (errorLayout.getVisibility() != View.VISIBLE) {
                if (percent < 50) {
                    showUpdateProgress();
                }
            }
            if (progressBar.getProgress() < percent) {
                progressBar.setProgress(percent);
            }
            lastActionUrl = "";
        }

        @SuppressLint("CommitPrefEdits")
        @Override
        protected void onUpdateResult(String uri) {
            Uri uri1 = Uri.parse(uri);

            // Success stores the new top URL, version, update time and app version code, then
            // checks and loads the page again. Failure marks the content for a cache clear on
            // retry and shows an error chosen by network state.
            if (uri1.getQueryParameter("isSuccess").equals("TRUE")
                    || uri1.getQueryParameter("isSuccess").equals("true")) {
                data.extraFlag = false;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WebviewActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("KEY_TOP_URL", data.jsonWebTopUrl);
                editor.putFloat("WEB_CONTENT_VERSION", data.jsonWebVersion);
                editor.putLong("KEY_JSON_UPDATE_DATE", new Date(System.currentTimeMillis()).getTime());
                editor.putInt("KEY_APP_VERSION_CODE", AppUtils.getAppVersionCode(WebviewActivity.this));
                Logger.info(TAG, "mJsonWebVersion:" + data.jsonWebVersion);
                editor.commit();

                contentLayout.setVisibility(View.GONE);
                data.uploading = false;
                data.pageLoadFinished = false;
                loadTask = new LoadTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.url);
            } else {
                data.extraFlag = true;
                data.uploading = false;
                data.pageLoadError = true;
                if (NetworkUtils.isNetworkConnected(WebviewActivity.this)) {
                    showErrorCode(com.alvilia.psxandroid.R.string.msg_error_occurred);
                } else {
                    showErrorCode(com.alvilia.psxandroid.R.string.msg_error_while_network_connection);
                }
            }
        }

        @Override
        protected void changeLanguage(String uri) {
            Uri uri1 = Uri.parse(uri);
            String language = uri1.getQueryParameter("language");
            String country = uri1.getQueryParameter("country");
            // The locale goes to both the WebView and LocaleSettings.
            AppUtils.applyLocale(webView, WebviewActivity.this, language, country);
            LocaleSettings.setLocale(language, country);
        }

        /**
         * The page reports that it has started: a held notification target is cleared, a fresh
         * JSON mode is time-stamped, the splash goes, the startup connection is scheduled, and the
         * first connection's sign-in flags are settled.
         */
        @SuppressLint("CommitPrefEdits")
        @Override
        protected void startApplication(String uri) {
            Logger.info(TAG, "internalActionStartApplication:" + data.pageLoadError);
            clearLaunchTarget("notification");
            if (data.holdNotifyLaunchInfo) {
                sendResult("notifyHoldLaunchParameters", null);
            }
            // Mode 2 becomes 3 once the time is stored, so later checks skip themselves until the
            // interval lapses.
            if (data.jsonType == 2) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WebviewActivity.this)
                        .edit();
                editor.putLong("KEY_JSON_UPDATE_DATE", new Date(System.currentTimeMillis()).getTime());
                editor.putInt("KEY_APP_VERSION_CODE", AppUtils.getAppVersionCode(WebviewActivity.this));
                editor.commit();
                data.jsonType = 3;
            }
            if (!data.pageLoadError) {
                errorLayout.setVisibility(View.GONE);
                rootLayout.setVisibility(View.GONE);
                handler.removeMessages(106);
                handler.removeMessages(107);
                handler.sendMessageDelayed(handler.obtainMessage(107), 5000L);
                data.pageLoadFinished = true;
            }
            if (data.firstConnection) {
                Logger.debug(TAG,
                        "internalActionStartApplication: mSigninStatus[" + data.signinStatus + "]");
                if (data.signinStatus == 0) {
                    data.signinProcessing = false;
                }
                data.signinAsAnotherUserProcessing = false;
                data.firstConnection = false;
            }
        }

        /**
         * Starts the chosen sharing intent for EMail, SMS, Share, ShareFaceBook or ShareTwitter; a
         * successful start counts as success, and an unknown or missing type or any exception
         * answers RESULT_FAILED_CANNOT_FOUND.
         */
        @Override
        protected void sendFriendRequest(String uri) {
            int result = 0;
            String type = "";
            String body = "";
            String subject = "";
            Uri uri1 = Uri.parse(uri);
            type = uri1.getQueryParameter("type");
            body = uri1.getQueryParameter("body");
            subject = uri1.getQueryParameter("subject");
            if (type != null) {
                try {
                    if (type.equals("EMail")) {
                        Intent intent = createEmailIntent(subject, body);
                        startActivity(intent);
                        result = 1;
                    } else if (type.equals("SMS")) {
                        Intent intent = createSmsIntent(subject, body);
                        startActivity(intent);
                        result = 1;
                    } else if (type.equals("Share")) {
                        Intent intent = createShareIntent(subject, body);
                        startActivity(intent);
                        result = 1;
                    } else if (type.equals("ShareFaceBook")) {
                        Intent intent = createFacebookShareIntent(subject, body);
                        startActivityForResult(intent, 310);
                        result = 1;
                    } else if (type.equals("ShareTwitter")) {
                        Intent intent = createTwitterShareIntent(subject, body);
                        startActivity(intent);
                        result = 1;
                    } else {
                        Logger.error(TAG, "error unknown type:" + type);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Error:" + e.getClass());
                    result = 0;
                }
            } else {
                Logger.error(TAG, "error type is not set");
                result = 0;
            }

            if (result == 1)
                sendResult("setResultForSendFriendRequest", "RESULT_OK");
            else
                sendResult("setResultForSendFriendRequest", "RESULT_FAILED_CANNOT_FOUND");
        }

        /**
         * Builds the same intent without starting it and answers RESULT_OK when at least one
         * activity resolves it.
         */
        @Override
        protected void canSendFriendRequest(String uri) {
            int result = 0;
            String type = "";
            String body = "";
            String subject = "";
            Uri uri1 = Uri.parse(uri);
            type = uri1.getQueryParameter("type");
            body = uri1.getQueryParameter("body");
            subject = uri1.getQueryParameter("subject");
            Intent intent = null;
            if (type != null) {
                if (type.equals("EMail")) {
                    intent = createEmailIntent(subject, body);
                } else if (type.equals("SMS")) {
                    intent = createSmsIntent(subject, body);
                } else if (type.equals("Share")) {
                    intent = createShareIntent(subject, body);
                } else if (type.equals("ShareFaceBook")) {
                    intent = createFacebookShareIntent(subject, body);
                } else if (type.equals("ShareTwitter")) {
                    intent = createTwitterShareIntent(subject, body);
                } else {
                    Logger.error(TAG, "error unknown type:" + type);
                }

                if (intent != null) {
                    PackageManager pm = getPackageManager();
                    List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
                    if (activities.size() > 0) {
                        result = 1;
                    }
                }
            } else {
                Logger.error(TAG, "error type is not set");
                result = 0;
            }

            if (result == 1)
                sendResult("setResultForCanSendFriendRequest", "RESULT_OK");
            else
                sendResult("setResultForCanSendFriendRequest", "RESULT_FAILED_CANNOT_FOUND");
        }

        @Override
        protected void checkInstalled(String uri) {
            String name = Uri.parse(uri).getQueryParameter("name");
            String installed = AppUtils.isInstalled(WebviewActivity.this, name) ? "TRUE" : "FALSE";
            sendResult("setResultForIsInstalled", installed);
            lastActionUrl = "";
        }

        @Override
        protected void getNativeVersion(String uri) {
            String versionName = "";
            PackageManager pm = getPackageManager();
            // The version name is empty when the package lookup fails.
            try {
                PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(TAG, e.getClass() + ":" + e.getMessage());
            }
            sendResult("setNativeVersion", versionName);
        }

        /**
         * Decodes the image, resizes it within maxWidth by maxHeight and re-encodes it. An
         * exception answers an empty string; an Error is answered the same way and then rethrown.
         */
        @Override
        protected void resizeImage(String uri) {
            String resize = "";
            try {
                // "+" is swapped out so that Uri parsing keeps it in the Base64 data
                uri = uri.replace("+", "!");
                Uri uri1 = Uri.parse(uri);
                String format = uri1.getQueryParameter("format");
                String data = uri1.getQueryParameter("data").replace("!", "+");
                int maxWidth = Integer.parseInt(uri1.getQueryParameter("maxWidth"));
                int maxHeight = Integer.parseInt(uri1.getQueryParameter("maxHeight"));
                byte[] resized = AppUtils.resizeImage(format, Base64.decode(data, Base64.NO_WRAP), maxWidth,
                        maxHeight);
                if (resized != null) {
                    resize = Base64.encodeToString(resized, Base64.NO_WRAP);
                }
            } catch (Exception e) {
                sendResult("setResultForResizeImage", "");
                return;
            } catch (Throwable e) {
                sendResult("setResultForResizeImage", "");
                throw e;
            }
            sendResult("setResultForResizeImage", resize);
        }

        // Web > Native
        @Override
        protected void getGroupMessageImage(String uri) {
            // Everything after the first "&url=" is the image URL, kept verbatim; the part before
            // is parsed, with maxWidth, maxHeight and type taken out and every other parameter
            // forwarded. A cache hit answers "uri,id" at once. Example:
            // "...?type=a&maxWidth=64&url=X" gives type a, width 64 and URL X; without "&url=" the
            // substring throws and RESULT_FAILED is sent.
            try {
                int maxWidth = 0;
                int maxHeight = 0;
                String type = "unknown";
                Uri uri1;

                int offset = uri.indexOf("&url=");
                String orderStr = uri.substring(0, offset);

                // Request URI
                String requestUrl = uri.substring(offset + "&url=".length());

                uri1 = Uri.parse(orderStr.replace("+", "!"));
                Set<String> names = uri1.getQueryParameterNames();
                Map<String, String> parameters = new ConcurrentHashMap<String, String>();

                for (String name : names) {
                    if (name.equals("maxWidth")) {
                        maxWidth = Integer.parseInt(uri1.getQueryParameter("maxWidth"));
                    } else if (name.equals("maxHeight")) {
                        maxHeight = Integer.parseInt(uri1.getQueryParameter("maxHeight"));
                    } else if (name.equals("type")) {
                        type = uri1.getQueryParameter("type");
                    } else {
                        parameters.put(name, uri1.getQueryParameter(name).replace("!", "+"));
                    }
                }

                String returnUrl = ImageCache.INSTANCE.find(type, requestUrl, maxWidth, maxHeight);

                if (returnUrl == null) {
                    startImageLoader(type, maxWidth, maxHeight, parameters, requestUrl);
                } else {
                    String[] result = returnUrl.split(",");
                    sendResult("setResultForGetGroupMessageImage", result[0] + "," + result[1]);
                }
            } catch (Exception e) {
                Logger.error(TAG, "Error:" + e.getClass());
                sendResult("setResultForGetGroupMessageImage", "RESULT_FAILED");
            }
        }

        /**
         * Each request takes the next id, and restartLoader replaces any running load on loader 1,
         * whose late result the id check then ignores.
         */
        private void startImageLoader(String type, int maxWidth, int maxHeight,
                                      Map<String, String> parameters, String requestUrl) {
            pageHelper = new ImageRequest();
            pageHelper.setType(type);
            pageHelper.setMaxHeight(maxHeight);
            pageHelper.setMaxWidth(maxWidth);
            pageHelper.setParameters(parameters);
            pageHelper.setUrl(requestUrl);
            data.groupMessageRequestId++;
            Bundle bundle = new Bundle(1);
            bundle.putInt("id", data.groupMessageRequestId);
            loaderCallbacks = null;
            loaderCallbacks = new GroupImageLoaderCallbacks();
            getLoaderManager().restartLoader(1, bundle, loaderCallbacks);
        }

        @Override
        protected void destroyImageLoader(String s) {
            // Destroying and then getting loader 1 leaves no active load.
            getLoaderManager().destroyLoader(1);
            getLoaderManager().getLoader(1);
        }

        /**
         * "true" or "TRUE" turns group image results off, any other value turns them on, and a
         * missing flag leaves the setting as it is.
         */
        @Override
        protected void setFlag(String uri) {
            Uri uri1 = Uri.parse(uri);
            String flag = uri1.getQueryParameter("flag");
            if (flag != null) {
                if (flag.equals("true") || flag.equals("TRUE")) {
                    data.inhibitImageResultCallback = true;
                } else {
                    data.inhibitImageResultCallback = false;
                }
            }
            lastActionUrl = "";
        }

        @Override
        protected void getTwitchPlatformKey(String uri) {
            String key = connectManager.getAppSecret();
            sendResult("setResultForGetTwitchPlatformKey", key);
            lastActionUrl = "";
        }

        @Override
        protected void saveImage(String uri) {
            // "+" is swapped out so that Uri parsing keeps it in the Base64 data
            uri = uri.replace("+", "!");
            Uri uriBuffer = Uri.parse(uri);

            String format = uriBuffer.getQueryParameter("format");
            uri = uriBuffer.getQueryParameter("data").replace("!", "+");

            ImageSaver imageSaver = new ImageSaver(WebviewActivity.this);
            if (imageSaver.saveImage(format, uri)) {
                sendResult("setResultForSaveImage", "RESULT_OK");
            } else {
                sendResult("setResultForSaveImage", "RESULT_FAILED");
            }
        }

        /**
         * Subject and body go into the mailto URI unencoded and also into the extras.
         */
        private Intent createEmailIntent(String subject, String body) {
            Uri mailto = Uri.parse("mailto:?subject=" + subject + "&body=" + body);
            Intent intent = new Intent(Intent.ACTION_SENDTO, mailto);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            return intent;
        }

        /**
         * From API 19 the default SMS app is targeted directly when one is set.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        private Intent createSmsIntent(String subject, String body) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, body);
            if (Build.VERSION.SDK_INT >= 19) {
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(WebviewActivity.this);
                if (defaultSmsPackageName != null) {
                    intent.setPackage(defaultSmsPackageName);
                }
            }
            return intent;
        }

        private Intent createShareIntent(String title, String bodyText) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, bodyText);
            return intent;
        }

        /**
         * An explicit class from ActivityResolver takes this share, started for a result with code
         * 310.
         */
        private Intent createFacebookShareIntent(String title, String bodyText) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, bodyText);
            intent.setClass(WebviewActivity.this, ActivityResolver.getResolvedActivity(WebviewActivity.this));
            return intent;
        }

        /**
         * Targets the Twitter app with the text. The bundled illustration is written once as a PNG
         * to files/shared_images and attached through FileProvider with read permission; a failure
         * before the type switch leaves the share as plain text.
         */
        private Intent createTwitterShareIntent(String title, String bodyText) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setPackage("com.twitter.android");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, bodyText);
            File imageFile = null;
            try {
                File externalFilesDir = new File(getFilesDir(), "shared_images");
                if (!externalFilesDir.exists()) {
                    if (!externalFilesDir.mkdirs()) {
                    }
                }
                imageFile = new File(externalFilesDir, "friend_request_link_illust_v2.png");
                if (!imageFile.exists()) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(imageFile);
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.drawable_friend_request_link_illust);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        if(out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                Logger.warn(TAG, e.getClass() + ":" + e.getMessage());
                            }
                        }
                    }
                }
                intent.setType("image/png");
                Uri imageUri = FileProvider.getUriForFile(context,
                        "com.alvilia.psxandroid.provider.shared_images.fileprovider", imageFile);
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                Logger.error(TAG, e.getClass() + ":" + e.getMessage());
            }

            return intent;
        }

        /**
         * Answers the action with TRUE or FALSE when supported and with RESULT_NOT_SUPPORTED
         * otherwise; a missing action only logs.
         */
        @Override
        protected void handleGetNotificationSetting(String strUrl) {
            Uri url = Uri.parse(strUrl);
            String action = url.getQueryParameter("action");

            if (action != null) {
                NotificationSettings mNotificationSettings = new NotificationSettings();
                if (mNotificationSettings.isSupported(WebviewActivity.this, action)) {
                    boolean isEnable = mNotificationSettings.isEnabled(WebviewActivity.this, action);
                    sendResultWithValue("setResultForGetNotificationSetting", action, isEnable ? "TRUE" : "FALSE");
                } else {
                    sendResultWithValue("setResultForGetNotificationSetting", action, "RESULT_NOT_SUPPORTED");
                }
            } else {
                Logger.error(TAG, "invalid parameter");
            }

            lastActionUrl = "";
        }

        /**
         * "true" or "TRUE" enables the setting and anything else disables it; a missing value
         * answers RESULT_FAILED, and a missing action answers nothing.
         */
        @Override
        protected void handleSetNotificationSetting(String strUrl) {
            Uri url = Uri.parse(strUrl);
            String action = url.getQueryParameter("action");
            String value = url.getQueryParameter("value");
            String result = "RESULT_OK";
            if (action != null && value != null) {
                NotificationSettings mNotificationSettings = new NotificationSettings();
                mNotificationSettings.setEnabled(
                        WebviewActivity.this,
                        action,
                        (value.equals("TRUE") || value.equals("true")) ? true
                                : false);
                sendResultWithValue("setResultForSetNotificationSetting", action, result);
            } else if (action != null) {
                result = "RESULT_FAILED";
                sendResultWithValue("setResultForSetNotificationSetting",
                        action, result);
            } else {
                Logger.error(TAG, "invalid parameter");
            }
            lastActionUrl = "";
        }

        /**
         * A stored legacy-token flag counts once and is then cleared; a current Facebook access
         * token also counts.
         */
        @Override
        @SuppressLint("CommitPrefEdits")
        protected void isFbOauthed(String url) {
            String result = "FALSE";
            boolean has3xToken = false;
            has3xToken = localPrefs.getBoolean("KEY_FACEBOOK_HAS_3X_TOKEN", false);
            if (has3xToken) {
                SharedPreferences.Editor editor = localPrefs.edit();
                editor.putBoolean("KEY_FACEBOOK_HAS_3X_TOKEN", false);
                editor.commit();
                result = "TRUE";
            }
            if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
                result = "TRUE";
            }
            sendResultWithValue("setResultForIsFBOAuthed", result, null);
            lastActionUrl = "";
        }

        /**
         * Splits the comma-separated scopes, drops the two friends scopes and sorts the rest into
         * publish and read lists. A valid token that already holds the publish scopes is returned
         * at once; otherwise, when online, login starts with the read scopes and the success
         * callback asks for the publish ones. Example: "email,publish_actions" logs in for email
         * first.
         */
        @Override
        protected void getFbAccessToken(String strUrl) {
            Uri url = Uri.parse(strUrl);
            String scopes = url.getQueryParameter("scopes");
            if (scopes == null) {
                Logger.error(TAG, "internalActionGetFBAccessToken invalid parameter");
                sendResultWithValue("setResultForGetFBAccessToken", "RESULT_FAILED", null);
                return;
            }
            Logger.debug(TAG, "internalActionGetFBAccessToken scopes[" + scopes + "]");
            String[] splitedScopes = scopes.split(",");
            List<String> readScopes = Arrays.asList(splitedScopes);
            List<String> ignoreList = Arrays.asList(new String[]{"friends_photos", "friends_videos"});
            pendingUrls.clear();
            publishPermissions.clear();
            for (String s : readScopes) {
                if (!ignoreList.contains(s)) {
                    if (isPublishPermission(s)) {
                        publishPermissions.add(s);
                    } else {
                        pendingUrls.add(s);
                    }
                }
            }
            com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
            if (accessToken != null && !(accessToken.isExpired())) {
                Logger.debug(TAG, "getPermissions() :" + accessToken.getPermissions());
                if (publishPermissions.isEmpty() || AppUtils.hasAllPermissions(publishPermissions, accessToken.getPermissions())) {
                    sendResultWithValue("setResultForGetFBAccessToken", "RESULT_OK", accessToken.getToken());
                    return;
                }
            }
            if (DeviceUtil.isNetworkConnected(WebviewActivity.this)) {
                Logger.debug(TAG, "requestNewPermissionsFacebook(read permission)");
                logInWithPermissions(pendingUrls);
            } else {
                Logger.debug(TAG, "RESULT_FAILED_NETWORK_DISCONNECTED");
                sendResultWithValue("setResultForGetFBAccessToken",
                        "RESULT_FAILED_NETWORK_DISCONNECTED", null);
            }
        }

        /**
         * Logs out of Facebook and clears the legacy-token flag.
         */
        @Override
        @SuppressLint("CommitPrefEdits")
        protected void releaseFbOauth(String url) {
            Logger.debug(TAG, "internalActionReleaseFBOAuth");
            LoginManager.getInstance().logOut();
            SharedPreferences.Editor editor = localPrefs.edit();
            editor.putBoolean("KEY_FACEBOOK_HAS_3X_TOKEN", false);
            editor.commit();
            lastActionUrl = "";
        }

        @Override
        protected void isTwitterOauthed(String url) {
            if (null != TwitterSession.getActiveSession(context)) {
                sendResult("setResultForIsTwitterOAuthed", "TRUE");
            } else {
                sendResult("setResultForIsTwitterOAuthed", "FALSE");
            }
            lastActionUrl = "";
        }

        /**
         * Offline, it answers at once; otherwise connectTwitter runs on the thread pool.
         * twitterProcessing is set before the browser opens, so onNewIntent treats the next intent
         * as the callback and onResume treats a return without one as a cancel.
         */
        @Override
        protected void oauthTwitter(String url) {
            Logger.debug(TAG, "internalActionOAuthTwitter");
            if (!DeviceUtil.isNetworkConnected(WebviewActivity.this)) {
                Logger.debug(TAG, "RESULT_FAILED_NETWORK_DISCONNECTED");
                sendResultWithValue("setResultForOAuthTwitter",
                        "RESULT_FAILED_NETWORK_DISCONNECTED", null);
                return;
            }

            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    return connectInBackground((Void[]) params);
                }

                protected String connectInBackground(Void... params) {
                    try {
                        data.twitterProcessing = true;
                        connectTwitter();
                    } catch (TwitterException e) {
                        Logger.error(TAG, e.toString());
                        sendResultWithValue("setResultForOAuthTwitter", "RESULT_FAILED", null);
                        data.twitterProcessing = false;
                    }
                    return null;
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        @Override
        protected void releaseTwitterOauth(String url) {
            Logger.debug(TAG, "internalActionReleaseTwitterOAuth");
            TwitterSession.clearSession(context);
        }

        /**
         * Needs a network and an active session, and the id must parse as a long; each missing
         * piece answers RESULT_FAILED or the network result.
         */
        @Override
        protected void getTweet(String strUrl) {
            Logger.debug(TAG, "internalActionGetTweet");
            if (!DeviceUtil.isNetworkConnected(WebviewActivity.this)) {
                Logger.debug(TAG, "RESULT_FAILED_NETWORK_DISCONNECTED");
                sendResultWithValue("setResultForGetTweet",
                        "RESULT_FAILED_NETWORK_DISCONNECTED", null);
                return;
            }
            if (null == TwitterSession.getActiveSession(context)) {
                sendResultWithValue("setResultForGetTweet", "RESULT_FAILED",
                        null);
                return;
            }

            Uri url = Uri.parse(strUrl);
            String id = url.getQueryParameter("id");

            if (id == null) {
                Logger.error(TAG, "invalid parameter");
                sendResultWithValue("setResultForGetTweet", "RESULT_FAILED",
                        null);
                return;
            }

            try {
                long tweetId = Long.parseLong(id);
                loadTweet(tweetId);
            } catch (NumberFormatException e) {
                sendResultWithValue("setResultForGetTweet", "RESULT_FAILED",
                        null);
                Logger.error(TAG, "NumberFormatException");
            } catch (Exception e) {
                Logger.error(TAG, e.getClass() + ":" + e.getMessage());
                sendResultWithValue("setResultForGetTweet", "RESULT_FAILED",
                        null);
            }

        }

        /**
         * A non-empty name gets an "@" prefix; without a session the page gets RESULT_FAILED and
         * an empty name.
         */
        @Override
        protected void getTwitterUserName(String url) {
            String result = "RESULT_OK";
            String screenName = "";
            if (null == TwitterSession.getActiveSession(context)) {
                result = "RESULT_FAILED";
            } else {
                screenName = TwitterSession.getUserName(context);
                if (!screenName.isEmpty()) {
                    screenName = "@" + screenName;
                }
            }
            sendResultWithValue("setResultForGetTwitterUserName", result,
                    screenName);
        }

        @Override
        protected void getDeviceToken(String url) {
            String result = GcmPreferences.getDeviceToken(context);
            sendResult("setDeviceToken", result);
            lastActionUrl = "";
        }

        /**
         * Copies the WebView drawing cache, saves it as PNG and answers with the saved path, or
         * with an empty string.
         */
        @Override
        protected void takeScreenShot(String url) {
            String savedImagePath = null;
            if (webView != null) {
                webView.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(webView.getDrawingCache());
                webView.setDrawingCacheEnabled(false);
                ImageSaver imageSaver = new ImageSaver(WebviewActivity.this);
                savedImagePath = imageSaver.saveImage("png", bitmap);
            }
            if (savedImagePath != null) {
                sendResult("setResultForTakeScreenShot", savedImagePath);
            } else {
                sendResult("setResultForTakeScreenShot", "");
            }
        }

        @Override
        protected void isRemotePlayAvailable(String url) {
            boolean visible = DeviceUtil.isRemotePlayAvailable();
            sendResult("setResultForIsRemotePlayAvailable", visible ? "TRUE"
                    : "FALSE");
            lastActionUrl = "";
        }

        /**
         * Opens the given URI, limited to a package when one is named; market URIs get the store
         * flags. Any failure answers RESULT_FAILED_CANNOT_FOUND.
         */
        @Override
        protected void launchUri(String strUrl) {
            boolean result = true;
            Intent intent = null;
            Uri url = Uri.parse(strUrl);
            String cmdline = url.getQueryParameter("uri");
            String packageName = url.getQueryParameter("packageName");

            if (cmdline != null) {
                try {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (cmdline.startsWith("market://")) {
                        AppUtils.setMarketIntentFlags(intent);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    intent.setData(Uri.parse(cmdline));
                    if (packageName != null) {
                        intent.setPackage(packageName);
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.error(TAG, "Error:" + e.getClass());
                    result = false;
                }
            } else {
                Logger.error(TAG, "invalid argument");
                result = false;
            }
            String reason = "RESULT_OK";
            if (result == true) {
                sendResult("setResultForLaunchUri", reason);
            } else {
                reason = "RESULT_FAILED_CANNOT_FOUND";
                sendResult("setResultForLaunchUri", reason);
            }
        }

        /**
         * Answers in query-string form, e.g. "isTablet=true&smallestScreenWidthPx=1200&..." with
         * each value as its string form.
         */
        @Override
        protected void getDeviceConfiguration(String strUrl) {
            Context context = WebviewActivity.this.context;
            String param = "isTablet="
                    + DeviceUtil.isTablet(context)
                    + "&smallestScreenWidthPx="
                    + DeviceUtil.getSmallestScreenWidthPx(WebviewActivity.this)
                    + "&largestScreenWidthPx="
                    + DeviceUtil.getLargestScreenWidthPx(WebviewActivity.this)
                    + "&performanceIndex="
                    + DeviceUtil.getPerformanceIndex(context)
                    + "&fontScale="
                    + DeviceUtil.getFontScale(context)
                    + "&statusBarHeight="
                    + DeviceUtil.getStatusBarHeight(context)
                    + "&navigationBarHeight="
                    + DeviceUtil.getNavigationBarHeight(context);
            sendResult("setResultForGetDeviceConfiguration", param);
            lastActionUrl = "";
        }

        /**
         * Starts the package's launch intent. One particular package also clears its task, two
         * others get a fresh main-activity intent in a new task, and a missing launch intent ends
         * in the catch with RESULT_FAILED_CANNOT_FOUND.
         */
        @Override
        protected void launchApp(String strUrl) {
            boolean result = true;
            Uri uri = Uri.parse(strUrl);

            String packageName = uri.getQueryParameter("packageName");
            if (packageName != null) {
                try {
                    PackageManager packageManager = getPackageManager();
                    Intent intent = packageManager
                            .getLaunchIntentForPackage(packageName);
                    if (packageName.equals("com.ralverio.remoteplay")) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    if (packageName.equals("com.ralverio.mobilemessenger")
                            || packageName
                                    .equals("com.ralverio.mobilecommunity")) {
                        intent = Intent.makeMainActivity(intent.getComponent());
                        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.error(TAG, "Error:" + e.getClass());
                    result = false;
                }
            } else {
                Logger.error(TAG, "invalid argument");
                result = false;
            }
            String reason = "RESULT_OK";
            if (result == true) {
                sendResult("setResultForLaunchApp", reason);
            } else {
                reason = "RESULT_FAILED_CANNOT_FOUND";
                sendResult("setResultForLaunchApp", reason);
            }
        }

        /**
         * Removes a notification by tag and numeric id; a non-numeric id only logs.
         */
        @Override
        protected void removeNotification(String strUrl) {
            Uri uri = Uri.parse(strUrl);
            String notificationId = uri.getQueryParameter("notificationId");
            String tag = uri.getQueryParameter("tag");
            if (notificationId != null) {
                try {
                    GcmPreferences.removeNotification(context, tag, Integer.parseInt(notificationId));
                } catch (NumberFormatException e) {
                    Logger.error(TAG, "NumberFormatException");
                }
            } else {
                Logger.error(TAG, "invalid argument");
            }
        }

        /**
         * Looks up the stored notification info for the numeric id and removes that notification.
         */
        @Override
        protected void removeNotificationById(String strUrl) {
            Uri uri = Uri.parse(strUrl);
            String id = uri.getQueryParameter("notificationId");
            if (id != null) {
                try {
                    GcmPreferences.removeNotification(context, CustomApplication.getGcmInformation(Integer.parseInt(id)));
                } catch (NumberFormatException e) {
                    Logger.error(TAG, "NumberFormatException");
                }
            } else {
                Logger.error(TAG, "invalid argument");
            }
        }

        /**
         * Sets the fade switch (enable=1 turns it on) and whichever of the three timing values is
         * present, all in milliseconds.
         */
        @Override
        protected void setFadeSettings(String strUrl) {
            Uri uri = Uri.parse(strUrl);
            String enable = uri.getQueryParameter("enable");
            String fadeInDelay = uri.getQueryParameter("fadeInDelay");
            String fadeOutDuration = uri.getQueryParameter("fadeOutDuration");
            String fadeInDuration = uri.getQueryParameter("fadeInDuration");

            if (enable != null) {
                try {
                    activityVisible = (Integer.parseInt(enable) == 1) ? true : false;
                } catch (NumberFormatException e) {
                    Logger.error(TAG, "NumberFormatException");
                }
            } else {
                Logger.error(TAG, "invalid argument");
            }
            if (fadeInDelay != null) {
                timeoutMillis = Integer.parseInt(fadeInDelay);
            }
            if(fadeOutDuration != null) {
                fadeDuration = Integer.parseInt(fadeOutDuration);
            }
            if(fadeInDuration != null) {
                fadeDurationMs = Integer.parseInt(fadeInDuration);
            }
        }
        /**
         * Only reschedules a fade-out that is already pending; otherwise the delay has no effect.
         */
        @Override
        protected void setDelayTime(String strUrl) {
            Uri uri = Uri.parse(strUrl);
            String delayTime = uri.getQueryParameter("delayTime");

            if (delayTime != null) {
                try {
                    int delay = Integer.parseInt(delayTime);
                    if (handler.hasMessages(112)) {
                        handler.removeMessages(112);
                        handler.sendMessageDelayed(handler.obtainMessage(112), delay);
                    }
                } catch (NumberFormatException e) {
                    Logger.error(TAG, "NumberFormatException");
                }
            } else {
                Logger.error(TAG, "invalid argument");
            }
        }

        /**
         * Before KitKat, focus and blur switch push visibility. On feed-detail, play takes audio
         * focus and hide gives it up; on every page, show and hide switch push display.
         */
        @Override
        protected void handlePageStatus(String url) {
            String pageHash = Uri.parse(url).getQueryParameter("pageHash");
            String status = Uri.parse(url).getQueryParameter("status");
            if (pageHash == null || status == null) {
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                if (status.equals("focus")) {
                    CustomApplication.setPushVisible(true);
                } else if (status.equals("blur")) {
                    CustomApplication.setPushVisible(false);
                }
            }

            //PLAY HANDLING
            if (pageHash.equals("feed-detail")) {
                switch (playState) {
                    case PLAY:
                        if (status.equals("hide")) {
                            playState = PlayState.STOP;
                            requestAudioFocus();
                            abandonAudioFocus();
                        }
                        break;
                    default:
                        if (status.equals("play")) {
                            playState = PlayState.PLAY;
                            requestAudioFocus();
                        }
                        break;
                }
            }

            if (status.equals("show")) {
                CustomApplication.setPushEnabled(true);
            } else if (status.equals("hide")) {
                CustomApplication.setPushEnabled(false);
            }
        }

        @Override
        protected void returnYoutubeApiKey(String url) {
            String key = connectManager.getCachedAccountId();
            sendResult("setResultForGetYoutubeAPIKey", key);
        }

        /**
         * Opens the YouTube player for video id v, brought to the front without animation, with
         * result code 305.
         */
        @Override
        protected void openYoutubePlayer(String url) {
            String videoId = Uri.parse(url).getQueryParameter("v");
            if (videoId != null) {
                Intent intent = new Intent(WebviewActivity.this, YoutubePlayerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Bundle bundle = new Bundle();
                bundle.putString("videoId", videoId);
                bundle.putString("key", connectManager.getCachedAccountId());
                intent.putExtras(bundle);
                startActivityForResult(intent, 305);

            } else {
                Logger.e(TAG, "invalid argument");
            }
        }

        /**
         * Opens the video player for the given URL with result code 306.
         */
        @Override
        protected void openVideoPlayer(String url) {
            String videoUrl = Uri.parse(url).getQueryParameter("url");
            if (videoUrl != null) {
                Intent intent = new Intent(WebviewActivity.this, VideoPlayerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Bundle bundle = new Bundle();
                bundle.putString("url", videoUrl);
                intent.putExtras(bundle);
                startActivityForResult(intent, 306);

            } else {
                Logger.e(TAG, "invalid argument");
            }
        }

        /**
         * Opens the Dailymotion player for the video id with result code 307.
         */
        @Override
        protected void openDailymotionPlayer(String url) {
            String videoId = Uri.parse(url).getQueryParameter("videoId");
            if (videoId != null) {
                Intent intent = new Intent(WebviewActivity.this, DailyMotionPlayerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Bundle bundle = new Bundle();
                bundle.putString("videoId", videoId);
                intent.putExtras(bundle);
                startActivityForResult(intent, 307);

            } else {
                Logger.e(TAG, "invalid argument");
            }
        }

        /**
         * Reports the requested orientation, not the current one; anything other than the four
         * fixed values answers "unspecified".
         */
        @Override
        @SuppressLint("SwitchIntDef")
        protected void returnOrientation(String url) {
            switch (getRequestedOrientation()) {

                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    sendResult("setResultForGetOrientation", "portrait");
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    sendResult("setResultForGetOrientation", "landscape");
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    sendResult("setResultForGetOrientation", "reversePortrait");
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    sendResult("setResultForGetOrientation", "reverseLandscape");
                    break;
                default:
                    sendResult("setResultForGetOrientation", "unspecified");
                    break;
            }
        }

        /**
         * Unknown names only log; a missing parameter does nothing.
         */
        @Override
        protected void setOrientation(String url) {
            String orientation = Uri.parse(url).getQueryParameter("orientation");
            if (orientation != null) {
                if (orientation.equals("portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation.equals("reversePortrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (orientation.equals("landscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (orientation.equals("reverseLandscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else if (orientation.equals("unspecified")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else {
                    Logger.e(TAG, "invalid argument");
                }
            }
        }

        /**
         * Stores only when both the name and the data are present; the page gets no answer.
         */
        @Override
        protected void saveCacheFile(String url) {
            String fileName = Uri.parse(url).getQueryParameter("fileName");
            String data = Uri.parse(url).getQueryParameter("data");
            if (fileName != null && data != null) {
                AppCacheManager.INSTANCE.saveCache(fileName, data);
            }
        }

        @Override
        protected void returnCacheFile(String url) {
            String fileName = Uri.parse(url).getQueryParameter("fileName");
            // A missing name or cache entry answers an empty string.
            if (fileName != null) {
                String data = AppCacheManager.INSTANCE.loadCache(fileName);
                if (data != null) {
                    sendResult("setResultForGetCacheFiles", data);
                } else {
                    sendResult("setResultForGetCacheFiles", "");
                }
            } else {
                sendResult("setResultForGetCacheFiles", "");
            }
        }

        /**
         * Answers RESULT_FAILED once photoHelper is gone.
         */
        @Override
        protected void returnRotation(String url) {
            if (photoHelper != null) {
                String result = "previousRotation=" + photoHelper.getPreviousRotation() + "&"
                        + "currentRotation=" + photoHelper.getCurrentRotation();
                sendResult("setResultForGetRotation", result);
            } else {
                sendResult("setResultForGetRotation", "RESULT_FAILED");
            }
            lastActionUrl = "";
        }

        /**
         * Opens the in-app browser inside SelectActivity. Store mode sets needForthAuth, which
         * makes onNewIntent use the in-app slide and ask the page to sign in again.
         */
        @Override
        protected void openInAppBrowser(String url) {
            Intent i = new Intent(WebviewActivity.this, SelectActivity.class);
            Bundle b = new Bundle();

            String linkUrl = Uri.parse(url).getQueryParameter("url");
            String mode = Uri.parse(url).getQueryParameter("mode");
            if (linkUrl != null) {
                b.putString("url", "scecompcall://launchInAppView?url=" + linkUrl);
                if (mode != null) {
                    b.putString("mode", mode);
                }
                b.putString("from", WebviewActivity.class.getSimpleName());
                i.putExtras(b);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                if (mode != null && mode.equals("store")) {
                    data.needForthAuth = true;
                }

            }
        }

        @Override
        protected void openInAppView(String url) {

            // '+' would be decoded to a space by the query parser, so it is masked meanwhile
            url = url.replace("+", "!");

            Uri uri = Uri.parse(url);
            String linkUrl = uri.getQueryParameter("url");
            if (linkUrl != null) {
                linkUrl = linkUrl.replace("!", "+");
            }

            String saveButton = uri.getQueryParameter("saveButton");
            if (saveButton != null) {
                saveButton = saveButton.replace("!", "+");
            }

            String errorImage = uri.getQueryParameter("errorImage");
            if (errorImage != null) {
                errorImage = errorImage.replace("!", "+");
            }

            String headers = uri.getQueryParameter("headers");
            if (headers != null) {
                headers = headers.replace("!", "+");
            }

            String format = uri.getQueryParameter("format");
            String data = uri.getQueryParameter("data");
            if (format != null && data != null) {
                format = format.replace("!", "+");
                data = data.replace("!", "+");

                // An inline image given as format and data is saved and held in CustomApplication
                // while the in-app view opens.
                CustomApplication.setGcmToken((Object) new ImageSaver(WebviewActivity.this).save(format, data));
            }


            Intent i = new Intent(WebviewActivity.this, ActivityResolver.getInAppViewActivityClass(WebviewActivity.this));
            Bundle b = new Bundle();
            b.putString("url", linkUrl);
            b.putString("saveButton", saveButton);
            b.putString("errorImage", errorImage);
            b.putString("headers", headers);
            b.putString("format", format);
            i.putExtras(b);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
        }

        @Override
        protected void onReservedY(String url) {
        }

        ;

        @Override
        protected void onReservedZ(String url) {
        }

        ;

        /**
         * Checks in order: supported CPU, rear camera, autofocus, not in multi-window, and camera
         * permission, requested with code 100 when missing; only then does the voucher screen
         * open. Each failed check answers at once.
         */
        @Override
        protected void takeVoucherCode(String url) {
            try {
                int requestCode = 100;

                if (!AppUtils.isCpuAbiSupported("armeabi-v7a")
                        && !AppUtils.isCpuAbiSupported("x86")) {
                    Logger.e(TAG, "Unsupported CPU.");
                    String param = "RESULT_FAILED";
                    String result = "";
                    sendResultWithValue("setResultForTakeVoucherCode",
                            param, result);

                } else if (!DeviceUtil.hasRearCamera(context)) {
                    Logger.e(TAG, "Unsupported No Rear Camera.");
                    String param = "RESULT_FAILED";
                    String result = "";
                    sendResultWithValue("setResultForTakeVoucherCode",
                            param, result);

                } else if (!DeviceUtil.hasAutoFocus(context)) {
                    Logger.d(TAG, " No Auto Focus Camera.");
                    String param = "RESULT_FAILED";
                    String result = "";
                    sendResultWithValue("setResultForTakeVoucherCode",
                            param, result);

                } else if (DeviceUtil.isInMultiWindowMode(WebviewActivity.this)) {
                    // マルチウィンドウ非対応のバージョンとデバイスを確認
                    Logger.d(TAG, " Not support multi window.");
                    String param = "RESULT_NOT_SUPPORT_MULTI_WINDOW";
                    String result = "";
                    sendResultWithValue("setResultForTakeVoucherCode",
                            param, result);

                } else if (!PermissionUtil.hasPermission(
                        WebviewActivity.this,
                        Manifest.permission.CAMERA)) {
                    PermissionUtil.requestPermission(
                            WebviewActivity.this,
                            Manifest.permission.CAMERA, requestCode);
                } else {
                    if (!startVoucherCodeInput()) {
                        String param = "RESULT_FAILED";
                        String result = "";
                        sendResultWithValue(
                                "setResultForTakeVoucherCode",
                                param, result);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Error:" + e.getClass());
                String param = "RESULT_FAILED";
                String result = "";
                sendResultWithValue(
                        "setResultForTakeVoucherCode", param,
                        result);
            }
        }

        /**
         * Sends a state or an action to analytics with the JSON object's values as strings; other
         * func names do nothing, and bad JSON only logs.
         */
        @Override
        protected void trackEvent(String url) {
            String func = Uri.parse(url).getQueryParameter("func");
            String funcParam = Uri.parse(url).getQueryParameter("func_param");
            String paramValue = Uri.parse(url).getQueryParameter("json");
            if (func == null || funcParam == null) {
                Logger.d(TAG, "func_param is null");
                return;
            }

            try {
                HashMap<String, Object> map = new HashMap<>();
                if (paramValue != null) {
                    JSONObject json = new JSONObject(paramValue);

                    @SuppressWarnings("unchecked")
                    Iterator<String> iter = json.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        map.put(key, json.getString(key));
                    }
                }

                if (func.equals("trackState")) {
                    Analytics.INSTANCE.trackState(funcParam, map);
                } else if (func.equals("trackAction")) {
                    Analytics.INSTANCE.trackAction(funcParam, map);
                }
            } catch (JSONException e) {
                Logger.e(TAG, String.valueOf(e.getClass()) + ":" + e.getMessage());
            }
            lastActionUrl = "";
        }

        /**
         * Collects the decoded url value of each whiteList entry and hands the list to AppState; a
         * parse error leaves AppState untouched.
         */
        @Override
        protected void setWhiteList(String url) {
            String json = Uri.parse(url).getQueryParameter("json");
            try {
                JSONObject jsonObject;
                jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("whiteList");

                List<String> urlList = new ArrayList<String>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);

                    @SuppressWarnings("unchecked")
                    Iterator<String> iter = jsonObjectTemp.keys();
                    while (iter.hasNext()) {

                        String key = iter.next();

                        if (key.equals("url")) {
                            String textUrl = jsonObjectTemp.getString(key);

                            urlList.add(Uri.decode(textUrl));
                        }
                    }
                }

                AppState.setWhiteList(urlList);

            } catch (JSONException e) {
                Logger.e(TAG, e.getClass() + ":" + e.getMessage());
            } catch (Exception e) {
                Logger.e(TAG, e.getClass() + ":" + e.getMessage());
            }
        }


        /**
         * A notification launch answers with kind, online id and launch URL; any other launch
         * answers "normal".
         */
        @Override
        protected void returnLaunchFrom(String url) {
            if (data.launchType != null) {
                if (data.launchType.equals("notification")) {
                    sendResultWithDetails("setResultForGetLaunchFrom", "notification", data.notificationKind, data.notificationOnlineId, data.launchUrl);
                } else {
                    sendResult("setResultForGetLaunchFrom", "normal");
                }
            } else {
                sendResult("setResultForGetLaunchFrom", "normal");
            }
        }

        @Override
        protected void onReservedBe(String url) {
        }

        ;

        /**
         * Same checks as takeVoucherCode for the sign-in code screen, with permission code 101.
         */
        @Override
        protected void takeSignInCode(String url) {
            try {
                int requestCode = 101;

                if (!AppUtils.isCpuAbiSupported("armeabi-v7a")
                        && !AppUtils.isCpuAbiSupported("x86")) {
                    Logger.e(TAG, "Unsupported CPU.");
                    String param = "RESULT_FAILED";
                    String result = "";
                    sendResultWithValue("setResultForTakeSignInCode",
                            param, result);

                } else if (!DeviceUtil.hasRearCamera(context)) {
                    Logger.e(TAG, "Unsupported No Rear Camera.");
                    String param = "RESULT_FAILED";
                    String result = "";
                    sendResultWithValue("setResultForTakeSignInCode",
                            param, result);

                } else if (!DeviceUtil.hasAutoFocus(context)) {
                    Logger.d(TAG, " No Auto Focus Camera.");
                    String param = "RESULT_FAILED";
                    String result = "";
                    sendResultWithValue("setResultForTakeSignInCode",
                            param, result);

                } else if (DeviceUtil.isInMultiWindowMode(WebviewActivity.this)) {
                    // マルチウィンドウ非対応のバージョンとデバイスを確認
                    Logger.d(TAG, " Not support multi window.");
                    String param = "RESULT_NOT_SUPPORT_MULTI_WINDOW";
                    String result = "";
                    sendResultWithValue("setResultForTakeSignInCode",
                            param, result);

                } else if (!PermissionUtil.hasPermission(
                        WebviewActivity.this,
                        Manifest.permission.CAMERA)) {
                    PermissionUtil.requestPermission(
                            WebviewActivity.this,
                            Manifest.permission.CAMERA, requestCode);
                } else {
                    if (!startSignInCodeInput()) {
                        String param = "RESULT_FAILED";
                        String result = "";
                        sendResultWithValue(
                                "setResultForTakeSignInCode",
                                param, result);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Error:" + e.getClass());
                String param = "RESULT_FAILED";
                String result = "";
                sendResultWithValue(
                        "setResultForTakeSignInCode", param,
                        result);
            }
        }

        /**
         * Example: autofocus with only a rear camera answers RESULT_FAILED with REAR_CAMERA; both
         * cameras without autofocus answer RESULT_FAILED with NO_AUTO_FOCUS.
         */
        @Override
        protected void returnCanUseCamera(String url) {

            boolean focus = DeviceUtil.hasAutoFocus(context);
            boolean front = DeviceUtil.hasFrontCamera(context);
            boolean rear = DeviceUtil.hasRearCamera(context);

            if (focus) {
                if (front && rear) {
                    String param = "RESULT_OK";
                    sendResult(
                            "setResultForCanUseCamera", param);
                } else if (front) {
                    String param = "RESULT_FAILED";
                    String result = "FRONT_CAMERA";
                    sendResultWithValue(
                            "setResultForCanUseCamera", param,
                            result);
                } else if (rear) {
                    String param = "RESULT_FAILED";
                    String result = "REAR_CAMERA";
                    sendResultWithValue(
                            "setResultForCanUseCamera", param,
                            result);
                } else {
                    String param = "RESULT_FAILED";
                    String result = "NO_CAMERA";
                    sendResultWithValue(
                            "setResultForCanUseCamera", param,
                            result);
                }
            } else {
                if (front && rear) {
                    String param = "RESULT_FAILED";
                    String result = "NO_AUTO_FOCUS";
                    sendResultWithValue(
                            "setResultForCanUseCamera", param,
                            result);
                } else if (front) {
                    String param = "RESULT_FAILED";
                    String result = "FRONT_CAMERA_NO_AUTO_FOCUS";
                    sendResultWithValue(
                            "setResultForCanUseCamera", param,
                            result);
                } else if (rear) {
                    String param = "RESULT_FAILED";
                    String result = "REAR_CAMERA_NO_AUTO_FOCUS";
                    sendResultWithValue(
                            "setResultForCanUseCamera", param,
                            result);
                } else {
                    String param = "RESULT_FAILED";
                    String result = "NO_CAMERA";
                    sendResultWithValue(
                            "setResultForCanUseCamera", param,
                            result);
                }
            }
        }

        /**
         * The page's type selects the storage and its format becomes the item tag; expireHour
         * becomes the timeout, -1 when absent. Missing fields or a parse error answer
         * RESULT_FAILED with the id, which is "-1" when none was given.
         */
        @Override
        protected void insertStaticStorage(String url) {
            String id = "-1";
            try {
                Uri uri = Uri.parse(url);

                String tag = uri.getQueryParameter("type");
                String key = uri.getQueryParameter("fileName");
                String format = uri.getQueryParameter("format");
                String data = uri.getQueryParameter("data");

                String strExpireHour = uri.getQueryParameter("expireHour");
                id = uri.getQueryParameter("id");
                if (id == null) {
                    id = "-1";
                }

                int expireHour = -1;
                if ((tag == null) || (key == null) || (format == null) || (data == null)) {
                    sendResultWithValue("setResultForInsertStaticStorage", "RESULT_FAILED", id);
                    return;
                } else {
                    if (strExpireHour != null) {
                        expireHour = Integer.parseInt(strExpireHour);
                    }

                    WebviewActivity.this.insertStaticStorage(tag, key, format, data, expireHour, id);
                    return;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Error:" + e.getClass());
            }
            sendResultWithValue("setResultForInsertStaticStorage", "RESULT_FAILED", id);
        }

        /**
         * Needs type and fileName; the id defaults to "-1".
         */
        @Override
        protected void getStaticStorage(String url) {
            String id = "-1";
            try {
                Uri uri = Uri.parse(url);

                String tag = uri.getQueryParameter("type");
                String key = uri.getQueryParameter("fileName");
                id = uri.getQueryParameter("id");


                if (id == null) {
                    id = "-1";
                }

                if ((tag == null) || (key == null)) {
                    sendResultWithValue("setResultForGetStaticStorage", "RESULT_FAILED", id);
                    return;
                } else {
                    WebviewActivity.this.getStaticStorage(tag, key, id);
                    return;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Error:" + e.getClass());
            }
            sendResultWithValue("setResultForGetStaticStorage", "RESULT_FAILED", id);

        }

        @Override
        protected void deleteStaticStorage(String url) {
            String type;
            String id = "-1";
            try {
                final Uri uri = Uri.parse(url);
                type = uri.getQueryParameter("type");
                final String fileName = uri.getQueryParameter("fileName");
                id   = uri.getQueryParameter("id");
                if (id == null) { id = "-1";}
                if (type != null && fileName != null) {
                    WebviewActivity.this.deleteStaticStorage(type, fileName , id);
                    return;
                }
            } catch (final Exception e) {
                Logger.error(TAG, "Error:" + String.valueOf(e.getClass()));
            }
            WebviewActivity.this.sendResultWithValue("setResultForDeleteStaticStorage", "RESULT_FAILED", id);
        }

        @Override
        protected void clearStaticStorage(String url) {
            String type;
            String id = "-1";
            try {
                Uri uri = Uri.parse(url);
                type = uri.getQueryParameter("type");
                id = uri.getQueryParameter("id");
                if (id == null) { id = "-1";}
                if (type != null) {
                    WebviewActivity.this.clearStaticStorage(type, id);
                    return;
                }
            } catch (Exception e) {
                Logger.error(TAG, "Error:" + String.valueOf(e.getClass()));
            }
            WebviewActivity.this.sendResultWithValue("setResultForClearStaticStorage", "RESULT_FAILED", id);
        }

        /**
         * An unknown hashed id is sent as an empty string.
         */
        @Override
        protected void getChihiroHashedAccountId(String url) {
            String accountId = AppState.getHashedAccountId();
            if (accountId == null) {
                accountId ="";
            }
            WebviewActivity.this.sendResult("setResultForGetChihiroHashedAccountId", accountId);
            lastActionUrl = "";
        }

        @Override
        protected void setUserProfile(String url) {
            try {
                // Returns without saving and without answering the page when connectManager.isSignedIn() is
                // false.
                if (!connectManager.isSignedIn()) {
                    Logger.error(TAG, "not sign in. ignored.");
                    return;
                }

                Uri uri = Uri.parse(url);
                String json = uri.getQueryParameter("json");

                if (json == null) {
                    Logger.error(TAG, "json is null");
                    return;
                }

                try {
                    Map<String, Object> profile = new HashMap<String, Object>();
                    JSONObject jsonObj = new JSONObject(json);
                    Iterator<?> keys = jsonObj.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // getString coerces every value to text, e.g. {"age":30} is stored as
                        // "30", and a nested object is stored as its JSON text; a null stays empty.
                        profile.put(key, jsonObj.isNull(key) ? null : jsonObj.getString(key));
                    }
                    ProviderHelper profileProvider =
                        new ProviderHelper(getContentResolver());
                    profileProvider.save(profile);
                } catch (JSONException e) {
                    Logger.error(TAG,
                            e.getClass() + ":" + e.getMessage());
                }
            } finally {
                // Default value
                lastActionUrl = "";
            }
        }

        /**
         * Sends the stored profile as form-style "json=<encoded JSON>", or RESULT_FAILED when the
         * profile is empty or loading fails.
         */
        @Override
        protected void getUserProfile(String url) {
            try {
                ProviderHelper profileProvider =
                    new ProviderHelper(getContentResolver());
                Map<String, Object> profile = profileProvider.load();

                String json = null;
                if (profile != null && !profile.isEmpty()) {
                    // Example: {"name":"a b"} is encoded with "a%20b", since URLEncoder's "+" for
                    // a space is replaced; a literal plus was already encoded as %2B.
                    json = "json=" + URLEncoder.encode(new JSONObject(profile).toString(), "UTF-8").replaceAll("\\+", "%20");
                    WebviewActivity.this.sendResultWithValue("setResultForGetUserProfile", "RESULT_OK", json);
                } else {
                    WebviewActivity.this.sendResult("setResultForGetUserProfile", "RESULT_FAILED");
                }
            } catch (Exception e) {
                Logger.error(TAG,
                        e.getClass() + ":" + e.getMessage());
                WebviewActivity.this.sendResult("setResultForGetUserProfile", "RESULT_FAILED");
            }
            // Default value
            lastActionUrl = "";
        }

        @Override
        protected void isTtsEnabled(String url) {
            // Answers whether accessibility is enabled on the device.
            AccessibilityManager aMan =
                (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
            WebviewActivity.this.sendResult("setResultForIsTTSEnable", aMan.isEnabled() ? "TRUE" : "FALSE");
            lastActionUrl = "";
        }

        /**
         * Uses a non-lenient calendar: year, month (one-based from the page) and day are set, and
         * an invalid date such as month 13 makes getTime throw, so today is shown instead. Without
         * all three parameters today is used.
         */
        @Override
        protected void getDate(String url) {
            try {
                final Uri uri = Uri.parse(url);

                final Set<String> paramSet = uri.getQueryParameterNames();
                Calendar calendar = new GregorianCalendar();

                if (paramSet.contains("year") && paramSet.contains("month") && paramSet.contains("day")) {
                    calendar.setLenient(false);
                    for (final String key : paramSet) {
                        if (key.equals("year")) {
                            calendar.set(Calendar.YEAR, Integer.parseInt(uri.getQueryParameter("year")));

                        } else if (key.equals("month")) {
                            calendar.set(Calendar.MONTH, Integer.parseInt(uri.getQueryParameter("month")) - 1);

                        } else if (key.equals("day")) {
                            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(uri.getQueryParameter("day")));
                        }
                    }
                    // Validates the fields set above
                    calendar.getTime();
                }
                WebviewActivity.this.showDatePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            } catch (Exception e) {
                Logger.error(TAG, e.getClass() + ":" + e.getMessage());
                Calendar calendar = new GregorianCalendar();
                WebviewActivity.this.showDatePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            }
        }

        /**
         * Same for hour and minute; a value such as hour 25 falls back to the current time.
         */
        @Override
        protected void getTime2(String url) {
            try {
                final Uri uri = Uri.parse(url);

                final Set<String> paramSet = uri.getQueryParameterNames();
                Calendar calendar = Calendar.getInstance();

                if (paramSet.contains("hour") && paramSet.contains("minute")) {
                    calendar.setLenient(false);
                    for (final String key : paramSet) {
                        if (key.equals("hour")) {
                            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(uri.getQueryParameter("hour")));

                        } else if (key.equals("minute")) {
                            calendar.set(Calendar.MINUTE, Integer.parseInt(uri.getQueryParameter("minute")));
                        }
                    }
                    // Validates the fields set above
                    calendar.getTime();
                }
                WebviewActivity.this.showTimePicker(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            } catch (Exception e) {
                Logger.error(TAG, e.getClass() + ":" + e.getMessage());
                Calendar calendar = new GregorianCalendar();
                WebviewActivity.this.showTimePicker(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }
        }

        /**
         * Removes JSON's escaping of "/" unless the backslash is itself escaped, then URL-encodes
         * the text. Example: "a\/b" becomes "a/b"; with no stored JSON the call carries no
         * argument.
         */
        @Override
        protected void getRhqUrl(String url) {
            String js = null;
            JSONObject json = null;
            try {
                json = WebContentStore.loadWebContent(WebviewActivity.this);
                if (json != null) {
                    String jsonString = json.toString();
                    jsonString = jsonString.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\/", "$1/");
                    js = URLEncoder.encode(jsonString, "UTF-8");
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getClass() + ":" + e.getMessage());
            }
            if (js == null || js.isEmpty()) {
                WebviewActivity.this.sendResult("setResultForGetRhqUrl", null);
            } else {
                WebviewActivity.this.sendResult("setResultForGetRhqUrl", js);
            }
        }

        @Override
        protected void isInMultiWindowMode(String url) {
            WebviewActivity.this.sendResult("setResultForIsInMultiWindowMode",
                DeviceUtil.isInMultiWindowMode(WebviewActivity.this) ? "TRUE" : "FALSE");
            lastActionUrl = "";
        }

        /**
         * Drops any held launch target, whatever its type.
         */
        @Override
        protected void notifyCancel(String url) {
            clearLaunchTarget((String) null);
            lastActionUrl = "";
        }
  }

    /**
     * Client for the content pages: removes the load timeout when a page finishes, shows a connect
     * error for main-frame failures, and lets the WebView load every URL itself.
     */
    protected class PageClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            Logger.debug(TAG, "onPageStarted:" + url);
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            Logger.debug(TAG, "onPageFinished:" + url);
            super.onPageFinished(webView, url);
            // During an update or without a network the timeout stays armed.
            if (!WebviewActivity.this.data.uploading && DeviceUtil.isNetworkAvailable(WebviewActivity.this)) {
                WebviewActivity.this.handler.removeMessages(106);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            int error = errorResponse.getStatusCode();
            Logger.warn(TAG, "onReceivedHttpError:" + error);
        }

        private void showConnectError(WebView view, int errorCode, String description, String failingUrl) {
            WebviewActivity.this.data.pageLoadError = true;
            WebviewActivity.this.showErrorCode(R.string.msg_error_connect_server_suggest);
        }

        /**
         * Before API Level 23
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // From API 23 the request-based overload below reports errors, so this one acts only
            // on older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.warn(TAG, "onReceivedError:" + failingUrl);
                showConnectError(webView, errorCode, description, failingUrl);
            }
        }

        /**
         * Android Marshmallow (API Level 23) and above
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String description = error.getDescription().toString();
            String failingUrl = request.getUrl().toString();
            Logger.warn(TAG, "onReceivedError API23: " + "isForMainFrame:" + request.isForMainFrame() + " failingUrl:"
                    + failingUrl + " errorCode:" + errorCode + " description:" + description);
            // Failures of sub-resources are only logged.
            if (request.isForMainFrame()) {
                showConnectError(view, errorCode, description, failingUrl);
            }
        }

        /**
         * Returning false lets the WebView load the URL itself.
         */
        private boolean handleUrl(WebView view, final String url) {
            return false;
        }

        /**
         * API Level 23 and below
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            boolean res;
            // On Android 7 and later the system calls the request overload below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                Logger.debug(TAG, "shouldOverrideUrlLoading:" + url);
                res = handleUrl(view, url);
            } else {
                res = super.shouldOverrideUrlLoading(view, url);
            }
            return res;
        }

        /**
         * API Level 24 and above
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Logger.debug(TAG, "shouldOverrideUrlLoading API24: " + "isForMainFrame:"
                    + request.isForMainFrame() +" isRedirect:" + request.isRedirect()    +  " url:" + url);
            return handleUrl(view, url);
        }
    }

    /**
     * Client used only for the blank first page; its finish starts the top JSON fetch.
     */
    protected class WebStorageClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.debug(TAG, "onPageFinished:" + url);
            super.onPageFinished(view, url);

            WebStorage webStorage = WebStorage.getInstance();
            // The origins are only logged.
            webStorage.getOrigins(new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    logOrigins((Map) value);
                }

                public void logOrigins(Map origins) {
                    for (Object o : origins.entrySet()) {
                        WebStorage.Origin origin = (WebStorage.Origin) ((Map.Entry)o).getValue();
                        Logger.debug(TAG, "WebStorage.Origin1:" + origin.getOrigin());
                    }
                }
            });
            WebviewActivity.this.handler.removeMessages(106);
            // The top JSON URL comes from preferences, with a built-in default when none is
            // stored.
            WebviewActivity.this.data.topJsonUrl = WebviewActivity.this.localPrefs.getString("TOP_JSON_URL", "https://app-start.example/app/top.json");
            WebviewActivity.this.loadTask2 = new HttpGetTask();
            WebviewActivity.this.loadTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
        }
    }

    /**
     * Checks the page URL off the main thread, then posts message 105 to load it or message 104
     * with an error text. checkUrl fills the error fields for handleResult.
     */
    private class LoadTask extends AsyncTask {
        private String url = "about:blank";
        private int errorResId = R.string.msg_error_occurred;
        private String errorType = null;
        private String errorMessage = null;

        @Override
        protected Object doInBackground(Object[] params) {
            return checkUrl((String) params[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.debug(TAG, "LoadTask onPreExecute");
        }

        /**
         * Checks that the URL is reachable; returns null on failure.
         */
        protected String checkUrl(String... urls) {
            Logger.debug(TAG, "LoadTask doInBackground:" + urls[0]);
            // Kept in the field because handleResult posts it for loading.
            url = urls[0];
            String result;
            // Bundled asset pages need no network check.
            if (url.startsWith("file:///android_asset/")) {
                result = "";
            } else if (DeviceUtil.isConnected(WebviewActivity.this)) {
                // Online, mode 3 skips the check and every other mode sends a GET.
                switch (WebviewActivity.this.data.jsonType) {
                    case 3:
                        Logger.debug(TAG, "LoadTask no need check");
                        result = "";
                        break;
                    default: {
                        HttpURLConnection connection = null;
                        try {
                            connection = (HttpURLConnection) new URL(url).openConnection();
                            connection.setRequestMethod("GET");
                            connection.setDoInput(true);
                            // Redirects are not followed, so a 3xx answer counts as a failure.
                            connection.setInstanceFollowRedirects(false);
                            connection.setConnectTimeout(30000);
                            connection.setReadTimeout(10000);
                            connection.addRequestProperty("Cache-Control", "no-cache");
                            int responseCode = connection.getResponseCode();
                            // Example: 204 gives 200 and passes, 302 gives 300 and fails; a 503
                            // body naming busy, maintenance or closed picks a specific message.
                            if (responseCode / 100 * 100 != 200) {
                                errorResId = R.string.msg_error_connect_server_suggest;
                                if (responseCode == 503) {
                                    String body = AppUtils.streamToString(connection.getErrorStream());
                                    if (body.contains("Server busy")) {
                                        errorResId = R.string.msg_error_psn_busy;
                                    } else if (body.contains("Under maintenance")) {
                                        errorResId = R.string.msg_error_psn_maintenance;
                                    } else if (body.contains("Service closed")) {
                                        errorResId = R.string.msg_error_psn_closed;
                                    }
                                }
                                Logger.warn(TAG, "invalid status code:" + responseCode);
                                throw new Exception("Error!:" + responseCode);
                            }
                            result = "";
                        } catch (UnknownHostException e) {
                            Logger.debug(TAG, "UnknownHostException:" + String.valueOf(e.getClass()));
                            errorResId = R.string.msg_error_network_connection;
                            result = null;
                        } catch (SocketException e) {
                            Logger.debug(TAG, "SocketException:" + String.valueOf(e.getClass()));
                            errorResId = R.string.msg_error_connect_server_suggest;
                            result = null;
                        } catch (SocketTimeoutException e) {
                            // A timeout still lets the page load, since result is set to an empty
                            // string.
                            Logger.info(TAG, "SocketTimeoutException but continue:" + String.valueOf(e.getClass()));
                            errorResId = R.string.msg_error_connect_server_suggest;
                            result = "";
                        } catch (IOException e) {
                            Logger.debug(TAG, "IOException:" + String.valueOf(e.getClass()));
                            errorResId = R.string.msg_error_occurred;
                            errorType = e.getClass().getName();
                            errorMessage = e.getMessage();
                            result = null;
                        } catch (Exception e) {
                            Logger.debug(TAG, "Exception:" + String.valueOf(e.getClass()));
                            // the status check's message, where it chose one, stays
                            if (errorResId == R.string.msg_error_occurred) {
                                errorType = e.getClass().getName();
                                errorMessage = e.getMessage();
                            }
                            result = null;
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                        break;
                    }
                }
            } else {
                // Offline, modes 1 and 3 load the stored content unchecked; other modes fail with
                // a message chosen by whether networking is enabled at all.
                switch (WebviewActivity.this.data.jsonType) {
                    case 1:
                    case 3:
                        Logger.debug(TAG, "LoadTask no need check");
                        result = "";
                        break;
                    default:
                        if (DeviceUtil.isNetworkEnabled(WebviewActivity.this.context)) {
                            errorResId = R.string.msg_error_network_connection;
                        } else {
                            errorResId = R.string.msg_error_comp_network_off;
                        }
                        result = null;
                        break;
                }
            }
            return result;
        }

        /**
         * A non-null result, including an empty string, means the URL may be loaded.
         */
        protected void handleResult(String result) {
            Logger.debug(TAG, "LoadTask onPostExecute");
            if (isCancelled()) {
                Logger.info(TAG, "LoadTask already canceled");
            } else if (result != null) {
                Logger.info(TAG, "LoadTask success");
                Message message = WebviewActivity.this.handler.obtainMessage();
                message.obj = url;
                message.what = 105;
                WebviewActivity.this.handler.sendMessage(message);
            } else {
                Logger.info(TAG, "LoadTask is failed");
                WebviewActivity.this.data.pageLoadError = true;
                Message message = WebviewActivity.this.handler.obtainMessage();
                message.what = 104;
                message.obj = WebviewActivity.this.getErrorMessage(errorResId, errorType, errorMessage);
                WebviewActivity.this.handler.sendMessage(message);
            }
        }
    }

    /**
     * Fetches and parses the top JSON off the main thread. A skipped check returns an empty
     * topUrl, so prepareWebContent falls back to the stored info; a failure leaves topUrl null or
     * the whole result null, which onPostExecute turns into message 104.
     */
    private class HttpGetTask extends AsyncTask<String, Void, ResultData> {
        /*
         * エラー処理用の処理結果詳細文字列をresourceIdもしくはExceptionから取得し保持する.
         */
        private int errorResId = R.string.msg_error_occurred;
        private String errorType = null;
        private String errorMessage = null;

        @Override
        protected void onPreExecute() {
            Logger.debug(TAG, "HttpGetTask onPreExecute");
            super.onPreExecute();
        }

        /*
         * JSONファイルからバージョン番号とURLを取得するためHTTP通信を行う.
         * 通信はこのメソッド内でクローズし,結果は構造体で返す.
         */
        @Override
        protected ResultData doInBackground(String... params) {
            Logger.debug(TAG, "HttpGetTask doInBackground");
            // topUrl starts as null, so any path that does not set it counts as failure.
            ResultData result = new ResultData();
            if (DeviceUtil.isNetworkAvailable(WebviewActivity.this)) {
                // Online, mode 3 skips the fetch.
                switch(data.jsonType) {
                case 3:
                    // バージョンチェック不要
                    Logger.debug(TAG, "HttpGetTask no need check");
                    result.topUrl = "";
                    break;
                default:
                    ByteArrayOutputStream buf = null;
                    InputStream is = null;
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(data.topJsonUrl);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setDoInput(true);
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);
                        connection.addRequestProperty("Cache-Control", "no-cache");
                        int statusCode = connection.getResponseCode();
                        // HTTPステータスコードが200台以外はエラー扱い
                        if (statusCode / 100 * 100 != 200) {
                            errorResId = R.string.msg_error_connect_server_suggest;
                            if (statusCode == 503) {
                                String message = AppUtils.streamToString(connection.getErrorStream());
                                if (message.contains("Server busy")) {
                                    errorResId = R.string.msg_error_psn_busy;
                                } else if (message.contains("Under maintenance")) {
                                    errorResId = R.string.msg_error_psn_maintenance;
                                } else if (message.contains("Service closed")) {
                                    errorResId = R.string.msg_error_psn_closed;
                                }
                            }
                            Logger.warn(TAG, "invalid status code:" + statusCode);
                            throw new Exception("Error!:" + statusCode);
                        }
                        is = connection.getInputStream();
                        buf = new ByteArrayOutputStream();
                        byte[] bs = new byte[1024];
                        int readsize = 0;
                        while ((readsize = is.read(bs)) > 0) {
                            buf.write(bs, 0, readsize);
                        }
                        if (buf.size() > 0 ) {
                            String html = new String(buf.toByteArray(), "UTF-8");
                            // JSON処理
                            JSONObject json = new JSONObject(html);
                            JSONArray jsonarray = json.getJSONArray("item");
                            // Each item overwrites the previous one, so the last item in the array
                            // wins.
                            for (int i = 0, m = jsonarray.length(); i < m; i++) {
                                JSONObject entry = jsonarray.getJSONObject(i);
                                result.topUrl = entry.getString("topurl");
                                // 対象ページバージョン取得
                                result.progress = Float.parseFloat(entry.getString("version"));
                                // 必要なAndroidバージョン情報取得
                                JSONArray jsonarray2 = entry.getJSONArray("requiredAndroidVersion");
                                result.title = jsonarray2.getString(0);
                                result.url = jsonarray2.getString(1);
                                // 対応システムバージョン取得
                                try {
                                    // Optional fields fall back: the system version to "4.0.0" and
                                    // the unsupported top URL to the item's top URL.
                                    result.type = entry.getString("supportAndroidSysVersion");
                                } catch (JSONException e) {
                                    Logger.warn(TAG, "JSONException:supportSystemVersion");
                                    result.type = "4.0.0";
                                }
                                // 非対応時のトップURL取得
                                try {
                                    result.body = entry.getString("unsupportTopurl");
                                } catch (JSONException e) {
                                    Logger.warn(TAG, "JSONException:unsupportTopUrl");
                                    result.body = result.topUrl;
                                }
                                // rhqUrl取得
                                try {
                                    // rhqUrl is read from the top-level object, not from the item.
                                    result.json = json.getJSONObject("rhqUrl");
                                } catch (JSONException e) {
                                    Logger.warn(TAG, "JSONException:rhqUrl");
                                    result.json = null;
                                }
                            }
                        }
                    } catch (UnknownHostException e) {
                        Logger.debug(TAG, "UnknownHostException:" + e.getClass());
                        errorResId = R.string.msg_error_network_connection;
                    } catch (SocketException e) {
                        Logger.debug(TAG, "SocketException:" + e.getClass());
                        errorResId = R.string.msg_error_connect_server_suggest;
                    } catch (SocketTimeoutException e) {
                        Logger.debug(TAG, "SocketTimeoutException:" + e.getClass());
                        errorResId = R.string.msg_error_connect_server_suggest;
                    } catch (IOException e) {
                        Logger.debug(TAG, "IOException:" + e.getClass());
                        errorResId = R.string.msg_error_occurred;
                        errorType = e.getClass().getName();
                        errorMessage = e.getMessage();
                    } catch (Exception e) {
                        Logger.debug(TAG, "Exception:" + e.getClass());
                        // the status check's message, where it chose one, stays
                        if (errorResId == R.string.msg_error_occurred) {
                            errorType = e.getClass().getName();
                            errorMessage = e.getMessage();
                        }
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                Logger.warn(TAG, "close failed:" + e.getClass());
                            }
                        }
                        if (buf != null) {
                            try {
                                buf.close();
                            } catch (IOException e) {
                                Logger.warn(TAG, "close failed:" + e.getClass());
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    break;
                }
            } else {
                // Offline, modes 1 and 3 skip the fetch; other modes return null with a message
                // chosen by whether networking is enabled.
                switch(data.jsonType) {
                case 1:
                case 3:
                    // バージョンチェック不要
                    Logger.debug(TAG, "HttpGetTask no need check");
                    result.topUrl = "";
                    break;
                default:
                    if (DeviceUtil.isNetworkEnabled(context)) {
                        errorResId = R.string.msg_error_network_connection;
                    } else {
                        errorResId = R.string.msg_error_comp_network_off;
                    }
                    result = null;
                    break;
                }
            }
            return result;
        }

        /*
         * トップURL取得結果に応じて次の処理を行う.
         */
        @Override
        protected void onPostExecute(ResultData result) {
            Logger.debug(TAG, "HttpGetTask onPostExecute");
            if (isCancelled()) {
                Logger.info(TAG, "HttpGetTask already canceled");
                return;
            }
            // A null result or one without a topUrl counts as failure.
            if (result == null || result.topUrl == null) {
                Logger.info(TAG, "HttpGetTask is failed");
                data.pageLoadError = true;
                Message msg = handler.obtainMessage();
                msg.what = 104;
                msg.obj = getErrorMessage(errorResId, errorType, errorMessage);
                handler.sendMessage(msg);
            } else {
                prepareWebContent(result);
            }
        }
    }
}
