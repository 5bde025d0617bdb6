package com.alvilia.psxandroid.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.accessibility.AccessibilityManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import com.ralverio.companionutil.ConnectManager;
import com.alvilia.psxandroid.ActivityListener;
import com.alvilia.psxandroid.AudioFocusListener;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.BaseWebChromeClient;
import com.alvilia.psxandroid.LaunchInfo;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.WebContentStore;
import com.alvilia.psxandroid.provider.UserProfileProvider;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.Logger;
import com.alvilia.psxandroid.util.StreamUtil;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;
import twitter4j.auth.RequestToken;

/**
 * Activity that hosts the WebView, answers actions invoked from the page and checks a URL is
 * reachable before loading it.
 */
public class WebviewActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        ActivityListener, AudioFocusListener {
    private static final String TAG = WebviewActivity.class.getSimpleName();

    private static class ResultData {
        float progress;
        String title;
        String url;
        String body;
        String type;
        String topUrl = null;
        JSONObject json;
    }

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

    private enum PlaybackState {
        STOP,
        PLAY
    }

    private SharedPreferences localPrefs;
    private LaunchInfo audioController;
    private WebviewActivityData data;
    private ConnectManager connectManager;
    private final ActivityHandler handler = new ActivityHandler(WebviewActivity.this);
    private final List<String> pendingItems = new ArrayList<>();
    private Context context;
    private RelativeLayout rootLayout;
    private WebView webView;
    private static RequestToken requestToken;
    private HttpGetTask loadTask2;

    /**
     * WebView client that logs page events, reports main-frame load errors and lets the WebView
     * load every URL itself.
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
            // Pending 106 messages are only dropped when no upload is running and the network is
            // available; otherwise they stay queued.
            if (!WebviewActivity.this.data.uploading && DeviceUtil.isNetworkAvailable()) {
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

        /**
         * Marks the page as failed before showing the error, so later code can see the load did
         * not succeed.
         */
        private void showConnectError(WebView view, int errorCode, String description, String failingUrl) {
            WebviewActivity.this.data.pageLoadError = true;
            WebviewActivity.this.showErrorCode(R.string.msg_error_connect_server_suggest);
        }

        /**
         * Before API Level 23
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // On API 23 and above the request-based overload handles errors, so this guard keeps
            // one failure from being reported twice.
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
            // Sub-resource failures such as images or scripts are only logged; only a main-frame
            // failure shows the connect error.
            if (request.isForMainFrame()) {
                showConnectError(view, errorCode, description, failingUrl);
            }
        }

        private boolean handleUrl(WebView view, final String url) {
            // Always false, so the WebView loads every URL itself.
            return false;
        }

        /**
         * API Level 23 and below
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            boolean res;
            // API 24 and above deliver navigations to the request-based overload, so this one only
            // defers to super there.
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

    protected class WebStorageClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.debug(TAG, "onPageFinished:" + url);
            super.onPageFinished(view, url);

            // Origins are only logged; the list is delivered asynchronously through the callback.
            WebStorage webStorage = WebStorage.getInstance();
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
            // Re-read on every finished page, so a changed TOP_JSON_URL preference takes effect on
            // the next page load.
            WebviewActivity.this.data.topJsonUrl = WebviewActivity.this.localPrefs.getString("TOP_JSON_URL", "http://app-start.example/app/top.json");
            WebviewActivity.this.loadTask2 = new HttpGetTask();
            // Runs on the thread pool so it does not wait behind other AsyncTasks on the default
            // serial executor.
            WebviewActivity.this.loadTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
        }
    }

    /**
     * Handles actions invoked from the page and reports their results back to it.
     */
    protected class JsActionHandler extends BaseWebChromeClient {

        @Override
        protected void deleteStaticStorage(String url) {
            String type;
            String id = "-1";
            try {
                final Uri uri = Uri.parse(url);
                type = uri.getQueryParameter("type");
                final String fileName = uri.getQueryParameter("fileName");
                id   = uri.getQueryParameter("id");
                // A missing id is reported back as "-1", so the page always gets an id with the
                // result.
                if (id == null) { id = "-1";}
                // Both type and fileName are required; on success this returns without sending a
                // result here.
                if (type != null && fileName != null) {
                    WebviewActivity.this.deleteStaticStorage(type, fileName , id);
                    return;
                }
            } catch (final Exception e) {
                Logger.error(TAG, "Error:" + String.valueOf(e.getClass()));
            }
            // Reached when a parameter is missing or parsing threw.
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
                // Only type is required; on success this returns without sending a result here.
                if (type != null) {
                    WebviewActivity.this.clearStaticStorage(type, id);
                    return;
                }
            } catch (Exception e) {
                Logger.error(TAG, "Error:" + String.valueOf(e.getClass()));
            }
            WebviewActivity.this.sendResultWithValue("setResultForClearStaticStorage", "RESULT_FAILED", id);
        }

