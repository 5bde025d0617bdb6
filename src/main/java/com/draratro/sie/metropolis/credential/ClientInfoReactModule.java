/*
 * Exposes getClientInfo to JavaScript as the ClientInfo module. The lookup runs on a background
 * executor and settles the promise from that thread. The value comes from ClientInfoStore for the
 * given key, and any exception is reported as a major application error through the telemetry
 * emitter before the promise is rejected.
 */
package com.draratro.sie.metropolis.credential;

import app.util.AppExecutors;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.ralverio.telemetry.NativeTelemetryEventEmitter;

import java.util.HashMap;
import java.util.Map;

public class ClientInfoReactModule extends ReactContextBaseJavaModule {

  private static final String NAME = "ClientInfo";

  public ClientInfoReactModule(ReactApplicationContext context) {
    super(context);
  }

  @ReactMethod
  public void getClientInfo(final String key, String encryptedString, Promise promise) {
    // The store call reaches secure storage and decryption, so it runs off the calling thread and
    // the method returns at once.
    AppExecutors.getInstance().background().execute(new Runnable() {
      @Override
      public void run() {
        try {
          final String clientInfo = ClientInfoStore.getInstance().getEncryptedClientInfo(getReactApplicationContext(), key);
          // A null from the store resolves the promise with null; only thrown exceptions reject
          // it.
          promise.resolve(clientInfo);
        } catch (Exception ex) {
          Map<String, Object> errorData = new HashMap<>();
          // Telemetry receives only a severity field, while the exception itself goes with the
          // rejection below.
          errorData.put("severity", "major");
          new NativeTelemetryEventEmitter(getReactApplicationContext()).sendApplicationError(errorData);
          promise.reject("fail to get clientId and clientSecret", ex);
        }
      }
    });
  }

  @Override
  public String getName() {
    return NAME;
  }
}
