/*
 * Describes a renderer that exposes frame and loop counts, accepts bounds, and draws one numbered
 * frame into a supplied bitmap, returning a Boolean.
 */
package image.frames

import android.graphics.Bitmap
import android.graphics.Rect

interface BitmapFrameRenderer {
  val frameCount: Int

  val loopCount: Int

  fun setBounds(bounds: Rect)

  fun renderFrame(
      frameNumber: Int,
      targetBitmap: Bitmap,
  ): Boolean
}
