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
import com.alvilia.psxandroid.LaunchInfo;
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

/**
 * Hosts the main WebView. It forwards rotation, multi-window changes, push notifications and tweet
 * lookups to the web page through sendResult calls.
 */
public class WebviewActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, ActivityListener, AudioFocusListener {

    private static final String TAG = WebviewActivity.class.getSimpleName();

    /** リクエストコード定義 */
    private static final int REQUEST_CODE_TAKE_VOUCHER_CODE = 308;
    private static final int REQUEST_CODE_SIGN_IN_CODE = 309;

    /**
     * Keys are string resource ids, looked up by int without boxing. The values are the short
     * codes paired with each message.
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

    private boolean isResumed = false;
    private CompanionUtilErrorDialog companionHelper;
    private int heapState;
    private int heapCheckCount = 0;

    private ConnectManager connectManager;
    /**
     * -1 means no code-input request is waiting. Otherwise it holds REQUEST_CODE_TAKE_VOUCHER_CODE
     * or REQUEST_CODE_SIGN_IN_CODE.
     */
    private int pendingResult = -1;
    private boolean loadingFlg;

    private WebviewActivityData data;

    private LinearLayout contentLayout2;
    private OrientationHelper photoHelper;
    private boolean fadeShown = false;

    private CallbackManager callbackManager;
    /**
     * Static, so the request token is shared by all instances of this activity and outlives any
     * one of them while the browser handles authorization.
     */
    private static RequestToken requestToken = null;
    private Twitter twitter;
    private LaunchInfo audioController;
    private MasterAccountPrefs accountListener;
    private WebviewHelper webviewHelper;
    private AudioFocusController audioFocus;
    private WebView webView;
    private TimePickerDialog timePicker;
    private DatePickerDialog datePickerDialog;

    private SharedPreferences localPrefs;
    private Context context;

    private ProgressBar progressBar;

    // 進捗アニメーション枠
    private RelativeLayout contentLayout;
    private RelativeLayout rootLayout;
    private RelativeLayout errorLayout;

    private final ActivityHandler handler = new ActivityHandler(this);

    private AsyncTask<ImageTaskParams, Void, ActionResult> imageTask;

    private LoaderManager.LoaderCallbacks<Integer> loaderCallbacks;
    private MediaTracker cookieStore;
    private Bitmap cachedBitmap = null;

    private ImageRequest pageHelper;

    PlayState playState = PlayState.STOP;
    private boolean activityVisible = false;
    private int timeoutMillis = 3000;
    private int fadeDuration = 100;
    private int fadeDurationMs = 1000;

    private final List<String> pendingValues = new ArrayList<String>();
    private final List<String> handledValues = new ArrayList<String>();

    private LoadTask loadTask;


    private HttpGetTask loadTask2;
    private static final Set<String> allowedUrls = createPublishPermissionSet();

    // 画面回転をwebに通知する
    OrientationListener rotationListener = new OrientationListener() {
        @Override
        public void onRotationChanged(int previousRotation, int currentRotation) {
            Logger.info(TAG, "previousRotation:" + previousRotation);
            Logger.info(TAG, "currentRotation:" + currentRotation);
            // Rotation from 0 to 1 gives "previousRotation=0&currentRotation=1".
            String params = "previousRotation=" + previousRotation + "&currentRotation=" + currentRotation;
            sendResult("notifyRotationChanged", params);
        }
    };

