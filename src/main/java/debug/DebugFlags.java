/*
 * Two static volatile booleans, both false until set. isDeviceSupported returns the value given to
 * setDebugBuild, and isFeatureAvailable returns the value given to setSdkDebugBuild.
 */
package debug;

/**
 * The two feature flags the account modules set through Authenticator.setFeatureFlags (passkey,
 * DARS), read by the delegates when they start the SSO service ("FeF", "DaR").
 */
public final class DebugFlags {
    private static volatile boolean debugBuild;
    private static volatile boolean sdkDebugBuild;

    public static void setDebugBuild(boolean value) {
        debugBuild = value;
    }

    public static void setSdkDebugBuild(boolean value) {
        sdkDebugBuild = value;
    }

    public static boolean isDeviceSupported() {
        return debugBuild;
    }

    public static boolean isFeatureAvailable() {
        return sdkDebugBuild;
    }
}
