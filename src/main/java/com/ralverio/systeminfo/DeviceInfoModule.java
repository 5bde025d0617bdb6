/*
 * Exposes device facts to JavaScript as PSMDeviceInfo. getConstants copies the emulator and tablet
 * flags, Android ID, OS versions, hardware names and locale from the DeviceInfo built in the
 * constructor. Two promise methods return the media performance class and the hour format, and
 * getTimeFormat reads from that same DeviceInfo instance.
 */
package com.ralverio.systeminfo;

import android.os.Build;

import app.device.DeviceInfo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    private static final String MODULE = "PSMDeviceInfo";
    /**
     * This field is assigned only in the constructor and is read by getConstants and
     * getTimeFormat.
     */
    private DeviceInfo deviceInfo;

    public DeviceInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // One DeviceInfo is created per module instance and shared by getConstants and
        // getTimeFormat.
        this.deviceInfo = new DeviceInfo(reactContext);
    }

    @Override
    public String getName() {
        return MODULE;
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put("isEmulator", this.deviceInfo.isEmulator());
        constants.put("isTablet", this.deviceInfo.isTablet());
        // The value JavaScript sees as uniqueID is whatever DeviceInfo reports as the Android ID.
        constants.put("uniqueID", this.deviceInfo.getAndroidId());
        constants.put("systemVersion", this.deviceInfo.getOsVersion());
        constants.put("systemVersionShort", this.deviceInfo.getOsVersionShort());
        constants.put("model", this.deviceInfo.getModel());
        constants.put("manufacturer", this.deviceInfo.getManufacturer());
        constants.put("brand", this.deviceInfo.getBrand());
        constants.put("deviceLocale", this.deviceInfo.getLocaleTag());
        constants.put("deviceCountry", this.deviceInfo.getCountry());
        return constants;
    }

    @ReactMethod
    public void getPerformanceClass(Promise promise) {
        // MEDIA_PERFORMANCE_CLASS exists only from Android 12 (S), so older releases resolve 0. A
        // newer device that declares no class also reports 0, so JavaScript cannot tell these two
        // cases apart.
        promise.resolve(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.VERSION.MEDIA_PERFORMANCE_CLASS : 0);
    }

    @ReactMethod
    public void getTimeFormat(Promise promise) {
        // Resolves the hour format that DeviceInfo derives from the React context, passed
        // unchanged. This method has no reject path.
        promise.resolve(deviceInfo.getHourFormat(reactContext));
    }
}
