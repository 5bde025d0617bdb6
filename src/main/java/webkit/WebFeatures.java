/*
 * Asks androidx.webkit whether the installed WebView supports a named feature.
 */
package webkit;

import androidx.webkit.WebViewFeature;

/** Whether this device's WebView offers a feature (androidx.webkit's names). */
public final class WebFeatures {
    private WebFeatures() {
    }

    public static boolean isSupported(String feature) {
        return WebViewFeature.isFeatureSupported(feature);
    }
}
