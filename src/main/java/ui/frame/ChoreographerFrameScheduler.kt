/*
 * Singleton FrameScheduler whose drivers post frame callbacks to the Choreographer of the thread
 * that created them. createDriver asserts the UI thread, so each driver is bound to the main
 * thread's Choreographer.
 */
package ui.frame

import android.view.Choreographer
import com.facebook.react.bridge.UiThreadUtil

object ChoreographerFrameScheduler : FrameScheduler {
  /**
   * Creates a new ChoreographerDriver instance; must be called on the UI thread.
   */
  override fun createDriver(): FrameScheduler.FrameDriver {
    UiThreadUtil.assertOnUiThread()
    return ChoreographerFrameScheduler.ChoreographerDriver()
  }

  /**
   * Exposes the object to Java as a static getter that returns the object itself.
   */
  @JvmStatic
  val instance: ChoreographerFrameScheduler
    get() = ChoreographerFrameScheduler

  private class ChoreographerDriver : FrameScheduler.FrameDriver {
    private val choreographer: Choreographer = Choreographer.getInstance()

    /**
     * postFrameCallback fires a callback once per post, so a callback must be added again to run
     * on later frames.
     */
    override fun addCallback(callback: Choreographer.FrameCallback) {
      choreographer.postFrameCallback(callback)
    }

    override fun removeCallback(callback: Choreographer.FrameCallback) {
      choreographer.removeFrameCallback(callback)
    }
  }
}
