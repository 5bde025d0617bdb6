package image.request

import android.view.View

/**
 * A [RequestListener] that is bound to a [View].
 */
interface ViewTarget<out T : View> : RequestListener {
  /**
   * Nullable, so callers must handle a target whose view is absent.
   */
  val view: T?
}
