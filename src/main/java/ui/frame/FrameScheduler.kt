package ui.frame

import android.view.Choreographer

/**
 * Lets callers post frame callbacks through a driver rather than calling Choreographer directly.
 */
interface FrameScheduler {
  /**
   * Creates a driver for posting [Choreographer.FrameCallback]s.
   */
  fun createDriver(): FrameDriver

  /**
   * Posts and removes [Choreographer.FrameCallback]s.
   */
  interface FrameDriver {
    fun addCallback(callback: Choreographer.FrameCallback)

    fun removeCallback(callback: Choreographer.FrameCallback)
  }
}
