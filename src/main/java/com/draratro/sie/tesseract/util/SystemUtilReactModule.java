/*
 * Exposes three JS methods for device information. getHardwareResourceInfo and hasCameraSupport
 * wrap their work in Callables and hand them to ReactMethodAsyncTask with this module's own
 * single-thread executor, so those two run one at a time in call order and reject with the
 * exception class name on failure or timeout. hasAppBeenInactive answers directly on the calling
 * thread.
 */
package com.draratro.sie.tesseract.util;

import android.content.pm.PackageManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.draratro.sie.metropolis.MainApplication;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SystemUtilReactModule extends ReactContextBaseJavaModule {
    private final static String TAG = "SystemUtilReactModule";
    private static final String RN_MODULE_NAME = "SystemUtilReactModule";
    public final static String AVAILABLE_STORAGE_SIZE = "AVAILABLE_STORAGE_SIZE";
    public final static String HAS_REAR_CAMERA = "hasCameraSupport";
    public static final String HAS_BEEN_INACTIVE = "hasAppBeenInactive";
    /**
     * Wait limit for the storage query; the camera check keeps ReactMethodAsyncTask's 1000 ms
     * default.
     */
    private final static int TIMELMIT = 15000; // milliseconds

    private final ExecutorService mExecutorService;

    public SystemUtilReactModule(ReactApplicationContext context) {
        super(context);
        // Each module instance creates its own executor, separate from SharedExecutor.
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    @ReactMethod
    public void getHardwareResourceInfo(Promise promise) {
        Callable<WritableMap> task = new Callable<WritableMap>() {
            @Override
            public WritableMap call() throws Exception {
                WritableMap map = Arguments.createMap();
                // The byte count is sent as a decimal string, which keeps the full long value
                // exactly rather than converting it to a JS number.
                map.putString(AVAILABLE_STORAGE_SIZE, String.valueOf(SystemUtil.getAvailableDeviceStorage()));

                return map;
            }
        };

        ReactMethodAsyncTask rmTask = new ReactMethodAsyncTask(mExecutorService, task);
        rmTask.setTimeLimit(TIMELMIT);
        rmTask.execute(promise);
    }

    @ReactMethod
    public void hasCameraSupport(Promise promise) {
        Callable<WritableMap> task = new Callable<WritableMap>() {
            @Override
            public WritableMap call() throws Exception {
                PackageManager pm = getReactApplicationContext().getPackageManager();
                WritableMap map = Arguments.createMap();
                // FEATURE_CAMERA means a camera facing away from the screen, hence the rear camera
                // key.
                map.putBoolean(HAS_REAR_CAMERA, pm.hasSystemFeature(PackageManager.FEATURE_CAMERA));

                return map;
            }
        };

        ReactMethodAsyncTask rmTask = new ReactMethodAsyncTask(mExecutorService, task);
        // With no time limit set, a result slower than 1000 ms is rejected with code
        // TimeoutException.
        rmTask.execute(promise);
    }

    /**
     * Resolves with whether the app has been paused.
     */
    @ReactMethod
    public void hasAppBeenInactive(Promise promise) {
        WritableMap map = Arguments.createMap();
        // Reads the pause flag synchronously and resolves straight away, without the executor.
        map.putBoolean(HAS_BEEN_INACTIVE, MainApplication.hasAppBeenPaused());
        promise.resolve(map);
    }

    @Override
    public String getName() {
        return RN_MODULE_NAME;
    }
}
