package com.alvilia.psxandroid.activity;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.alvilia.psxandroid.ActivityListener;
import com.alvilia.psxandroid.AppHelper;
import com.alvilia.psxandroid.AudioFocusListener;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import twitter4j.auth.RequestToken;

public class WebviewActivity extends BaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, ActivityListener, AudioFocusListener {

    /*
     * クラス定数定義.
     */
    private static final String TAG = WebviewActivity.class.getSimpleName();
    /**
     * Static, so a single token is shared by every instance of this activity.
     */
    private static RequestToken requestToken;
    private WebviewActivityData data;
    private Context context;
    private LoadTask loadTask;
    private RelativeLayout relativeLayout;
    private AppHelper appHelper;
    private WebView webView;
    /**
     * Created with this activity, so messages such as the error above are handled on its behalf.
     */
    private final ActivityHandler handler = new ActivityHandler(this);
    private final List<String> stringList = new ArrayList<>();

    private class HttpGetTask extends AsyncTask<String, Void, ResultData> {
        /*
         * エラー処理用の処理結果詳細文字列をresourceIdもしくはExceptionから取得し保持する.
         */
        private int errorResId = R.string.msg_error_occurred;
        /**
         * These stay null unless an IOException or another general exception fills them, and they
         * are passed along with errorResId.
         */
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
            ResultData result = new ResultData();
            if (DeviceUtil.isNetworkAvailable(WebviewActivity.this)) {
                switch(data.jsonType) {
                // Type 3 skips the fetch, and the empty topUrl is non-null, so onPostExecute goes
                // on to prepareWebContent.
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
                        // Redirects are not followed, so a 3xx reply fails the status check below
                        // instead of loading another location.
                        connection.setInstanceFollowRedirects(false);
                        // Both limits are 30000 ms (30 s); running past either throws
                        // SocketTimeoutException, which maps to the server suggestion message.
                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);
                        connection.addRequestProperty("Cache-Control", "no-cache");
                        is = connection.getInputStream();
                        buf = new ByteArrayOutputStream();
                        int statusCode = connection.getResponseCode();
                        // HTTPステータスコードが200台以外はエラー扱い
                        if (statusCode / 100 * 100 != 200) {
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
                            errorResId = R.string.msg_error_connect_server_suggest;
                            Logger.warn(TAG, "invalid status code:" + statusCode);
                            throw new Exception("Error!:" + statusCode);
                        }
                        byte[] bs = new byte[1024];
                        int readsize = 0;
                        while ((readsize = is.read(bs)) > 0) {
                            buf.write(bs, 0, readsize);
                        }
                        // An empty body skips parsing and leaves topUrl null, which also ends in
                        // the error path.
                        if (buf.size() > 0 ) {
                            String html = new String(buf.toByteArray(), "UTF-8");
                            // JSON処理
                            JSONObject json = new JSONObject(html);
                            JSONArray jsonarray = json.getJSONArray("item");
                            // Every entry overwrites the same result fields, so only the last
                            // entry in "item" counts; an empty array leaves topUrl null, and
                            // onPostExecute then reports failure.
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
                                    result.type = entry.getString("supportAndroidSysVersion");
                                } catch (JSONException e) {
                                    Logger.warn(TAG, "JSONException:supportSystemVersion");
                                    // When supportAndroidSysVersion is absent, "4.0.0" is used
                                    // instead of failing the whole fetch.
                                    result.type = "4.0.0";
                                }
                                // 非対応時のトップURL取得
                                try {
                                    result.body = entry.getString("unsupportTopurl");
                                } catch (JSONException e) {
                                    Logger.warn(TAG, "JSONException:unsupportTopUrl");
                                    // When no separate unsupported URL is given, the normal top
                                    // URL is used.
                                    result.body = result.topUrl;
                                }
                                // rhqUrl取得
                                try {
                                    // rhqUrl is read from the top-level object, not from the
                                    // entry, so each pass stores the same value.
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
                        errorResId = R.string.msg_error_occurred;
                        errorType = e.getClass().getName();
                        errorMessage = e.getMessage();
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
                switch(data.jsonType) {
                // Offline, types 1 and 3 still go ahead with an empty topUrl, while other types
                // fail.
                case 1:
                case 3:
                    // バージョンチェック不要
                    Logger.debug(TAG, "HttpGetTask no need check");
                    result.topUrl = "";
                    break;
                default:
                    // The message depends on whether networking is switched off entirely or just
                    // not reachable now.
                    if (DeviceUtil.isNetworkEnabled(context)) {
                        errorResId = R.string.msg_error_network_connection;
                    } else {
                        errorResId = R.string.msg_error_comp_network_off;
                    }
                    // A null result makes onPostExecute report the error held in errorResId.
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
            // Results are dropped once the task is cancelled, so a stale fetch cannot drive the
            // page.
            if (isCancelled()) {
                Logger.info(TAG, "HttpGetTask already canceled");
                return;
            }
            // Both an offline failure (null result) and a fetch that never set topUrl count as
            // errors.
            if (result == null || result.topUrl == null) {
                Logger.info(TAG, "HttpGetTask is failed");
                // The page is marked as failed before message 104 hands the error text to the
                // handler.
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

    private static class ActionResult {
        public String first;
        public String second;

        public ActionResult(String a, String p) {
            first = a;
            second = p;
        }
    }

    private static class SignInRequest {
        public boolean active;
        public boolean animated;
        public boolean finishAfter;

        public SignInRequest(boolean active, boolean animated) {
            this.active = active;
            this.animated = animated;
            // The two-argument form always leaves finishAfter false.
            finishAfter = false;
        }

        public SignInRequest(boolean active, boolean animated, boolean finishAfter) {
            this.active = active;
            this.animated = animated;
            this.finishAfter = finishAfter;
        }
    }

    private static class ImageTaskParams {
        public Context context;
        public String name;
        public Uri uri;

        public ImageTaskParams(Context context, String fileName, Uri uri) {
            this.context = context;
            this.name = fileName;
            this.uri = uri;
        }
    }

    private enum PlayState {
        STOP,
        PLAY
    }
}
