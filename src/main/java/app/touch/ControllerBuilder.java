/*
 * Builder contract for chaining a TouchController listener and a Uri.
 */
package app.touch;

import android.net.Uri;

public interface ControllerBuilder {
    ControllerBuilder withListener(TouchController listener);

    TouchController getListener();

    ControllerBuilder withUri(Uri uri);
}
