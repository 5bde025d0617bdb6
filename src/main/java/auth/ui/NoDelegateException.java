package auth.ui;

/**
 * None of the app's sign-in services (AuthConfig.getServices) can be used on this device.
 */
public class NoDelegateException extends Exception {
    public NoDelegateException() {
    }
}
