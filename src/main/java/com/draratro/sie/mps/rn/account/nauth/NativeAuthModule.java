package com.draratro.sie.mps.rn.account.nauth;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Exposed to JS as "NativeAuth".
 */
public class NativeAuthModule extends ReactContextBaseJavaModule {

  private static final String NAME = "NativeAuth";

  public NativeAuthModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Gets sign-in result from native module.
   * @param timeoutMillis Max wait milliseconds before getting result from sign-in task.
   * @param promise A one-off return value.
   */
  @ReactMethod
  public void getSignInResultNative(final int timeoutMillis, final Promise promise) {
    // deliverResult can block for up to timeoutMillis while holding the manager's lock. It
    // therefore runs on a new thread, one per call, instead of the bridge thread.
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        SignInManager.getInstance().deliverResult(timeoutMillis, promise);
      }
    };
    new Thread(runnable).start();
  }
}
