package com.alvilia.psxandroid.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;
import com.facebook.login.LoginManager;
import com.alvilia.psxandroid.ActivityListener;
import com.alvilia.psxandroid.AudioFocusListener;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.BaseWebChromeClient;
import com.alvilia.psxandroid.CustomApplication;
import com.alvilia.psxandroid.ImageSaver;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.util.ActivityResolver;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.Logger;
import com.alvilia.psxandroid.util.TwitterSession;
import com.alvilia.psxandroid.gcm.GcmPreferences;
import com.alvilia.psxandroid.gcm.NotificationSettings;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import twitter4j.TwitterException;

public class WebviewActivity extends BaseActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback, ActivityListener,
        AudioFocusListener {

    private static final String TAG = WebviewActivity.class.getSimpleName();

    private WebviewActivityData data;
    private Context context;
    private WebView webView;
    private SharedPreferences localPrefs;

    private LoadTask loadTask;

    private final ActivityHandler handler = new ActivityHandler(this);
    private boolean activityVisible = false;
    private int timeoutMillis = 3000;
    private int fadeDuration = 100;
    private int fadeDurationMs = 1000;
    private final List<String> pendingUrls = new ArrayList<String>();
    private final List<String> publishPermissions = new ArrayList<String>();

    // Handles the internal actions requested by the web page.
    protected class JsActionHandler extends BaseWebChromeClient {

        private Intent createShareIntent(String title, String bodyText) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, bodyText);
            return intent;
        }

        private Intent createFacebookShareIntent(String title, String bodyText) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, bodyText);
            intent.setClass(WebviewActivity.this, ActivityResolver.getResolvedActivity(WebviewActivity.this));
            return intent;
        }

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

            lastResult = "";
        }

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
            lastResult = "";
        }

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
            lastResult = "";
        }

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

        @Override
        @SuppressLint("CommitPrefEdits")
        protected void releaseFbOauth(String url) {
            Logger.debug(TAG, "internalActionReleaseFBOAuth");
            LoginManager.getInstance().logOut();
            SharedPreferences.Editor editor = localPrefs.edit();
            editor.putBoolean("KEY_FACEBOOK_HAS_3X_TOKEN", false);
            editor.commit();
            lastResult = "";
        }

        @Override
        protected void isTwitterOauthed(String url) {
            if (null != TwitterSession.getActiveSession(context)) {
                sendResult("setResultForIsTwitterOAuthed", "TRUE");
            } else {
                sendResult("setResultForIsTwitterOAuthed", "FALSE");
            }
            lastResult = "";
        }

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
            lastResult = "";
        }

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
            lastResult = "";
        }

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
            lastResult = "";
        }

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
    }

    private static class SignInRequest {
        public boolean animated;
        public boolean active;
        public boolean finishAfter;

        public SignInRequest(boolean anim, boolean in) {
            animated = anim;
            active = in;
            finishAfter = false;
        }
        public SignInRequest(boolean anim, boolean in, boolean finish) {
            animated = anim;
            active = in;
            finishAfter = finish;
        }
    }

    private static class ResultData {
        JSONObject json;
        float progress;
        String body;
        String url;
        String title;
        String type;
        String topUrl = null;
    }

    private static class ActionResult {
        public String first;
        public String second;

        public ActionResult(String in1, String in2) {
            first = in1;
            second = in2;
        }
    }

    private static class ImageTaskParams {
        public Context context;
        public String name;
        public Uri uri;

        public ImageTaskParams(Context c, String n, Uri u) {
            context = c;
            name = n;
            uri = u;
        }
    }

    private enum PlayState {
        STOP, PLAY,
    }
}
