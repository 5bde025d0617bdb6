/*
 * Publishes the app start time tracked by AppStartTracker to JavaScript, both as a constant read
 * when the module loads and as an onAppStartTimeChange event whenever the tracker reports a
 * change. It also returns collected performance logs from one of two watchers. The module
 * registers itself as the tracker singleton's listener in its constructor, which is what connects
 * tracker changes to the emitted events.
 */
package com.ralverio.nativeperformance;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

import app.perf.AppStartTracker;
import app.perf.AppStartListener;
import app.perf.ReactMarkerPerfWatcher;
import app.perf.ReactFabricPerfWatcher;

public class NativePerformanceModule extends ReactContextBaseJavaModule
    implements AppStartListener  {
  private final ReactApplicationContext reactContext;

  public NativePerformanceModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // Registering here means change events can flow as soon as the module is constructed.
    final AppStartTracker instance = AppStartTracker.getInstance();
    instance.setListener(this);
  }

  @Override
  @NonNull
  public String getName() {
    return "PSMNativePerformance";
  }

  @Override
  @Nullable
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();

    // Constants are computed once when JS loads the module; later changes arrive only through the
    // event.
    constants.put("appStartTime", AppStartTracker.getInstance().getAppStartTime());

    return constants;
  }

  @Override
  public void onAppStartTimeChange() {
    WritableMap params = Arguments.createMap();
    params.putDouble("appStartTime", AppStartTracker.getInstance().getAppStartTime());

    // Emitting is skipped when no React instance is active, so a change reported then reaches JS
    // only through a later getConstants read.
    if (reactContext.hasActiveReactInstance()) {
      reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("onAppStartTimeChange", params);
    }
  }

  /**
   * Empty methods that a JS NativeEventEmitter calls; events are emitted regardless of how many
   * listeners exist.
   */
  @ReactMethod
  public void addListener(String eventName) {
  }

  @ReactMethod
  public void removeListeners(Integer count) {
  }

  @ReactMethod
  public void collectNativePerformanceLogs(Promise promise) {
    // The Fabric watcher's data is returned when Fabric is enabled, the bridge watcher's otherwise.
    if (DefaultNewArchitectureEntryPoint.getFabricEnabled()) {
      // Arguments.fromArray converts the watcher's array into a bridge array that the promise can
      // carry.
      promise.resolve(Arguments.fromArray(
        ReactFabricPerfWatcher.INSTANCE.getPerfData()
      ));
    } else {
      promise.resolve(Arguments.fromArray(
        ReactMarkerPerfWatcher.INSTANCE.getPerfData()
      ));
    }
  }
}
