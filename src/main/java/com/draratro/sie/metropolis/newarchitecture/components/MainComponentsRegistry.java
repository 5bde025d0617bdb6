/*
 * Bridges a Fabric ComponentFactory to native code. register builds an instance whose HybridData
 * ties it to a C++ peer made by initHybrid. DoNotStrip keeps these native-reached members.
 */
package com.draratro.sie.metropolis.newarchitecture.components;

import com.facebook.jni.annotations.DoNotStrip;

import com.facebook.jni.HybridData;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.soloader.SoLoader;

@DoNotStrip
public class MainComponentsRegistry {
  @DoNotStrip
  private final HybridData mHybridData;

  static {
    // Loading fabricjni here makes initHybrid resolvable before any instance is built.
    SoLoader.loadLibrary("fabricjni");
  }

  @DoNotStrip
  private native HybridData initHybrid(ComponentFactory componentsRegistry);

  @DoNotStrip
  private MainComponentsRegistry(ComponentFactory componentsRegistry) {
    mHybridData = initHybrid(componentsRegistry);
  }

  @DoNotStrip
  public static MainComponentsRegistry register(ComponentFactory componentsRegistry) {
    return new MainComponentsRegistry(componentsRegistry);
  }
}
