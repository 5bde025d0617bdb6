/*
 * Fetches the signed-in user's info from an endpoint chosen by npEnv, sending the access token in
 * a request header. The token is either given directly or taken in call() from a sign-in Future,
 * which blocks until it resolves. The request then goes through the inherited fetch pipeline. The
 * status override lets that pipeline read the body even for error codes.
 */
package com.draratro.sie.tesseract.nativefetch;

import android.os.Bundle;

import com.draratro.sie.react.util.LogUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Request;

public class FetchVshLoginTask extends BaseNativeFetchImpl implements Callable<Bundle> {

    private static final String TAG = FetchVshLoginTask.class.getSimpleName();

    private Future<Bundle> mSignInResult;
    private String mAccessToken;
    private final boolean mIsPrefetch;

    /**
     * Prefetch mode: the token is unknown until call() resolves the Future.
     */
    public FetchVshLoginTask(Future<Bundle> signInResult, String npEnv) {
        mSignInResult = signInResult;
        mAccessToken = null;
        // The URL is set here because the no-argument super constructor leaves mUrlToFetch unset.
        mUrlToFetch = formatUrl(npEnv);
        mIsPrefetch = true;
    }

    public FetchVshLoginTask(String accessToken, String npEnv) {
        mSignInResult = null;
        mAccessToken = accessToken;
        mUrlToFetch = formatUrl(npEnv);
        mIsPrefetch = false;
    }

    private static String formatUrl(String npEnv) {
        // npEnv is spliced in as a host label between fixed text; a null npEnv becomes the literal
        // text "null".
        return "https://vl.api." + npEnv + ".km.playstation.net/vl/api/v1/mobile/users/me/info?languageSet=accountSet2";
    }

    @Override
    protected Request createRequest() {
        // OkHttp rejects a null header value, so mAccessToken must be set before this runs; call()
        // ensures that, or it throws.
        Headers headers = new Headers.Builder()
                .add("X-NP-ACCESS-TOKEN", mAccessToken)
                .build();
        return new Request
                .Builder()
                .headers(headers)
                .url(mUrlToFetch)
                .get()
                .build();
    }
    
    @Override
    protected boolean makeResultByStatus(final int statusCode, Bundle resultBundle) {
        // Example: status 401 stores ok=false, but the method still returns true, so the base
        // pipeline goes on to read the error body into the bundle.
        if (statusCode >= 200 && statusCode <= 299) {
            resultBundle.putBoolean("ok", true);
        } else { // include 3xx or 4xx or 5xx codes
            LogUtils.w(TAG, String.format(
                    "[NativeFetch] error status (%d) url: %s", statusCode, mUrlToFetch));
            resultBundle.putBoolean("ok", false);
        }
        return true;
    }
    
    @Override
    public Bundle call() throws Exception {
        // At least one token source is required; each constructor sets exactly one, so this fails
        // only if the fields are changed later.
        if (mAccessToken == null && mSignInResult == null) {
            throw new IllegalStateException("access token or sign in result future is mandatory");
        }
        if (mAccessToken == null) {
            LogUtils.d(TAG, "[NativeFetch]" + (mIsPrefetch ? "[PreBoot] " : "")
                    + "vsh login is trying to get access token.");
            // Blocks for up to 61000 ms. get() throws TimeoutException if the Future is still
            // pending, or ExecutionException if the sign-in failed.
            final Bundle fetchAuthTokenResult =
                    this.mSignInResult.get(61000, TimeUnit.MILLISECONDS);
            // A missing "booleanResult" counts as failure.
            if (fetchAuthTokenResult.getBoolean("booleanResult", false)) {
                mAccessToken = fetchAuthTokenResult.getString("authtoken");
            } else {
                throw new IllegalStateException("fetch access token failed");
            }
        }
        LogUtils.d(TAG, "[NativeFetch]" + (mIsPrefetch ? "[PreBoot] " : "")
                + "calling vsh login API.");
        // The resolved token stays on the instance, so a second call() on the same task skips the
        // wait.
        return processRequestAndResponse();
    }
}
