/*
 * Hands the surface of an attached SurfaceHolder to SurfaceManagerImpl, keyed by the current
 * display mode string. Call setSurfaceHolder first: it registers this object as the holder's
 * callback. After that, surface changes publish the surface, destruction publishes null, and a
 * mode switch moves a valid surface from the old mode key to the new one.
 */
package com.ralverio.party.video

import android.view.SurfaceHolder
import com.ralverio.party.LogUtil

class ShareScreenSurfaceHolder : SurfaceHolder.Callback {

    fun setSurfaceHolder(surfaceHolder: SurfaceHolder?) {
        // Detaches from the previous holder so its callbacks stop arriving here; passing null only
        // detaches.
        this.surfaceHolder?.removeCallback(this)
        surfaceHolder?.addCallback(this)
        this.surfaceHolder = surfaceHolder
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        LogUtil.d("called.")
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        LogUtil.d("called.")
        // Only surfaceChanged publishes the surface. Android calls it at least once after
        // surfaceCreated.
        SurfaceManagerImpl.setSurfaceForMode(screenDisplayMode, holder.surface)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        LogUtil.d("called.")
        SurfaceManagerImpl.setSurfaceForMode(screenDisplayMode, null)
    }

    fun setScreenDisplayMode(screenDisplayMode: String) {
        val surface = surfaceHolder?.surface
        // Skipped when the mode is unchanged, no holder is set or the surface is invalid. The mode
        // is still recorded below, so a later surfaceChanged publishes under it.
        if (screenDisplayMode != this.screenDisplayMode && surface != null && surface.isValid) {
            // Published under the new mode first, so the listener gets the surface, never a null.
            SurfaceManagerImpl.setSurfaceForMode(screenDisplayMode, surface)
            SurfaceManagerImpl.setSurfaceForMode(this.screenDisplayMode, null)
        }
        this.screenDisplayMode = screenDisplayMode
    }

    private var surfaceHolder: SurfaceHolder? = null
    private var screenDisplayMode = ""
}
