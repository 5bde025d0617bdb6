/*
 * Answers one promise-based query from JavaScript: whether the system bold-text setting is on. On
 * Android 12 (S) and newer it reads the secure setting "font_weight_adjustment"; on older releases
 * it always resolves false.
 */
package com.ralverio.systeminfo;

import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AccessibilityInfoModule extends ReactContextBaseJavaModule {

    public AccessibilityInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AccessibilityInfoModule";
    }

    @ReactMethod
    public void isBoldTextEnabled(Promise promise) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The default of 0 makes a missing setting read as "not bold" instead of throwing.
                int fontWeightAdjustment = Settings.Secure.getInt(
                    getReactApplicationContext().getContentResolver(),
                    "font_weight_adjustment",
                    0
                );
                // Any positive adjustment counts as enabled. For example, 300 resolves true, while
                // 0 or a negative value resolves false.
                promise.resolve(fontWeightAdjustment > 0);
            } else {
                promise.resolve(false);
            }
        } catch (Exception e) {
            // Any exception from the settings read rejects with code "ERROR", so the JavaScript
            // promise still settles.
            promise.reject("ERROR", "Failed to get bold text setting", e);
        }
    }
}