    private final AccountIdListener accountIdListener = new AccountIdListener() {
        @Override
        public void onAccountIdChanged(String accountId) {
            Logger.debug(TAG, "onAccountIdChanged:" + accountId);
            // Nothing is posted once the activity is finishing. The account id is stored before
            // the message is sent.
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
            // Pushes reach the web page only while connected. Any of the three extras may be
            // missing, in which case null is passed through as is.
            if (connectManager != null) {
                Logger.debug(TAG, "onReceive: state is " + connectManager.isConnected());
                if (connectManager.isConnected() && intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        String nParam = extras.getString("NPARAM");
                        String notificationKind = extras.getString("NOTIFICATION_KIND");
                        String onlineId = extras.getString("OID");
                        sendResultWithValues("receivePushNotification", notificationKind, onlineId, nParam);
                    }
                }
            }
        }
    };


    private enum PlayState {
        STOP,
        PLAY
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	if (activityVisible) {
            // Dropping the queued 112 first leaves at most one pending. onAnimationEnd posts a
            // fresh one timeoutMillis (3000 ms by default) after the fade ends, so each rotation
            // restarts the wait.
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
					WebviewActivity.this.handler.sendMessageDelayed(WebviewActivity.this.handler.obtainMessage(112),
							timeoutMillis);
				}
			});
			fadeInAnimation.setFillAfter(true);
			// This overrides the duration in the animation resource with fadeDuration (100 ms by
			// default). setFillAfter keeps the faded-in state once it ends.
			fadeInAnimation.setDuration(fadeDuration);
			LinearLayout l = (LinearLayout) findViewById(com.alvilia.psxandroid.R.id.webview_fade);
			l.setVisibility(View.VISIBLE);
			l.startAnimation(fadeInAnimation);
    	}
    	
        // Removing any queued 113 before posting a new one means several configuration changes
        // within 500 ms leave only one pending message.
        if(DeviceUtil.isTablet(context) == true) {
            // タブレットのみで処理する
            if(isPinPasscodeSet() == false){
                // パスコードが設定されていない場合
                this.handler.removeMessages(113);
                this.handler.sendMessageDelayed(this.handler.obtainMessage(113), 500);
            }
        }

        //画像表示・選択の回転対応処理
        if(photoHelper != null){
            photoHelper.refresh();
        }
    }

    @TargetApi(24)
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode){
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        Logger.verbose(TAG, "onMultiWindowModeChanged: " + isInMultiWindowMode);

        // web に通知
        sendResult("notifyMultiWindowModeChanged", isInMultiWindowMode ? "TRUE" : "FALSE" );

        // コード入力はMULTI WINDOW MODEに対応していないため web に通知する
        if( isInMultiWindowMode ){
            // Only entering multi-window mode cancels a pending code-input request. pendingResult
            // goes back to -1 so the web page gets exactly one result for that request.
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

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = getApplicationContext();
        Intent intent = getIntent();

        // The duplicate check comes before any view, binding or AppState setup, so a duplicate
        // finishes without touching shared state.
        if(isDuplicateActivity(intent)) {
            Logger.info(TAG, "Activity id duplicated ... finish");
            finish();
            return;
        }

        DeviceUtil.prepareWindow(this);

        //タイトルを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //レイアウトをステータスバーの下まで広げる
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Looked up before setContentView, so it may be null; the flags are set only when it
            // exists.
            View mainView = findViewById(android.R.id.content);
            if( mainView != null ){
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
        photoHelper = new OrientationHelper(context, rotationListener);
        connectManager = new ConnectManager();
        connectManager.bind(this, this.handler);

        //AppState設定
        AppState.setEnabled(false);
        AppState.init();
        AppState.reset();
        AppState.clear();
        AppState.start();
        AppState.setScreenName("WebviewActivity");

        //Loaderを取得しておく
        getLoaderManager().getLoader(1);

        DiscoveryConfig.broadcastAddress = "192.168.0.255";

        this.localPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.accountListener = new MasterAccountPrefs(this);
        this.audioController = new LaunchInfo(this);
        this.audioFocus = new AudioFocusController(context, this);
        this.data = new WebviewActivityData();

        // A null savedInstanceState marks a fresh start. Only then are launchType and its targets
        // taken from the intent; a recreated activity clears them instead.
        applyLaunchInfo(getIntent(), savedInstanceState == null);

        data.appCachePath = AppUtils.getCacheDir(this, "cache");

        // sharedId is reset on every create. In debug builds only, a non-empty
        // KEY_DISCOVERY_FILTER_NAME preference overrides it.
        ConnectManager.sharedId = null;
        if (DeviceUtil.isDebugBuild()) {
            String discoveryFilterName = this.localPrefs.getString("KEY_DISCOVERY_FILTER_NAME", "");
            if (!discoveryFilterName.isEmpty()) {
                Logger.error(TAG, "discoveryFilterName:" + discoveryFilterName);
                ConnectManager.sharedId = discoveryFilterName;
            }
        }

        data.jsonType = resolveConnectionMode();

        // アプリのバージョンが更新されたか確認
        int version = AppUtils.getVersionCode(context);
        // A missing key reads back as the current version and counts as unchanged. Only a real
        // difference, for example stored 10 and now 11, writes 11 and runs the version-change
        // handling once.
        int prevodVersion = this.localPrefs.getInt("APP_VERSION", version);

        if( prevodVersion != version ) {
            SharedPreferences.Editor editor = this.localPrefs.edit();
            editor.putInt("APP_VERSION", version);
            editor.commit();
            // バージョンアップ処理
            handleVersionChange();
        }


        if (checkPlayServices(true)) {
            String regId = GcmPreferences.getRegistrationId(context);
            Logger.info(TAG, "onCreate:current regid[" + regId + "]");
            String onlineId = GcmPreferences.getOnlineId(context);
            Logger.info(TAG, "onCreate:current onlineId[" + onlineId + "]");
        } else {
            Logger.error(TAG, "No valid Google Play Services APK found.");
        }


        CustomApplication.setPushEnabled(false);
        initFacebookLogin(context);
        AccessToken accessToken = TwitterSession.loadAccessToken(context);
        if (accessToken != null) {
            //Twitter4j
            twitter = TwitterSession.createTwitter(accessToken);
        }

        // URLがローカルのindex.htmlの場合とそれ以外の場合で処理を分ける
        if (this.data.url.equals("file:///android_asset/web/index.html")) {
            try {
                // index.htmlの場合
                setupWebView(this.new PageClient(), new JsActionHandler());
            } catch(Exception e) {
                // WebView初期化時にエラーが発生した場合
                Logger.error(TAG, e.getClass() + ":" + e.getMessage());
                showError("80F80D01", e.getClass().getName() + ":" + e.getMessage());
                return;
            }

            Logger.info(TAG, "mWebView.loadUrl[" + this.data.url + "]");
            this.data.jsonWebTopUrl = this.data.url;
            webView.loadUrl(this.data.url);
        } else {
            // Camera起動後のimageUri復元
            if (savedInstanceState != null) {
                Logger.debug(TAG, "savedInstanceState");
                // A non-null savedInstanceState means the process was recreated, for example while
                // the camera was open. The image URI is restored and memoryOut records that.
                this.data.cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
                this.data.memoryOut = true;
            }

            try {
                // index.html以外の場合
                setupWebView(this.new WebStorageClient(), null);
            } catch(Exception e) {
                // WebView設定時にエラーが発生した場合
                Logger.error(TAG, e.getClass() + ":" + e.getMessage());
                showError("80F80D01", e.getClass().getName() + ":" + e.getMessage());
                return;
            }

            // Other URLs start on a blank page, and message 106 follows 30000 ms later. Removing
            // any queued 106 first keeps only one pending.
            webView.loadUrl("about:blank");

            handler.removeMessages(106);
            handler.sendMessageDelayed(handler.obtainMessage(106), 30000);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.debug(TAG, "onRestoreInstanceState");

        // The framework calls this only with a non-null bundle. Missing keys give a null URI and
        // needForthAuth false.
        this.data.cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
        this.data.needForthAuth = savedInstanceState.getBoolean("isNeedForthAuth", false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.debug(TAG, "onSaveInstanceState");
        // The URI is stored only when set, so a restore reads null for it rather than a stale
        // value.
        if (this.data.cameraImageUri != null) {
            outState.putParcelable("cameraImageUri", this.data.cameraImageUri);
        }
        outState.putBoolean("isNeedForthAuth", data.needForthAuth);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (webView != null) {
            Logger.warn(TAG, "onLowMemory: freeMemory");
            webView.freeMemory();
            // Records the native heap size at the moment memory ran low, after the WebView has
            // been asked to free memory.
            this.data.limitHeapSize = Debug.getNativeHeapSize();
        }
    }

    // 該当のActivityが起動済みならtrueを返す
    private boolean isDuplicateActivity(Intent intent) {
        boolean isDuplicate = false;
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null && !extras.getBoolean("duplicateCheck", true)) {
                // 重複チェックしない
                Logger.warn(TAG, "skip duplicate check");
                return false;
            }

        }
        if (!isTaskRoot()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
     * Used below Lollipop. Scans up to 1000 running tasks, and only the first task whose top
     * activity is this class decides. It is a duplicate only if that task's base is also this
     * class.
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
     * Every call first resets launch, launchUrl and launchType. Launch data is read only when the
     * extras contain "isLaunch". "launch-various-view" sets only launchVariousView and leaves the
     * notification fields as they were.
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
                if (extras.containsKey("launchType") && isFirs) {
                    data.launchType = lt;
                    switch(lt) {
                        case "notification":
                            data.launchUrl = extras.getString("NPARAM");
                            data.notificationKind = extras.getString("NOTIFICATION_KIND");
                            data.notificationOnlineId = extras.getString("OID");
                            data.notificationBadge = extras.getString("badge");
                            data.notificationLocArgs = extras.getString("loc-args", null);
                            data.launchVariousView = null;
                            data.launchFromOther = null;
                            break;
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
                        case "launch-various-view":
                            data.launchVariousView = extras.getString("jsonData", null);
                            break;
                    }
                } else {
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
     * saveWebContentInfo true gives 3 when isJsonTimeValid holds and 1 otherwise. False gives 1
     * when hasValidJsonInfo holds and 0 otherwise.
     */
    private int resolveConnectionMode() {
        if (saveWebContentInfo()) {
            return !isJsonTimeValid() ? 1 : 3;
        } else {
            return !hasValidJsonInfo() ? 0 : 1;
        }
    }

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

    private static class ActionResult {
        public String first, second;

        public ActionResult(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * The two-argument constructor always leaves third false.
     */
    private static class Flags {
        public boolean first;
        public boolean second;
        public boolean third;

        public Flags(boolean first, boolean second) {
            this.first = first;
            this.second = second;
            this.third = false;
        }

        public Flags(boolean first, boolean second, boolean third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    private static class EntryInfo {
        float value;
        String first;
        String second;
        String fourth;
        String fifth;
        JSONObject json;
        String third = null;
    }

    /**
     * Opens the browser on the authorization URL with a callback into this app. With no stored
     * access token, force_login=true is appended to the existing query. Every failure is rethrown
     * as a TwitterException that carries only a message, so callers can't tell the kinds apart.
     */
    private void connectTwitter() throws TwitterException {
        twitter = TwitterSession.getTwitterInstance();
        String message = "";
        try {
            requestToken = twitter.getOAuthRequestToken("com.alvilia.psxandroid.scecompcall://twitter");
            String authUrl = requestToken.getAuthorizationURL();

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
        // Fetches the tweet on a worker thread and reports on the main thread. A TwitterException
        // gives null JSON, and the page then gets RESULT_FAILED with an empty value.
        AsyncTask<Long, Void, String> task = new AsyncTask<Long, Void, String>(){
            protected String doInBackground(Long ... tweetId) {
                return getTweetJson(tweetId);
            }
            protected void onPostExecute(String json) {
                readRetrieveResult(json);
            }

            private String getTweetJson(Long ... tweetId){
                String json = null;
                try {
                    Status twitterStatus = twitter.showStatus(tweetId[0]);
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
        // THREAD_POOL_EXECUTOR lets this run in parallel with other AsyncTasks instead of waiting
        // in the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{tweetId});
    }

}
