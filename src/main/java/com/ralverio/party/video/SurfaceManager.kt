/*
 * Registers the ShareScreenVideoView view with React Native. SurfaceManagerImpl builds each
 * RelativeLayout instance and is told when one is dropped or gets a screenDisplayMode.
 */
package com.ralverio.party.video

import com.facebook.react.uimanager.annotations.ReactProp
import android.widget.RelativeLayout
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

class SurfaceManager : SimpleViewManager<RelativeLayout>() {
  override fun getName(): String {
    return "ShareScreenVideoView"
  }

  public override fun createViewInstance(reactContext: ThemedReactContext): RelativeLayout {
    return SurfaceManagerImpl.createSurfaceView(reactContext)
  }

  override fun onDropViewInstance(view: RelativeLayout) {
    super.onDropViewInstance(view)
    // Lets SurfaceManagerImpl forget this wrapper's SurfaceView and holder once the base class has
    // done its cleanup.
    SurfaceManagerImpl.dropSurfaceView(view)
  }

  @ReactProp(name = "screenDisplayMode")
  fun setScreenDisplayMode(view: RelativeLayout, screenDisplayMode: String?) {
    // A removed prop (null) keeps the last mode.
    SurfaceManagerImpl.setScreenDisplayMode(view, screenDisplayMode ?: return)
  }
}
