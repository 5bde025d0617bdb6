package image.request

import image.ImageResult

/**
 * Callback for raw *Request* status.
 */
interface RequestListener {
  /**
   * Every callback defaults to a no-op, so implementers override only the events they need.
   */
  fun onPlaceholderSet(placeholder: ImageResult) = Unit
  fun onResourceReady(result: ImageResult) = Unit
  fun onLoadFailed(error: ImageResult) = Unit
}
