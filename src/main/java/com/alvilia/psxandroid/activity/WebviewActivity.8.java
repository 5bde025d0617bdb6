package com.alvilia.psxandroid.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.ralverio.companionutil.ConnectManager;
import com.alvilia.psxandroid.ActivityListener;
import com.alvilia.psxandroid.AudioFocusListener;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.BaseWebChromeClient;
import com.alvilia.psxandroid.ImageCache;
import com.alvilia.psxandroid.ImageRequest;
import com.alvilia.psxandroid.ImageSaver;
import com.alvilia.psxandroid.WebContentStore;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.LocaleSettings;
import com.alvilia.psxandroid.util.Logger;
import com.alvilia.psxandroid.util.NetworkUtils;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;

import twitter4j.Twitter;

public class WebviewActivity extends BaseActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback, ActivityListener, AudioFocusListener {
    private static final String TAG = WebviewActivity.class.getSimpleName();
    private ProgressBar progressBar;
    private ImageRequest pageHelper;
    private WebviewActivityData activityData;
    private CallbackManager callbackManager;
    private boolean waiting;
    private Twitter twitter;
    private LoadTask loadTask;
    private BackgroundTask backgroundTask;
    private RelativeLayout startupLayout;
    private RelativeLayout errorLayout;
    private RelativeLayout contentLayout;
    private LinearLayout linearLayout;
    private WebContentStore webContentStore;
    private WebView webView;
    private LoaderManager.LoaderCallbacks<Integer> loaderCallbacks;
    private ConnectManager connectManager;
    private final ActivityHandler handler = new ActivityHandler(this);
    private Bitmap bitmap = null;
    private boolean initialized = false;
    private int longDelay = 3000;
    private int shortDelay = 100;
    private int mediumDelay = 1000;
    private final List<String> pendingItems = new ArrayList<>();
    private final List<String> queuedItems = new ArrayList<>();

    private static class NameValue {
        public String name;
        public String value;

