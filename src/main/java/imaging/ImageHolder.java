/*
 * Wraps an android.media.Image so callers can read the whole image or reach its planes directly.
 */
package imaging;

import android.media.Image;

final class ImageHolder {

    private final Image image;

    ImageHolder(Image image) {
        this.image = image;
    }

    final Image getImage() {
        return image;
    }

    final Image.Plane[] getPlanes() {
        return image.getPlanes();
    }
}
