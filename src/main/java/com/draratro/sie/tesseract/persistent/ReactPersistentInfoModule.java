/*
 * Exposes PersistentInfo to JavaScript as the native module "PersistentInfoModule". Each bridge
 * method passes its arguments on together with the stored context and resolves the promise with
 * the result: a Boolean commit flag, or the stored string, which is null when absent. Exceptions,
 * such as the RuntimeException from getPersistentData, are not caught here, so they leave the
 * method without settling the promise.
 */
package com.draratro.sie.tesseract.persistent;

import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.draratro.sie.react.util.LogUtils;

import java.util.Map;

public class ReactPersistentInfoModule extends ReactContextBaseJavaModule {

    private static final String TAG = "ReactPersistentInfoModule";

    /**
     * Kept as a plain Context, the type PersistentInfo needs to open SharedPreferences.
     */
    private final Context mContext;

    private static final String RN_MODULE_NAME = "PersistentInfoModule";

    public ReactPersistentInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public Map<String, Object> getConstants() {
        // Snapshot taken when React reads the constants; later writes are not reflected in it.
        return PersistentInfo.INSTANCE.getConstants(mContext);
    }

    @ReactMethod
    public void setPersistentData(String data, String fileName, String key, Promise promise) {
        LogUtils.d(TAG, "setPersistentData");
        promise.resolve(PersistentInfo.INSTANCE.setPersistentData(mContext, data, fileName, key));
    }

    @ReactMethod
    public void getPersistentData(String fileName, String key, Promise promise) {
        LogUtils.d(TAG, "getPersistentData");
        promise.resolve(PersistentInfo.INSTANCE.getPersistentData(mContext, fileName, key));
    }

    @ReactMethod
    private void removePersistentData(String fileName, String key, Promise promise) {
        LogUtils.d(TAG, "removePersistentData");
        promise.resolve(PersistentInfo.INSTANCE.removePersistentData(mContext, fileName, key));
    }

    @ReactMethod
    private void clearPersistentDataFile(String fileName, Promise promise) {
        LogUtils.d(TAG, "clearPersistentDataFile");
        promise.resolve(PersistentInfo.INSTANCE.clearPersistentDataFile(mContext, fileName));
    }

    @Override
    public String getName() {
        return RN_MODULE_NAME;
    }

}
