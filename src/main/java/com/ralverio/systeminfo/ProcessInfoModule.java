/*
 * Holds one process-wide configuration string, which native code sets and reads through static
 * accessors. JavaScript receives it as the configExtra constant of PSMProcessInfo.
 */
package com.ralverio.systeminfo;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class ProcessInfoModule extends ReactContextBaseJavaModule {
    /**
     * Because this field is static, every module instance shares it. It stays null until
     * setConfigExtra is called.
     */
    private static String mConfigExtra = null;
    private final ReactApplicationContext reactContext;
    private static final String MODULE = "PSMProcessInfo";

    public ProcessInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    public static String getConfigExtra() {
        return mConfigExtra;
    }

    public static void setConfigExtra(String value) {
        mConfigExtra = value;
    }

    @Override
    public String getName() {
        return MODULE;
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        // The value is copied at the moment the constants map is built, so a later setConfigExtra
        // does not reach JavaScript through this map. A null value is passed through as null.
        constants.put("configExtra", mConfigExtra);
        return constants;
    }
}