        @Override
        protected void getChihiroHashedAccountId(String url) {
            String accountId = AppState.getHashedAccountId();
            // An empty string is sent when no hashed account id is available, never null.
            if (accountId == null) {
                accountId ="";
            }
            WebviewActivity.this.sendResult("setResultForGetChihiroHashedAccountId", accountId);
            sharedId ="";
        }

        @Override
        protected void setUserProfile(String url) {
            try {
                // Returns without saving and without answering the page when connectManager.o() is
                // false.
                if (!connectManager.o()) {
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
                        // "30", and a nested object is stored as its JSON text.
                        profile.put(key, jsonObj.getString(key));
                    }
                    UserProfileProvider profileProvider =
                        new UserProfileProvider(getContentResolver());
                    profileProvider.save(profile);
                } catch (JSONException e) {
                    Logger.error(TAG,
                            e.getClass() + ":" + e.getMessage());
                }
            } finally {
                // Default value
                sharedId ="";
            }
        }

        @Override
        protected void getUserProfile(String url) {
            try {
                UserProfileProvider profileProvider =
                    new UserProfileProvider(getContentResolver());
                Map<String, Object> profile = profileProvider.load();

                String json = null;
                // A null or empty profile is reported as RESULT_FAILED rather than sent as empty
                // JSON.
                if (profile != null && !profile.isEmpty()) {
                    // URLEncoder turns spaces into '+', which is rewritten as %20, e.g. "a b"
                    // becomes "a%20b"; a literal '+' is already encoded as %2B and is untouched.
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
            sharedId ="";
        }

        @Override
        protected void isTtsEnabled(String url) {
            AccessibilityManager aMan =
                (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
            WebviewActivity.this.sendResult("setResultForIsTTSEnable", aMan.isEnabled() ? "TRUE" : "FALSE");
            sharedId ="";
        }

        @Override
        protected void getDate(String url) {
            try {
                final Uri uri = Uri.parse(url);

                final Set<String> paramSet = uri.getQueryParameterNames();
                Calendar calendar = new GregorianCalendar();

                // All three fields must be present; otherwise the picker opens on today's date.
                if (paramSet.contains("year") && paramSet.contains("month") && paramSet.contains("day")) {
                    // Non-lenient, so an impossible date such as month=2&day=31 throws on
                    // getTime() instead of rolling over.
                    calendar.setLenient(false);
                    for (final String key : paramSet) {
                        if (key.equals("year")) {
                            calendar.set(Calendar.YEAR, Integer.parseInt(uri.getQueryParameter("year")));

                        } else if (key.equals("month")) {
                            // Calendar months are zero-based, so month=1 becomes JANUARY (0).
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

        @Override
        protected void getTime2(String url) {
            try {
                final Uri uri = Uri.parse(url);

                final Set<String> paramSet = uri.getQueryParameterNames();
                Calendar calendar = Calendar.getInstance();

                // Both hour and minute must be present; otherwise the picker opens on the current
                // time.
                if (paramSet.contains("hour") && paramSet.contains("minute")) {
                    // Non-lenient, so hour must be 0 to 23 and minute 0 to 59, or getTime() throws
                    // and the current time is used.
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

        @Override
        protected void getRhqUrl(String url) {
            String js = null;
            JSONObject json = null;
            try {
                json = WebContentStore.loadWebContent(WebviewActivity.this);
                if (json != null) {
                    String jsonString = json.toString();
                    jsonString = jsonString.replaceAll("\\\\([^\\\\])", "$1");
                    js = URLEncoder.encode(jsonString, "UTF-8");
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getClass() + ":" + e.getMessage());
            }
            // null is sent when no content was stored or encoding failed.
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
            sharedId ="";
        }

        @Override
        protected void notifyCancel(String url) {
            // The page is cancelling, so any pending launch target is cleared.
            clearLaunchTarget((String) null);
            sharedId ="";
        }
    }

    /**
     * Checks reachability off the UI thread, then posts 105 with the URL on success or 104 with an
     * error message on failure.
     */
    private class HttpLoadUrlTask extends AsyncTask {
        /**
         * Defaults used when the task is cancelled or fails before checkUrl assigns them.
         */
        private String url = "about:blank";
        private int errorResId = R.string.msg_error_occurred;
        private String errorType = null;
        private String errorMessage = null;

        @Override
        protected Object doInBackground(Object[] params) {
            return checkUrl((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.debug(TAG, "HttpLoadUrlTask onPreExecute");
        }

        /**
         * Checks that the URL is reachable; returns null on failure.
         */
        protected String checkUrl(String... urls) {
            Logger.debug(TAG, "HttpLoadUrlTask doInBackground:" + urls[0]);
            url = urls[0];
            String result;
            // Bundled asset pages need no network, so they always pass.
            if (url.startsWith("file:///android_asset/")) {
                result = "";
            } else if (DeviceUtil.isConnected(WebviewActivity.this)) {
                // Connected: loadMode 3 skips the request; every other mode makes a real GET.
                switch (WebviewActivity.this.data.loadMode) {
                    case 3:
                        Logger.debug(TAG, "HttpLoadUrlTask no need check");
                        result = "";
                        break;
                    default: {
                        HttpURLConnection connection = null;
                        try {
                            connection = (HttpURLConnection) new URL(url).openConnection();
                            connection.setRequestMethod("GET");
                            connection.setDoInput(true);
                            // Redirects are not followed, so a 3xx response counts as a failure
                            // below.
                            connection.setInstanceFollowRedirects(false);
                            // Up to 30 s to connect and 10 s per read.
                            connection.setConnectTimeout(30000);
                            connection.setReadTimeout(10000);
                            connection.addRequestProperty("Cache-Control", "no-cache");
                            int responseCode = connection.getResponseCode();
                            // Rounds down to the hundred, e.g. 204 gives 200 and passes, while 301
                            // gives 300 and fails.
                            if (responseCode / 100 * 100 != 200) {
                                if (responseCode == 503) {
                                    String body = StreamUtil.readString(connection.getErrorStream());
                                    if (body.contains("Server busy")) {
                                        errorResId = R.string.msg_error_psn_busy;
                                    } else if (body.contains("Under maintenance")) {
                                        errorResId = R.string.msg_error_psn_maintenance;
                                    } else if (body.contains("Service closed")) {
                                        errorResId = R.string.msg_error_psn_closed;
                                    }
                                }
                                errorResId = R.string.msg_error_connect_server_suggest;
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
                            errorResId = R.string.msg_error_occurred;
                            errorType = e.getClass().getName();
                            errorMessage = e.getMessage();
                            result = null;
                        } finally {
                            // The connection is released on every path, including failures.
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                        break;
                    }
                }
            } else {
                // Offline: loadModes 1 and 3 still proceed; the rest fail with a message that
                // depends on whether networking is switched on.
                switch (WebviewActivity.this.data.loadMode) {
                    case 1:
                    case 3:
                        Logger.debug(TAG, "HttpLoadUrlTask no need check");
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
            // "" means the URL may be loaded; null means it failed and errorResId holds the
            // message to show.
            return result;
        }

        protected void handleResult(String result) {
            Logger.debug(TAG, "HttpLoadUrlTask onPostExecute");
            // A cancelled task posts nothing, so a stale check cannot load a page or show an
            // error.
            if (isCancelled()) {
                Logger.info(TAG, "HttpLoadUrlTask already canceled");
            } else if (result != null) {
                Logger.info(TAG, "HttpLoadUrlTask success");
                Message message = WebviewActivity.this.handler.obtainMessage();
                message.obj = url;
                message.what = 105;
                WebviewActivity.this.handler.sendMessage(message);
            } else {
                Logger.info(TAG, "HttpLoadUrlTask is failed");
                // Set before posting, so the error state is in place when the 104 message is
                // handled.
                WebviewActivity.this.data.pageLoadError = true;
                Message message = WebviewActivity.this.handler.obtainMessage();
                message.what = 104;
                message.obj = WebviewActivity.this.getErrorMessage(errorResId, errorType, errorMessage);
                WebviewActivity.this.handler.sendMessage(message);
            }
        }
    }
}
