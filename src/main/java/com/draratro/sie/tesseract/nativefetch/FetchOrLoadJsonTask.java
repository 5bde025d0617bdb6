package com.draratro.sie.tesseract.nativefetch;

import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.sie.react.util.LogUtils;

import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Specialized implementations for fetching json data. Data can be taken from network
 * or from cache, if the situation matches.
 */
public class FetchOrLoadJsonTask extends BaseNativeFetchImpl implements Callable<Bundle> {

    private static final String TAG = FetchOrLoadJsonTask.class.getSimpleName();

    public FetchOrLoadJsonTask(final String targetUrl) {
        super(targetUrl);
    }

    @Override
    protected Bundle prepareResultBundle() {
        Bundle resultBundle = new Bundle();
        // Marks network results so callers can tell them apart from cache results.
        resultBundle.putBoolean("fromNetwork", true);
        return resultBundle;
    }

    protected String readFromCache() throws JSONException {
        // Cache reading is not available; this always throws.
        throw new NullPointerException();
    }

    @Override
    public Bundle call() throws Exception {
        final String json = readFromCache();
        // A null or empty cache value falls back to a network fetch.
        if (TextUtils.isEmpty(json)) {
            return processRequestAndResponse();
        }
        // A cache result holds only "fromNetwork" = false and "body"; it has no "status" or "ok".
        Bundle resultBundle = new Bundle();
        resultBundle.putBoolean("fromNetwork", false);
        resultBundle.putString("body", json);
        LogUtils.d(TAG, "[NativeFetch] Load cache: " + mUrlToFetch);
        return resultBundle;
    }
}
