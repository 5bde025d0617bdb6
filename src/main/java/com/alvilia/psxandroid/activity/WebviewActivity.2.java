package com.alvilia.psxandroid.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.ralverio.companionutil.AppIdentity;
import com.ralverio.companionutil.ConnectManager;
import com.ralverio.companionutil.signin.SigninManager;
import com.alvilia.psxandroid.ActivityListener;
import com.alvilia.psxandroid.AppCacheManager;
import com.alvilia.psxandroid.AudioFocusListener;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.CustomApplication;
import com.alvilia.psxandroid.GroupMessageImages;
import com.alvilia.psxandroid.LaunchInfo;
import com.alvilia.psxandroid.OrientationHelper;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.WebContentStore;
import com.alvilia.psxandroid.media.MediaTracker;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.Logger;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class WebviewActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, ActivityListener, AudioFocusListener {
    private static final String TAG = WebviewActivity.class.getSimpleName();

    private boolean isResumed = false;
    private int pendingResult = -1;
    private final ActivityHandler handler = new ActivityHandler(this);
    private Bitmap cachedBitmap = null;
    private WebviewActivityData data;
    private WebView webView;
    private RelativeLayout rootLayout;
    private RelativeLayout contentLayout;

    private enum PlayState {
        STOP,
        PLAY
    }
    PlayState playState = PlayState.STOP;
    private boolean activityVisible = false;

    private LoaderManager.LoaderCallbacks<Integer> loaderCallbacks;
    private MediaTracker cookieStore;
    private LaunchInfo audioController;
    private OrientationHelper photoHelper;
    private HttpGetTask loadTask2;
    private LoadTask loadTask;
    private TimePickerDialog timePicker;
    private AsyncTask<ImageTaskParams, Void, ActionResult> imageTask;
    private MasterAccountPrefs accountListener;
    private ConnectManager connectManager;
    private Context context;
    private SharedPreferences localPrefs;

    private int timeoutMillis = 3000;
    private final List<String> pendingItems = new ArrayList<>();

    private static class ImageTaskParams {
        public Uri uri;
        public Context context;
        public String name;

        public ImageTaskParams(Context context, String name, Uri uri) {
            this.context = context;
            this.name = name;
            this.uri = uri;
        }
    }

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

    private static class ResultData {
        String topUrl = null;
        float progress;
        String title;
        String url;
        String type;
        String body;
        JSONObject json;
    }

    // reads the revision of the web content bundled in the assets
    private ResultData loadRevisionInfo () {
        InputStream input = null;
        try {
            String revisionPath = "file:///android_asset/companionAppWeb/revision.txt".replace("file:///android_asset/", "");
            input = getAssets().open(revisionPath);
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

    @SuppressLint("CommitPrefEdits")
    private boolean saveWebContentInfo () {
        boolean ret = false;
        ResultData saveData = loadRevisionInfo();
        if (saveData != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("KEY_TOP_URL", saveData.topUrl);
            editor.putFloat("WEB_CONTENT_VERSION", saveData.progress);
            editor.putString("MAX_NATIVE_VERSION", saveData.url);
            editor.putString("MIN_NATIVE_VERSION", saveData.title);
            editor.putLong("KEY_JSON_UPDATE_DATE", 0L);
            editor.putString("SUPPORT_SYS_VERSION", saveData.type);
            editor.putString("UNSUPPORT_TOPURL", saveData.body);
            editor.commit();
            WebContentStore.save(context, saveData.json);
            ret = true;
        }
        return ret;
    }

    private boolean isJsonTimeValid () {
        boolean ret = false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int currentSavedVersion = AppUtils.getAppVersionCode(this);
        int registeredVersion = settings.getInt("KEY_APP_VERSION_CODE", Integer.MIN_VALUE);
        if (registeredVersion == currentSavedVersion) {
            long checkInterval = settings.getLong("KEY_JSON_CHECK_INTERVAL", 5400000L);
            if (checkInterval > 0) {
                long checkDate = settings.getLong("KEY_JSON_UPDATE_DATE", 0);
                long now = new Date(System.currentTimeMillis()).getTime();
                Logger.i(TAG, "json check date:"+checkDate+","+now);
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

    @SuppressLint("CommitPrefEdits")
    private void prepareWebContent (ResultData jsonData) {
        ResultData saveData = null;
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

        ResultData revisionData = loadRevisionInfo();
        if ((revisionData != null) && (revisionData.progress >= saveData.progress)) {
            saveData = revisionData;
        }

        data.url = AppUtils.resolveTopUrl(saveData.topUrl, data.topJsonUrl);
        data.jsonWebTopUrl = data.url;
        // append the launch url unless a launch type is pending
        if (data.launchType.isEmpty()) {
            if (data.launchUrl != null) {
                if (data.url.endsWith("/")) {
                    data.url = data.url.substring(0, data.url.length() - 1);
                }
                data.url += data.launchUrl;
            }
        } else {
            data.holdNotifyLaunchInfo = true;
        }
        data.jsonWebVersion = saveData.progress;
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

        if (! AppIdentity.isSupported()) {
            setContentView(R.layout.layout_activity_need_application_update);
        } else {
            // pre-check system version
            String deviceVersion = AppUtils.getSystemVersion();
            if (AppUtils.compareVersions(saveData.type, deviceVersion) > 0) {
                Logger.w(TAG, "unsupport system version:" + deviceVersion);
                data.url = AppUtils.resolveTopUrl(saveData.body, data.topJsonUrl);

            } else {
                if (AppUtils.compareVersions(saveData.title, appVersion) > 0) {
                    setContentView(R.layout.layout_activity_need_application_update);
                    return;
                }
            }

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
                clearWebContentCache(true, this, new WebView(this));
                data.jsonType = 0;
            }
            setupWebView(new PageClient(), new JsActionHandler());
            loadTask = new LoadTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.url);
        }
    }

    public void onButtonNativeUpdate(View view) {
        Logger.d(TAG, "onButtonNativeUpdate");
        try {
            startActivity(AppUtils.createStoreIntent(context, getPackageName()));
        } catch (ActivityNotFoundException e) {
            Logger.i(TAG, "onButtonNativeUpdate: No Activity");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(WebViewClient client, WebChromeClient chrome) {
        allowFileUniversalAccess();
        AppUtils.prepareWebView(webView, this);
        webView.setWebViewClient(client);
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
        String dbPath = getDir("localStorage", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(dbPath);

        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // enable web debugging
        if (Logger.DEBUG) {
            enableWebDebugging();
        }
    }

    private void allowFileUniversalAccess() {
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
    }

    @TargetApi(19)
    private void enableWebDebugging() {
        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void clearWebContentCache (boolean clearWebStorage, Context ctx, WebView wv) {
        Logger.i(TAG, "Web Content cache clear");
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

        wv.clearCache(false);

        if (clearWebStorage && (savedTopUrl != null) && !savedTopUrl.isEmpty()) {
            WebStorage.getInstance().getOrigins(new ValueCallback() {
                @Override
                public void onReceiveValue(Object o) {
                    clearOrigins((Map)o);
                }

                public void clearOrigins(Map origins) {
                    boolean isSucceeded = false;
                    for (Iterator iterator = origins.entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry entry = (Map.Entry)iterator.next();
                        WebStorage.Origin object = (WebStorage.Origin)entry.getValue();
                        Logger.d(TAG, "WebStorage.Origin:"+object.getOrigin());
                        WebStorage.getInstance().deleteOrigin(object.getOrigin());
                        isSucceeded = true;
                    }
                    if (! isSucceeded) {
                        String dbPath = data.appCachePath + "/ApplicationCache.db";
                        AppUtils.deleteDatabase(getApplicationContext(), dbPath);
                        Logger.d(WebviewActivity.TAG, "WebStorage delete db");
                    }
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.v(TAG, "onNewIntent called: " + intent);
        if (data.twitterProcessing) {
            data.twitterProcessing = false;
            handleOAuthTwitterResult(intent);

        } else {
            dismissProgressDialog();
            dismissPermissionDialog();
            dismissDatePicker();
            dismissTimePicker();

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
                overridePendingTransition(R.anim.slide_in_back_to_main_inapp, R.anim.slide_out_back_to_main_inapp);
                Logger.d(TAG, "ANI: slide_in_back_to_main_inapp, slide_out_back_to_main_inapp");
            } else if (AppUtils.isPodracerLaunch(intent.getExtras())) {
                overridePendingTransition(R.anim.slide_in_back_to_main_podracer,R.anim.slide_out_back_to_main_podracer);
                Logger.d(TAG, "ANI: slide_in_back_to_main_podracer, slide_out_back_to_main_podracer");
            } else {
                overridePendingTransition(R.anim.slide_in_back_to_main, R.anim.slide_out_back_to_main);
                Logger.d(TAG, "ANI: slide_in_back_to_main, slide_out_back_to_main");
            }

            // update intent
            applyLaunchInfo(intent, true);

            if (data.signinProcessing || data.signinAsAnotherUserProcessing) {
                SigninManager.INSTANCE.finishSignin();
            }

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

            if (data.needForthAuth) {
                sendResultWithValue("requestResignin", "TRUE", "TRUE");
            }
        }
    }

    private void clearLaunchTarget (String launchType) {
        if (data.holdNotifyLaunchInfo && ((launchType == null) || data.launchType.equals(launchType))) {
            data.launchType = "";
            data.launchUrl = null;
            data.holdNotifyLaunchInfo = false;
        }
    }

    private void handleLaunchTarget () {
        if (data.holdNotifyLaunchInfo) {
            if (data.launchType.equals("notification")) {
                sendResultWithExtras("launchFromPushNotification", data.notificationKind, data.notificationOnlineId, data.launchUrl);

            } else if (data.launchType.equals("home")) {
                // nothing to do

            } else if (data.launchType.equals("userProfile")) {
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
                if (data.launchUrl.startsWith("#")) {
                    data.launchUrl = data.launchUrl.replaceFirst("#", "");
                }
                sendResult("launchMainView", data.launchUrl);
            }

            clearLaunchTarget(null);
        }
    }

    @Override
    protected void onPause() {
        Logger.d(TAG, "onPause");
        super.onPause();

        if (webView != null) {
            if (isResumed) {
                webView.onPause();
            }

            if (playState != PlayState.STOP) {
                playState = PlayState.STOP;
                requestAudioFocus();
                abandonAudioFocus();
            }
        }

        if (isFinishing()) {
            resetState();
        }

        finishVoiceRecording();
        stopPlayback(false);
    }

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

        if (data.twitterProcessing) {
            data.twitterProcessing = false;
            sendResultWithValue("setResultForOAuthTwitter", "RESULT_CANCELED", null);
        }
    }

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
}
