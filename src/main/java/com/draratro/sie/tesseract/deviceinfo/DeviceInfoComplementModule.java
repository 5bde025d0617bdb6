/*
 * React Native module DeviceInfoComplement. It reports tablet status, device year class and notch
 * presence as constants, and answers power-saving queries through a promise. The constants are
 * computed when the bridge asks for them, so hasNotch depends on whichever Activity is current at
 * that moment.
 */
package com.draratro.sie.tesseract.deviceinfo;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.facebook.device.yearclass.YearClass;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class DeviceInfoComplementModule extends ReactContextBaseJavaModule {

    private static final String RN_MODULE_NAME = "DeviceInfoComplement";

    /**
     * Holds the same React application context that was passed to super.
     */
    private Context mContext;

    public DeviceInfoComplementModule(final ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("isTablet", DeviceInfo.isTablet(getReactApplicationContext()));
        constants.put("yearClass", YearClass.get(getReactApplicationContext()));
        constants.put("hasNotch", DeviceInfo.hasNotch(getCurrentActivity()));
        return constants;
    }

    @ReactMethod
    public void isPowerSavingMode(Promise promise) {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        WritableMap writableMap = Arguments.createMap();
        // PowerManager.isPowerSaveMode exists only from API 21 (Lollipop). On older devices the
        // result reports featureAvailable false and enabled false, so JavaScript can tell
        // "unsupported" apart from "off".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Boolean powerSaving = pm.isPowerSaveMode();
            writableMap.putBoolean("featureAvailable", true);
            writableMap.putBoolean("enabled", powerSaving);
            // Each branch resolves the promise exactly once with a map shaped the same way.
            promise.resolve(writableMap);
        } else {
            writableMap.putBoolean("featureAvailable", false);
            writableMap.putBoolean("enabled", false);
            promise.resolve(writableMap);
        }
    }

    @Override public String getName() { return RN_MODULE_NAME; }
}
