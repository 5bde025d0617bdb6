/*
 * Describes a bitmap cache keyed by frame number, with separate calls to store ordinary and
 * preserved frames, to look up exact, scaled or fallback frames, and to clear everything.
 */
package image.frames

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference

interface FrameCache {
  fun hasFrame(frameNumber: Int): Boolean

  fun getScaledFrame(
      frameNumber: Int,
      width: Int,
      height: Int,
  ): CloseableReference<Bitmap>?

  fun putFrame(
      frameNumber: Int,
      bitmapReference: CloseableReference<Bitmap>,
      frameType: Int,
  )

  fun clear()

  fun putPreservedFrame(
      frameNumber: Int,
      bitmapReference: CloseableReference<Bitmap>,
      frameType: Int,
  )

  /**
   * The nullable return lets the cache report that it has no frame to give.
   */
  fun getFrame(frameNumber: Int): CloseableReference<Bitmap>?

  fun getFallbackFrame(frameNumber: Int): CloseableReference<Bitmap>?
}
