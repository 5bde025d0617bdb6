/*
 * Stand-in for androidx.webkit's WebViewFeature (androidx.webkit:webkit is not served by the registry here).
 * The features this stand-in's WebViewCompat provides on the platform WebView are the supported ones.
 */
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        // Other features read as unsupported, whatever the WebView offers.
        return WEB_MESSAGE_LISTENER.equals(feature);
    }
}
