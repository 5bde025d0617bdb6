package image

/**
 * What an image request hands its [image.request.RequestListener]: the placeholder, the loaded
 * resource or the error.
 */
class ImageResult
