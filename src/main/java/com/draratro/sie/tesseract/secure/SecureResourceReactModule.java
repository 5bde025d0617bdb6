/*
 * Publishes SecureResource to JavaScript under the name SecureResource. Each call resolves with a
 * map keyed by the requested names and holding their decrypted values. The constructor initialises
 * the shared SecureResource, so the key token exists before any script call. The lifecycle
 * callbacks do nothing.
 */
package com.draratro.sie.tesseract.secure;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import java.security.GeneralSecurityException;

/**
 * React native javascript connector
 */
public class SecureResourceReactModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private final static String NAME = "SecureResource";

    public SecureResourceReactModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // The singleton outlives this module, so it is given the application context rather than
        // the React context.
        SecureResource.getInstance().init(reactContext.getApplicationContext());
    }

    @Override
    public String getName() {
        return NAME;
    }

    // LifecycleEventListener implements start
    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
    }
    // LifecycleEventListener implements end

    @ReactMethod
    public void get(String key, Promise promise) {
        try {
            WritableMap map = Arguments.createMap();
            // The result holds a single entry, for example {k: value}, or {k: null} when the
            // native library has nothing for k.
            map.putString(key, SecureResource.getInstance().get(key));
            promise.resolve(map);
        } catch (GeneralSecurityException e) {
            // Only GeneralSecurityException becomes a rejection, with code "fail"; other
            // exceptions are not caught here.
            promise.reject("fail", e);
        }
    }

    @ReactMethod
    public void getAll(ReadableArray keysArray, Promise promise) {
        try {
            // Resolves only when every key decrypts; one failure rejects the whole request.
            WritableMap map = SecureResource.getInstance().getAll(keysArray);
            promise.resolve(map);
        } catch (GeneralSecurityException e) {
            promise.reject("fail", e);
        }
    }

}