        public NameValue(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private static class ContentRequest {
        public Context context;
        public String type;
        public Uri uri;

        public ContentRequest(Context context, String type, Uri uri) {
            this.context = context;
            this.type = type;
            this.uri = uri;
        }
    }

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

    private static class ResultData {
        float version;
        String url;
        String path;
        String label;
        String hash;
        JSONObject json;
        String message = null;
    }

    private enum PlayState {
        STOP,
        PLAY
    }

    protected class JsActionHandler extends BaseWebChromeClient {

        @Override
        protected void sendServerEnvironment(String uri) {
            String environment = (connectManager.getDeviceName() != null) ? connectManager.getDeviceName() : "";
            callJavaScript("setServerEnvironment", environment);
            mLastResult = "";
        }

        @Override
        protected void reloadPage(String uri) {
            Uri uri1 = Uri.parse(uri);
            String reload = uri1.getQueryParameter("reload");
            clearWebContentCache(true, WebviewActivity.this, webView);
            activityData.jsonType = 0;
            if (reload.equals("true")) {
                setupWebView(new PageClient(), new JsActionHandler());
                webView.loadUrl(activityData.url);
            }
        }

        @Override
        protected void sendAccountInfo(String uri) {
            String accountInfo = connectManager.isSignedIn() && connectManager.getSignedInUser() != null
                    ? connectManager.getSignedInUser()
                    : "";
            callJavaScript("setAccountInfo", accountInfo);
            mLastResult = "";
        }

        @Override
        protected void clearWebView(String uri) {
            webView.removeAllViewsInLayout();
        }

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
            callJavaScript("setHmacSha1", result);
        }

        @Override
        protected void checkNetworkConnected(String uri) {
            String connected = NetworkUtils.isNetworkConnected(WebviewActivity.this) ? "TRUE" : "FALSE";
            callJavaScript("setResultForIsNetworkConnected", connected);
            mLastResult = "";
        }

        @Override
        protected void checkNetworkSettings(String uri) {
            String available = NetworkUtils.isNetworkSettingsAvailable(WebviewActivity.this) ? "TRUE" : "FALSE";
            callJavaScript("setResultForIsNetworkSettingsAvailable", available);
            mLastResult = "";
        }

        @Override
        protected void openSelectActivity(String uri) {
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
            handler.removeMessages(106);
            errorLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            progressBar.setMax(100);
            activityData.uploading = true;
            activityData.jsonType = 2;
        }

        @Override
        protected void onUpdateStart(String uri) {
            if (activityData.pageLoadError == true) {
                Logger.warn(TAG, "ignore on error now");
                return;
            }
            Logger.info(TAG, "start Web Update");
            showUpdateProgress();
        }

        @Override
        protected void onUpdateProgress(String uri) {
            if (activityData.pageLoadError == true) {
                Logger.warn(TAG, "ignore on error now");
                return;
            }

            Uri uri1 = Uri.parse(uri);
            String progress = uri1.getQueryParameter("percent");
            int percent = Integer.parseInt(progress);
            if (errorLayout.getVisibility() != View.VISIBLE) {
                if (percent < 50) {
                    showUpdateProgress();
                }
            }
            if (progressBar.getProgress() < percent) {
                progressBar.setProgress(percent);
            }
            mLastResult = "";
        }

        @SuppressLint("CommitPrefEdits")
        @Override
        protected void onUpdateResult(String uri) {
            Uri uri1 = Uri.parse(uri);

            if (uri1.getQueryParameter("isSuccess").equals("TRUE")
                    || uri1.getQueryParameter("isSuccess").equals("true")) {
                activityData.extraFlag = false;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WebviewActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("KEY_TOP_URL", activityData.mJsonWebTopUrl);
                editor.putFloat("WEB_CONTENT_VERSION", activityData.mJsonWebVersion);
                editor.putLong("KEY_JSON_UPDATE_DATE", new Date(System.currentTimeMillis()).getTime());
                editor.putInt("KEY_APP_VERSION_CODE", AppUtils.getAppVersionCode(WebviewActivity.this));
                Logger.info(TAG, "mJsonWebVersion:" + activityData.mJsonWebVersion);
                editor.commit();

                contentLayout.setVisibility(View.GONE);
                activityData.uploading = false;
                activityData.pageLoadFinished = false;
                loadTask = new LoadTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activityData.url);
            } else {
                activityData.extraFlag = true;
                activityData.uploading = false;
                activityData.pageLoadError = true;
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
            AppUtils.applyLocale(webView, WebviewActivity.this, language, country);
            LocaleSettings.setLocale(language, country);
        }

        @SuppressLint("CommitPrefEdits")
        @Override
        protected void startApplication(String uri) {
            Logger.info(TAG, "internalActionStartApplication:" + activityData.pageLoadError);
            handleNotification("notification");
            if (activityData.holdLaunchParameters) {
                callJavaScript("notifyHoldLaunchParameters", null);
            }
            if (activityData.jsonType == 2) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WebviewActivity.this)
                        .edit();
                editor.putLong("KEY_JSON_UPDATE_DATE", new Date(System.currentTimeMillis()).getTime());
                editor.putInt("KEY_APP_VERSION_CODE", AppUtils.getAppVersionCode(WebviewActivity.this));
                editor.commit();
                activityData.jsonType = 3;
            }
            if (!activityData.pageLoadError) {
                errorLayout.setVisibility(View.GONE);
                startupLayout.setVisibility(View.GONE);
                handler.removeMessages(106);
                handler.removeMessages(107);
                handler.sendMessageDelayed(handler.obtainMessage(107), 5000L);
                activityData.pageLoadFinished = true;
            }
            if (activityData.checkSigninOnStart) {
                Logger.debug(TAG,
                        "internalActionStartApplication: mSigninStatus[" + activityData.signinStatus + "]");
                if (activityData.signinStatus == 0) {
                    activityData.signinActive = false;
                }
                activityData.signinPending = false;
                activityData.checkSigninOnStart = false;
            }
        }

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
                        Intent intent = createFacebookIntent(subject, body);
                        startActivityForResult(intent, 310);
                        result = 1;
                    } else if (type.equals("ShareTwitter")) {
                        Intent intent = createTwitterIntent(subject, body);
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
                callJavaScript("setResultForSendFriendRequest", "RESULT_OK");
            else
                callJavaScript("setResultForSendFriendRequest", "RESULT_FAILED_CANNOT_FOUND");
        }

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
                    intent = createFacebookIntent(subject, body);
                } else if (type.equals("ShareTwitter")) {
                    intent = createTwitterIntent(subject, body);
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
                callJavaScript("setResultForCanSendFriendRequest", "RESULT_OK");
            else
                callJavaScript("setResultForCanSendFriendRequest", "RESULT_FAILED_CANNOT_FOUND");
        }

        @Override
        protected void checkInstalled(String uri) {
            String name = Uri.parse(uri).getQueryParameter("name");
            String installed = AppUtils.isInstalled(WebviewActivity.this, name) ? "TRUE" : "FALSE";
            callJavaScript("setResultForIsInstalled", installed);
            mLastResult = "";
        }

        @Override
        protected void getNativeVersion(String uri) {
            String versionName = "";
            PackageManager pm = getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(TAG, e.getClass() + ":" + e.getMessage());
            }
            callJavaScript("setNativeVersion", versionName);
        }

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
                callJavaScript("setResultForResizeImage", "");
                return;
            } catch (Throwable e) {
                callJavaScript("setResultForResizeImage", "");
                throw e;
            }
            callJavaScript("setResultForResizeImage", resize);
        }

        // Web > Native
        @Override
        protected void getGroupMessageImage(String uri) {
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
                    callJavaScript("setResultForGetGroupMessageImage", result[0] + "," + result[1]);
                }
            } catch (Exception e) {
                Logger.error(TAG, "Error:" + e.getClass());
                callJavaScript("setResultForGetGroupMessageImage", "RESULT_FAILED");
            }
        }

        private void startImageLoader(String type, int maxWidth, int maxHeight,
                                      Map<String, String> parameters, String requestUrl) {
            pageHelper = new ImageRequest();
            pageHelper.setType(type);
            pageHelper.setMaxHeight(maxHeight);
            pageHelper.setMaxWidth(maxWidth);
            pageHelper.setParameters(parameters);
            pageHelper.setUrl(requestUrl);
            activityData.groupMessageRequestId++;
            Bundle bundle = new Bundle(1);
            bundle.putInt("id", activityData.groupMessageRequestId);
            loaderCallbacks = null;
            loaderCallbacks = new GroupImageLoaderCallbacks();
            getLoaderManager().restartLoader(1, bundle, loaderCallbacks);
        }

        @Override
        protected void destroyImageLoader(String s) {
            getLoaderManager().destroyLoader(1);
            getLoaderManager().getLoader(1);
        }

        @Override
        protected void setFlag(String uri) {
            Uri uri1 = Uri.parse(uri);
            String flag = uri1.getQueryParameter("flag");
            if (flag != null) {
                if (flag.equals("true") || flag.equals("TRUE")) {
                    activityData.inhibitImageResultCallback = true;
                } else {
                    activityData.inhibitImageResultCallback = false;
                }
            }
            mLastResult = "";
        }

        @Override
        protected void getTwitchPlatformKey(String uri) {
            String key = connectManager.getAppSecret();
            callJavaScript("setResultForGetTwitchPlatformKey", key);
            mLastResult = "";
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
                callJavaScript("setResultForSaveImage", "RESULT_OK");
            } else {
                callJavaScript("setResultForSaveImage", "RESULT_FAILED");
            }
        }

        private Intent createEmailIntent(String subject, String body) {
            Uri mailto = Uri.parse("mailto:?subject=" + subject + "&body=" + body);
            Intent intent = new Intent(Intent.ACTION_SENDTO, mailto);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            return intent;
        }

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
    }

}
