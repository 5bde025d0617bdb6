/*
 * Keeps shared state for the share-screen views in one singleton. createSurfaceView wraps a
 * SurfaceView in a RelativeLayout, routes its holder callbacks to a ShareScreenSurfaceHolder and
 * records both under the wrapper. The screenDisplayMode prop then ties that holder to a mode.
 * setSurfaceForMode stores one Surface per mode and pushes the preferred one to the single
 * registered listener, which VideoSource sets.
 */
package com.ralverio.party.video

import com.facebook.react.uimanager.annotations.ReactProp
import android.view.Surface
import android.view.SurfaceView
import android.widget.RelativeLayout
import com.facebook.react.uimanager.ThemedReactContext
import resources.Logger

object SurfaceManagerImpl {
  private var reactContext: ThemedReactContext? = null
  private var displayMode: String? = null
  /**
   * A mode with no surface maps to null, so the fallback chain in setSurfaceForMode skips it.
   */
  private val surfacesByMode: MutableMap<String, Surface?> =
      mutableMapOf("Other" to null, "Room" to null, "Full" to null)
  private val holdersByMode: MutableMap<String, ShareScreenSurfaceHolder?> =
      mutableMapOf("Other" to null, "Room" to null, "Full" to null)
  /**
   * Keyed by the wrapper handed to React, so later prop and drop calls for that wrapper find its
   * SurfaceView and holder.
   */
  private val surfaceViews: MutableMap<RelativeLayout, SurfaceView> = mutableMapOf()
  private val surfaceHolders: MutableMap<RelativeLayout, ShareScreenSurfaceHolder> = mutableMapOf()
  private fun bindHolder(
      shareScreenSurfaceHolder: ShareScreenSurfaceHolder,
      surfaceView: SurfaceView?
  ) {
    shareScreenSurfaceHolder.setSurfaceHolder(surfaceView?.holder)
  }

  fun createSurfaceView(reactContext: ThemedReactContext): RelativeLayout {
    onStartCreateViewInstance()
    val surfaceView = SurfaceView(reactContext)
    val shareScreenSurfaceHolder = ShareScreenSurfaceHolder()
    surfaceView.holder.addCallback(shareScreenSurfaceHolder)
    bindHolder(shareScreenSurfaceHolder, surfaceView)
    val surfaceWrapper = RelativeLayout(reactContext)
    surfaceWrapper.run {
      surfaceHolders[this] = shareScreenSurfaceHolder
      surfaceViews[this] = surfaceView
      addView(surfaceView)
    }
    this.reactContext = reactContext
    onEndCreateViewInstance()
    return surfaceWrapper
  }

  /** Forgets a dropped wrapper view, its surface view and its holder. */
  fun dropSurfaceView(view: RelativeLayout) {
    surfaceViews.remove(view)
    val holder = surfaceHolders.remove(view)
    // Clears any mode slot still pointing at the dropped holder.
    holdersByMode.entries.forEach { if (it.value == holder) it.setValue(null) }
  }

  private external fun onStartCreateViewInstance()

  private external fun onEndCreateViewInstance()

  fun getSurface(): Surface? {
    // Null until some mode is set; after that it follows the last mode set on any view.
    return displayMode?.let { surfacesByMode[it] }
  }

  private var surfaceListener: ((Surface?) -> Unit)? = null

  fun setSurfaceListener(listener: ((Surface?) -> Unit)?) {
    surfaceListener = listener
  }

  fun setSurfaceForMode(screenDisplayMode: String, s: Surface?) {
    Logger.info("setSurface: $screenDisplayMode $s")
    surfacesByMode[screenDisplayMode] = s
    // Prefer the Full surface, then Room, then Other
    val surface =
        surfacesByMode["Full"]
            ?: surfacesByMode["Room"] ?: surfacesByMode["Other"]
    // For example, with Room and Other set, clearing Room passes on Other. Null is passed only
    // when all three slots are empty.
    surfaceListener?.invoke(surface)
  }

  @ReactProp(name = "screenDisplayMode")
  fun setScreenDisplayMode(view: RelativeLayout, screenDisplayMode: String) {
    displayMode = screenDisplayMode
    if (surfaceHolders.containsKey(view)) {
      val holder = surfaceHolders[view]
      holder?.setScreenDisplayMode(screenDisplayMode)
      holdersByMode[screenDisplayMode] = surfaceHolders[view]
      // Only Other clips its SurfaceView to the ClipOutlineProvider outline.
      if (screenDisplayMode == "Other") {
        surfaceViews[view]?.clipToOutline = true
        surfaceViews[view]?.outlineProvider =
            ClipOutlineProvider()
      }
    }
  }
}
