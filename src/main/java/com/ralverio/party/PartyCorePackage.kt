/*
 * Registers native pieces with React Native. Three native modules are built fresh for each
 * ReactApplicationContext, along with two view managers. The loadsNativeLibrary flag, true by
 * default, is passed on only to NotificationModule.
 */
package com.ralverio.party

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.ralverio.party.video.StatusBarManager
import com.ralverio.party.video.SurfaceManager

class PartyCorePackage(private val loadsNativeLibrary: Boolean = true) : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    val modules = ArrayList<NativeModule>()
    modules.add(PartyCoreModule(reactContext))
    // This is the only module that receives loadsNativeLibrary.
    modules.add(NotificationModule(reactContext, loadsNativeLibrary))
    modules.add(NavigationModule(reactContext))
    return modules
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    // StatusBarManager is an object, so every call returns the same shared instance.
    return listOf(SurfaceManager(), StatusBarManager)
  }
}
