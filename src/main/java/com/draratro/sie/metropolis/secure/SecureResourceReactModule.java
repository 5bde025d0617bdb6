/*
 * Exposes SecureResourceManager decryption to JavaScript as the SecureResource module. The
 * constructor initialises the shared manager with the application context. After that, get returns
 * a map holding one decrypted value under its key, and getAll hands a key array to decryptAll.
 * Security failures reject the promise with code fail.
 */
package com.draratro.sie.metropolis.secure;

import app.secure.SecureResourceManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

public class SecureResourceReactModule extends ReactContextBaseJavaModule {
  private static final String NAME = "SecureResource";

  public SecureResourceReactModule(ReactApplicationContext context) {
    super(context);
    // Initialising here lets get and getAll decrypt without a per-call context.
    SecureResourceManager.getInstance().init(context.getApplicationContext());
  }

  @ReactMethod
  public void get(String key, Promise promise) {
    try {
      WritableMap ret = Arguments.createMap();
      // For example, get with key a resolves a map of a to its decrypted value, so JavaScript
      // reads the result by the key it passed.
      ret.putString(key, SecureResourceManager.getInstance().decryptResource(key));

      promise.resolve(ret);
    } catch (GeneralSecurityException ex) {
      promise.reject("fail", ex);
    }
  }

  @ReactMethod
  public void getAll(ReadableArray keyArray, Promise promise) {
    try {
      // Only GeneralSecurityException is caught here; other exceptions are not turned into
      // rejections.
      promise.resolve(SecureResourceManager.getInstance().decryptAll(keyArray));
    } catch (GeneralSecurityException ex) {
      promise.reject("fail", ex);
    }
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    // Gives JavaScript the same client_info name that ClientInfoStore uses as its default prefix.
    constants.put("CLIENT_INFO_KEY", "client_info");
    return constants;
  }
}
