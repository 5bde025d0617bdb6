/*
 * Exposes SigninUserUtil to React Native JavaScript as the module ReactSigninUserUtil. An incoming
 * ReadableMap is copied into a plain Java map before the update, and the map read by get() is
 * rebuilt as a WritableMap and delivered through a Promise. The six key names are published as
 * constants, so scripts use the same column strings that SigninUserUtil checks.
 */
package com.draratro.sie.tesseract.provider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.draratro.sie.react.util.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SigninUserUtilModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "ReactSigninUserUtil";

    /**
     * Built once per module from the application context's ContentResolver.
     */
    private SigninUserUtil mSigninUserUtil;

    public SigninUserUtilModule(final ReactApplicationContext context) {
        super(context);
        mSigninUserUtil = new SigninUserUtil(context.getContentResolver());
    }

    @Override
    public Map<String, Object> getConstants() {
        // Maps the constant names seen by JavaScript to the column keys expected by
        // SigninUserUtil.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("KEY_IS_OFFICIALLY_VERIFIED", "isOfficiallyVerified");
        constants.put("KEY_ONLINE_ID", "onlineId");
        constants.put("KEY_DISPLAY_NAME", "displayName");
        constants.put("KEY_FIRST_NAME", "firstName");
        constants.put("KEY_MIDDLE_NAME", "middleName");
        constants.put("KEY_LAST_NAME", "lastName");

        return constants;
    }

    @ReactMethod
    public void putOnlineId(final String onlineId) {
        // Has no Promise, so the script gets no result or error; failures are only logged by
        // SigninUserUtil.
        mSigninUserUtil.putOnlineId(onlineId);
    }

    @ReactMethod
    public void update(final ReadableMap values) {
        Map<String, Object> hashMaps = new HashMap<>();
        // A null map from the script does nothing.
        if (null != values) {
            ReadableMapKeySetIterator itr = values.keySetIterator();
            while (itr.hasNextKey()) {
                String key = itr.nextKey();
                // Only isOfficiallyVerified is read as a boolean; every other key, including
                // unknown ones, is read with getString.
                if (key.equals("isOfficiallyVerified")) {
                    hashMaps.put(key, values.getBoolean(key));
                    LogUtils.d(MODULE_NAME, "#update key=" + key + ", value=" + values.getBoolean(key));
                }
                else {
                    hashMaps.put(key, values.getString(key));
                    LogUtils.d(MODULE_NAME, "#update key=" + key + ", value=" + values.getString(key));
                }
            }

            // Unknown keys are passed along here and then dropped by SigninUserUtil.update.
            mSigninUserUtil.update(hashMaps);
        }

    }

    @ReactMethod
    public void get(Promise promise) {
        Map<String, Object> hashMaps = mSigninUserUtil.get();
        Set<String> keys = hashMaps.keySet();

        WritableMap map = Arguments.createMap();
        for (String key : keys) {
            LogUtils.d(MODULE_NAME, "#get key=" + key + ", value=" + hashMaps.get(key));
            // SigninUserUtil.get stores this key as a Boolean and every other key as a String, so
            // each cast matches what was stored.
            if (key.equals("isOfficiallyVerified")) {
                map.putBoolean(key, (boolean) hashMaps.get(key));
            }
            else {
                map.putString(key, (String) hashMaps.get(key));
            }

        }
        // Always resolves and never rejects; the map is empty when the read failed or found no
        // row.
        promise.resolve(map);
    }

    @ReactMethod
    public void getOnlineId(Promise promise) {
        String onlineId = mSigninUserUtil.getOnlineId();

        // Resolves with null when no onlineId could be read.
        promise.resolve(onlineId);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
