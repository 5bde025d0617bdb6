/*
 * Exposes analytics calls to JavaScript as the React Native module AdobeMobileAnalytics and
 * forwards each bridged call to the shared AnalyticsEventTracker singleton. Context-data maps
 * arrive as ReadableMap and are converted to a HashMap first. AnalyticsEventTracker.initialize
 * must already have run, because every method here calls a method directly on getInstance().
 */
package com.draratro.sie.tesseract.adobemobile;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.HashMap;
import java.util.Map;

public class AdobeMobileAnalyticsModule extends ReactContextBaseJavaModule {

    public AdobeMobileAnalyticsModule(final ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void trackState(final String state, final ReadableMap contextData) {
        // Stays null when JavaScript passes no context data, so the tracker receives null rather
        // than an empty map.
        HashMap<String, Object> contextDataHashMap = null;
        if (null != contextData) {
            // The downcast relies on the bridge delivering a ReadableNativeMap implementation of
            // ReadableMap.
            contextDataHashMap = (HashMap<String, Object>)((ReadableNativeMap)contextData).toHashMap();
        }
        AnalyticsEventTracker.getInstance().trackState(state, contextDataHashMap);
    }

    @ReactMethod
    public void trackAction(final String action, final ReadableMap contextData) {
        HashMap<String, Object> contextDataHashMap = null;
        if (null != contextData) {
            contextDataHashMap = (HashMap<String, Object>)((ReadableNativeMap)contextData).toHashMap();
        }
        AnalyticsEventTracker.getInstance().trackAction(action, contextDataHashMap);
    }

    @ReactMethod
    public void setUserIdentifier(final String userIdentifier) {
        AnalyticsEventTracker.getInstance().setUserIdentifier(userIdentifier);
    }

    @ReactMethod
    public void getUserIdentifier(final Callback callback) {
        // The callback uses the (error, result) convention. The error is always null here, and the
        // result is either a map holding userIdentifier or null when the SDK has no identifier
        // set.
        final String result = AnalyticsEventTracker.getInstance().getUserIdentifier();
        if (result != null) {
            WritableMap map = new WritableNativeMap();
            map.putString("userIdentifier", result);
            callback.invoke(null, map); // first arg for err
        } else {
            callback.invoke(null, null); // first arg for err
        }
    }

    @javax.annotation.Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // These numbers match the switch in AnalyticsEventTracker.syncUserIdentifier, where 1 maps
        // to authenticated and 2 to logged out. Any other number, for example 0, becomes the
        // unknown state there.
        constants.put("AUTHENTICATED", 1);
        constants.put("LOGGED_OUT", 2);

        return constants;
    }

    @ReactMethod
    public void syncUserIdentifier(final String userIdentifierName, final String userIdentifierValue, final int authenticationState) {
        // authenticationState is expected to be one of the AUTHENTICATED or LOGGED_OUT constants
        // exported above.
        AnalyticsEventTracker.getInstance().syncUserIdentifier(userIdentifierName, userIdentifierValue, authenticationState);
    }

    @ReactMethod
    public void enable(boolean enable) {
        // true sets the opt-in privacy status and false sets opt-out. No call from here sets any
        // other status.
        AnalyticsEventTracker.getInstance().enable(enable);
    }

    /**
     * JavaScript looks the module up under this name.
     */
    @Override public String getName() { return "AdobeMobileAnalytics"; }
}
