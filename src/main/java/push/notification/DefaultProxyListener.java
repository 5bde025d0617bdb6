/*
 * Supplies a default shouldRetry for ProxyListener implementations and leaves every other event
 * method to subclasses.
 */
package push.notification;

public abstract class DefaultProxyListener implements ProxyListener {

    @Override
    public boolean shouldRetry(PushNotificationSocket socket, int closeCode, Throwable exception) {

        // Retry is refused only for these four close codes. Any other code, such as 1000, returns
        // true, and the exception argument is not consulted.
        int[] codes = new int[] { // define which close codes not to retry
                1001,
                1002,
                4002,
                4003,
        };

        for (int code : codes) {
            if (closeCode == code) {
                return false;
            }
        }

        return true;
    }
}
