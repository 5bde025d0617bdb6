/*
 * Registers the Message native module and the ChatTextInputManager view manager with React Native;
 * each call creates fresh instances bound to the given context.
 */
package com.ralverio.message;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MessagePackage implements ReactPackage {

  @NonNull
  @Override
  public List<NativeModule> createNativeModules(
      @NonNull ReactApplicationContext reactContext) {

    // Arrays.asList gives a fixed-size list, so callers can't add modules to it.
    List<NativeModule> modules = Arrays.asList(new MessageModule(reactContext));

    return modules;
  }

  @NonNull
  @Override
  public List<ViewManager> createViewManagers(
      @NonNull ReactApplicationContext reactContext) {

    return Collections.singletonList(new ChatTextInputManager());
  }
}
