/*
 * Exposes four promise-based methods to JavaScript: two return prefetched results from
 * NativeFetchCacheInfo, and two perform live fetches with FetchJsonTask or FetchVshLoginTask. Each
 * method wraps its work in a Callable and hands it, with a time limit, to ReactMethodAsyncTask on
 * one shared executor. The promise is settled from the WritableMap the Callable produces. Live
 * fetches read the npEnv that NativeFetchUtil holds at the time they run.
 */
package com.draratro.sie.tesseract.nativefetch;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.draratro.sie.tesseract.persistent.NativeFetchCacheInfo;
import com.draratro.sie.react.util.LogUtils;
import com.draratro.sie.tesseract.util.ReactMethodAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A React Native module that provides methods for native fetch utilities.
 */
public class NativeFetchHelperReactModule extends ReactContextBaseJavaModule {

    private static final String TAG = NativeFetchHelperReactModule.class.getSimpleName();

    /**
     * A single thread, so tasks from all four methods run one after another in submission order,
     * and a slow fetch delays the tasks queued behind it.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    public NativeFetchHelperReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        // Published to JavaScript as module constants; the Java code shown here does not read
        // them.
        constants.put("KEY_TOP_CONFIG", "top_config");
        constants.put("KEY_CACHED_DATA", "data");
        constants.put("KEY_FETCHED_AT", "fetchedAt");
        return constants;
    }

    /**
     * With the default 30000 ms base timeout: 30000 × 2 + 1000 = 61000 ms. This matches the
     * sign-in wait in FetchVshLoginTask.
     */
    private int getDesirableTimeoutMillis() {
        // Add extra space for "thread scheduling" overhead
        return BaseNativeFetchImpl.getPotentialTimeout() + 1000;
    }

    @ReactMethod
    public void loadPrefetchJson(final String url, Promise promise) {
        LogUtils.d(TAG, "[NativeFetch][PreBoot] loadPrefetchJson: " + url);
        Callable<WritableMap> callableTask = new Callable<WritableMap>() {
            @Override
            public WritableMap call() throws Exception {
                // A missing cache entry resolves to an empty map rather than an error. An
                // exception thrown by the lookup leaves the Callable.
                Bundle cache = NativeFetchCacheInfo.INSTANCE.getCacheOrPlainException(url);
                if (cache != null) {
                    return Arguments.fromBundle(cache);
                }
                return Arguments.createMap();
            }
        };
        // The task is only scheduled here; the cache lookup runs later on the executor thread.
        ReactMethodAsyncTask task = new ReactMethodAsyncTask(mExecutorService, callableTask);
        // Define asynchronous task timeout.
        task.setTimeLimit(getDesirableTimeoutMillis());
        //noinspection ConstantConditions,unchecked
        task.execute(promise);
    }

    /**
     * Fetch remote JSON from the given url.
     *
     * @param url Remote JSON target url as identifier.
     * @param promise A promise instance.
     */
    @ReactMethod
    public void fetchJson(final String url, Promise promise) {
        LogUtils.d(TAG, "[NativeFetch] fetchJson: " + url);
        Callable<WritableMap> callableTask = new Callable<WritableMap>() {
            @Override
            public WritableMap call() throws Exception {
                // The no-argument getter returns null until NativeFetchUtil.getNpEnv(context,
                // forceUpdate) has run somewhere.
                String npEnv = NativeFetchUtil.getNpEnv();
                FetchJsonTask task = new FetchJsonTask(getReactApplicationContext(), url, npEnv);
                // The fetch runs synchronously on the executor thread; only the returned Bundle is
                // converted for the promise.
                return Arguments.fromBundle(task.call());
            }
        };
        ReactMethodAsyncTask task = new ReactMethodAsyncTask(mExecutorService, callableTask);
        task.setTimeLimit(getDesirableTimeoutMillis());
        //noinspection ConstantConditions,unchecked
        task.execute(promise);
    }

    @ReactMethod
    public void loadPrefetchVshLogin(final ReadableMap arguments, Promise promise) {
        LogUtils.d(TAG, "[NativeFetch][PreBoot] loadPrefetchVshLogin");
        Callable<WritableMap> callableTask = new Callable<WritableMap>() {
            @Override
            public WritableMap call() throws Exception {
                // Looked up under a fixed key rather than a URL; the given arguments are not
                // consulted.
                Bundle cache = NativeFetchCacheInfo.INSTANCE.getCacheOrPlainException("KEY_PRE_BOOT_VSH_LOGIN_CACHE");
                if (cache != null) {
                    return Arguments.fromBundle(cache);
                }
                return Arguments.createMap();
            }
        };
        ReactMethodAsyncTask task = new ReactMethodAsyncTask(mExecutorService, callableTask);
        task.setTimeLimit(getDesirableTimeoutMillis());
        //noinspection ConstantConditions,unchecked
        task.execute(promise);
    }

    /**
     * Fetch Vsh's login information.
     * @param arguments React Native's argument object. This must have `accessToken` key/value pair.
     * @param promise A promise instance.
     */
    @ReactMethod
    public void fetchVshLogin(final ReadableMap arguments, Promise promise) {
        LogUtils.d(TAG, "[NativeFetch] fetchVshLogin");
        // These checks run on the calling thread before anything is scheduled. A missing token
        // therefore throws from this method instead of going through the promise.
        if (arguments == null) {
            throw new IllegalArgumentException("access token must exist");
        }
        final String accessToken = arguments.getString("accessToken");
        if (accessToken == null) {
            throw new IllegalArgumentException("access token must exist");
        }
        Callable<WritableMap> callableTask = new Callable<WritableMap>() {
            @Override
            public WritableMap call() throws Exception {
                String npEnv = NativeFetchUtil.getNpEnv();
                // The token constructor is used, so call() skips the sign-in Future and its 61000
                // ms wait.
                FetchVshLoginTask task = new FetchVshLoginTask(accessToken, npEnv);
                Bundle result = task.call();
                if (result != null) {
                    return Arguments.fromBundle(result);
                }
                // A null result resolves to an empty map.
                return Arguments.createMap();
            }
        };
        ReactMethodAsyncTask task = new ReactMethodAsyncTask(mExecutorService, callableTask);
        task.setTimeLimit(getDesirableTimeoutMillis());
        //noinspection ConstantConditions,unchecked
        task.execute(promise);
    }

    @Override
    public String getName() {
        // The name under which JavaScript finds this module.
        return "NativeFetchHelper";
    }

}
