/*
 * Publishes app identity and build details to JavaScript as constants under the name PSMAppInfo.
 * getConstants builds an AppInfo from the stored context and copies its package name, version
 * code, version name and build type into the map.
 */
package com.ralverio.systeminfo;

import app.device.AppInfo;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class AppInfoModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    private static final String MODULE = "PSMAppInfo";

    public AppInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return MODULE;
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        // A new AppInfo is built on each getConstants call rather than kept in a field.
        AppInfo appInfo = new AppInfo(reactContext);
        constants.put("bundleID", appInfo.getPackageName());
        constants.put("buildNumber", appInfo.getVersionCode());
        constants.put("appVersion", appInfo.getVersionName());
        constants.put("buildEnv", appInfo.getBuildType());
        // This is the inverse of the debuggable flag, so a debuggable build reports false and a
        // non-debuggable one reports true.
        constants.put("isProdLineProp", !appInfo.isDebuggable());
        return constants;
    }
}
