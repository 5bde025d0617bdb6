package com.draratro.sie.metropolis.newarchitecture.components;

import annotations.KeepNative;

import com.facebook.jni.HybridData;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.soloader.SoLoader;

@KeepNative
public class MainComponentsRegistry {
  @KeepNative
  private final HybridData mHybridData;

  static {
    // fabricjni has to be loaded before initHybrid can run.
    SoLoader.loadLibrary("fabricjni");
  }

  @KeepNative
  private native HybridData initHybrid(ComponentFactory componentsRegistry);

  @KeepNative
  private MainComponentsRegistry(ComponentFactory componentsRegistry) {
    mHybridData = initHybrid(componentsRegistry);
  }

  @KeepNative
  public static MainComponentsRegistry register(ComponentFactory componentsRegistry) {
    return new MainComponentsRegistry(componentsRegistry);
  }
}
