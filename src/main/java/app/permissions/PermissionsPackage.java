/*
 * Registers the RNPermissions native module with React Native. The module-info provider describes
 * one module named RNPermissions: it has constants, is not created eagerly, and is neither a C++
 * nor a Turbo module. getModule builds an RNPermissionsModule when that name is requested.
 */
package app.permissions;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.zoontek.rnpermissions.RNPermissionsModule;

import java.util.HashMap;
import java.util.Map;

/**
 * 权限管理模块。
 */
public class PermissionsPackage extends BaseReactPackage {

  private static Map<String, ReactModuleInfo> createModuleInfos() {
    Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
    moduleInfos.put(
      "RNPermissions",
      new ReactModuleInfo(
        "RNPermissions",
        "RNPermissions",
        false, // canOverrideExistingModule
        false, // needsEagerInit
        true, // hasConstants
        false, // isCxxModule
        false // isTurboModule
      )
    );
    return moduleInfos;
  }

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    // Any other name yields null, so this package supplies only the one module.
    if (name.equals("RNPermissions")) {
      return new RNPermissionsModule(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    // Each query of the provider builds a fresh map.
    return () -> createModuleInfos();
  }
}
