package com.alvilia.psxandroid.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import com.ralverio.companionutil.ConnectManager;
import com.alvilia.psxandroid.ActivityListener;
import com.alvilia.psxandroid.AudioFocusListener;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.BaseWebChromeClient;
import com.alvilia.psxandroid.CustomApplication;
import com.alvilia.psxandroid.AppCacheManager;
import com.alvilia.psxandroid.ImageSaver;
import com.alvilia.psxandroid.LaunchInfo;
import com.alvilia.psxandroid.OrientationHelper;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.media.MediaTracker;
import com.alvilia.psxandroid.util.ActivityResolver;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.Logger;
import com.alvilia.psxandroid.util.PermissionUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, ActivityListener, AudioFocusListener {

    private static class ResultData {
        String url;
        JSONObject json;
        String title;
        String body;
        String type;
        String topUrl = null;
        float progress;
    }

    private static class ImageTaskParams {
        public Context context;
        public String name;
        public Uri uri;

        public ImageTaskParams(final Context context, final String name, final Uri uri) {
            this.context = context;
            this.name = name;
            this.uri = uri;
        }
    }

    private static class SignInRequest {
        public boolean active;
        public boolean animated;
        public boolean finishAfter;

        public SignInRequest(final boolean animated, final boolean active) {
            this.animated = animated;
            this.active = active;
            this.finishAfter = false;
        }

        public SignInRequest(final boolean animated, final boolean active, final boolean finishAfter) {
            this.animated = animated;
            this.active = active;
            this.finishAfter = finishAfter;
        }
    }

    private enum PlayState {
        STOP,
        PLAY
    }

    private MasterAccountPrefs accountListener;
    private ConnectManager connectManager;
    private ClientHandler clientHandler;
    private LoadTask loadTask;
    private HttpGetTask loadTask2;
    private WebView webView;
    private RelativeLayout rootLayout;
    private WebviewActivityData data;
    private MediaTracker cookieStore;
    private Context context;
    private OrientationHelper photoHelper;
    private LaunchInfo audioController;
    private AsyncTask<ImageTaskParams, Void, ActionResult> imageTask;
    PlayState playState = PlayState.STOP;

    private static final String TAG = WebviewActivity.class.getSimpleName();


    protected class JsActionHandler extends BaseWebChromeClient {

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

        @Override
        protected void returnRotation(String url) {
            if (photoHelper != null) {
                String result = "previousRotation=" + photoHelper.getPreviousRotation() + "&"
                        + "currentRotation=" + photoHelper.getCurrentRotation();
                sendResult("setResultForGetRotation", result);
            } else {
                sendResult("setResultForGetRotation", "RESULT_FAILED");
            }
            lastResult = "";
        }

        @Override
        protected void openSelectActivity(String url) {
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
            lastResult = "";
        }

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
    }
}
