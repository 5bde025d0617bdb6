/*
 * Lets JavaScript ask, through the LockScreen module, whether the device is secured with a PIN,
 * pattern or password, using KeyguardManager.isDeviceSecure.
 */
package com.draratro.sie.metropolis.lockScreen;

import android.app.KeyguardManager;
import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class LockScreen extends ReactContextBaseJavaModule {

  private static final String NAME = "LockScreen";

  public LockScreen(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void isLockScreenEnabled(Promise promise) {
    KeyguardManager keyGuardManager = (KeyguardManager) getReactApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
    try {
      // Resolves a Boolean. A RuntimeException, including one from a null keyguard service,
      // becomes a rejection with code fail.
      promise.resolve(keyGuardManager.isDeviceSecure());
    } catch (RuntimeException ex) {
      promise.reject("fail", ex);
    }
  }
}
