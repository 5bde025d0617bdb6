/*
 * Registers the ClientInfo native module with React Native. createNativeModules gives the bridge
 * one ClientInfoReactModule built on the given context, and no view managers are supplied.
 */
package com.draratro.sie.metropolis.credential;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ClientInfoPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.asList(new NativeModule[]{new ClientInfoReactModule(reactContext)});
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // No UI components are exported, so the list of view managers is empty.
    return Collections.emptyList();
  }
}
