package app.webview.links;

import android.net.Uri;

/**
 * Matches against urls.
 *
 */
interface UrlMatcher {

    /**
     * Implementations in this package return false for a null url.
     */
    boolean matches(Uri url);

}
