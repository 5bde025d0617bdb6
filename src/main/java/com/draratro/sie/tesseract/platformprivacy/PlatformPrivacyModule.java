/*
 * Publishes, as constants of the native module "PlatformPrivacy", the storage key
 * "PlatformPrivacyInfo" and the three status strings, each mapped to itself so JavaScript uses the
 * same literals that are stored. PlatformPrivacyUtil reads that key from the default preferences
 * as JSON and takes its "status" field.
 */
package com.draratro.sie.tesseract.platformprivacy;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class PlatformPrivacyModule extends ReactContextBaseJavaModule {

    private static final String RN_MODULE_NAME = "PlatformPrivacy";

    public PlatformPrivacyModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> map = new HashMap<>();
        map.put("PERSIST_KEY", "PlatformPrivacyInfo");

        map.put("NOT_CONFIRMED","NOT_CONFIRMED");
        map.put("SERVICE_DATA_AND_ADDITIONAL_DATA", "SERVICE_DATA_AND_ADDITIONAL_DATA");
        map.put("SERVICE_DATA_ONLY", "SERVICE_DATA_ONLY");

        return map;
    }

    @Override
    public String getName() {
        return RN_MODULE_NAME;
    }
}
