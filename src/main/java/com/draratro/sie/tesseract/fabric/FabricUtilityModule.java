/*
 * React Native module FabricUtility. It lets JavaScript start the Fabric kits with an explicit
 * opt-in flag and ask whether Crashlytics is active, delegating both to the FabricInitializer
 * singleton.
 */
package com.draratro.sie.tesseract.fabric;

import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.draratro.sie.react.util.LogUtils;

public class FabricUtilityModule extends ReactContextBaseJavaModule {
    private static final String TAG = FabricUtilityModule.class.getSimpleName();
    private static final String RN_MODULE_NAME = "FabricUtility";

    private final Context mContext;

    public FabricUtilityModule(final ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @ReactMethod
    public void initializeKits(boolean isOptIn) {
        LogUtils.d(TAG, "initializeKits");
        // Passes the application context. The boolean result, which is false when kits were
        // already initialized, is discarded, so JavaScript gets no feedback.
        FabricInitializer.getInstance().initializeKits(mContext.getApplicationContext(), isOptIn);
    }

    @ReactMethod
    public void canUseCrashlytics(final Promise promise) {
        LogUtils.d(TAG, "canUseCrashlytics");
        boolean result = FabricInitializer.getInstance().canUseCrashlytics();
        // Resolves with false until a call with opt-in true has completed successfully.
        promise.resolve(result);
    }

    @Override
    public String getName() {
        return RN_MODULE_NAME;
    }
}
