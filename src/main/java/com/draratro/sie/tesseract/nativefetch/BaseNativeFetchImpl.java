package com.draratro.sie.tesseract.nativefetch;

import android.os.Bundle;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.draratro.sie.react.util.LogUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

/**
 * Base implementation for fetching data from networks.
 * It is expected the instance will be run on some background threads.
 */
public class BaseNativeFetchImpl {

    private static final String TAG = BaseNativeFetchImpl.class.getSimpleName();

    /**
     * Static, so it is shared by every fetch; setBaseTimeout changes it for all later requests.
     */
    private static int sBaseTimeout = 30000;

    protected String mUrlToFetch;

    public BaseNativeFetchImpl() {
    }

    /**
     * Make an instance by fetched url. Request's http method is GET.
     * @param url A url to fetch data.
     */
    public BaseNativeFetchImpl(final String url) {
        mUrlToFetch = url;
    }

    /**
     * Set base network timeout. Default is set to 30 seconds.
     * @param milliseconds A timeout value in milliseconds.
     */
    public static void setBaseTimeout(final int milliseconds) {
        sBaseTimeout = milliseconds;
    }

    /**
     * Calculate the potential timeout based on "Base" timeout.
     */
    public static int getPotentialTimeout() {
        // Twice the base, e.g. 30000 ms gives 60000 ms; callers use it as the budget for a whole
        // task.
        return sBaseTimeout * 2;
    }

    protected OkHttpClient createNetworkClient() {
        return OkHttpClientProvider.createClient();
    }

    protected Request createRequest() {
        return new Request
                .Builder()
                .url(mUrlToFetch)
                .get()
                .build();
    }

    protected Bundle prepareResultBundle() {
        return new Bundle();
    }

    /**
     * Build a bundle as fetched result set.
     * @param statusCode HTTP Status code.
     * @param resultBundle A bundle as results.
     * @return true if the bundle is considered as successful response.
     */
    protected boolean makeResultByStatus(final int statusCode, Bundle resultBundle) {
        // Only 2xx counts as success; any 3xx that reaches here is treated as a failure.
        if (statusCode >= 200 && statusCode <= 299) {
            resultBundle.putBoolean("ok", true);
            return true;
        } else { // include 3xx or 4xx or 5xx codes
            LogUtils.w(TAG, String.format(
                    "[NativeFetch] error status (%d) url: %s", statusCode, mUrlToFetch));
            resultBundle.putBoolean("ok", false);
            // Treat redirect response as "failed".
            return false;
        }
    }

    /**
     * Build a Bundle that represents fetched data. Intended to be overridden as needed.
     * @param response HTTP response
     * @throws java.io.IOException if an I/O error occur when converting response body
     */
    protected boolean makeResultByResponse(final Response response, Bundle resultBundle)
            throws IOException {
        final ResponseBody body = response.body();
        // With no body the result keeps "status" and "ok" but has no "body".
        if (body == null) {
            return false;
        }
        // string() reads the whole body into memory.
        resultBundle.putString("body", body.string());
        return true;
    }

    /**
     * Execute the request and build the result bundle from the response.
     */
    public Bundle processRequestAndResponse() throws IOException, JSONException {
        // Only the connect timeout is overridden; read and write timeouts keep whatever
        // createNetworkClient configured.
        OkHttpClient client = createNetworkClient().newBuilder()
                .connectTimeout(sBaseTimeout, TimeUnit.MILLISECONDS)
                .build();

        LogUtils.d(TAG, "[NativeFetch] Starting fetch: " + mUrlToFetch);

        Response response = null;
        try {
            // An IOException is logged and swallowed here, so network failures reach the caller as
            // a bundle without "status" instead of an exception.
            response = client.newCall(createRequest()).execute();
        } catch (IOException ioe) { // such as IOException: Canceled or SocketTimeoutException or ..
            LogUtils.d(TAG, String.format(
                    "[NativeFetch] %s occurred: %s", ioe.getClass().getSimpleName(), ioe.getMessage()));
        }

        Bundle resultBundle = prepareResultBundle();
        // The bundle is prepared only after the call, so subclass defaults appear in every result,
        // including this failure case.
        if (response == null) {
            return resultBundle;
        }
        final int statusCode = response.code();
        resultBundle.putInt("status", statusCode);
        // On a non-success status the body is not read; the bundle holds "status" and "ok" =
        // false.
        if (!makeResultByStatus(statusCode, resultBundle)) {
            return resultBundle;
        }

        // read the response body.
        if (!makeResultByResponse(response, resultBundle)) {
            return resultBundle;
        }

        // populate "extra" fields as needed.
        updateResult(resultBundle);
        return resultBundle;
    }

    /**
     * Hook that runs only after a 2xx status and a successful body read; by default it adds
     * nothing.
     */
    protected void updateResult(Bundle resultBundle)
            throws JSONException {
    }
}
