/*
 * Holds the settings that SocketManager.initialize hands to the PushNotificationSocket
 * constructor: the WebSocketProxy subclass to use, the app and OS version strings, a timeout and a
 * ConnectionMode. The getters are package-private, so code outside the package can build options
 * but cannot read them back.
 */
package push.notification;

/**
 * A null app version or OS version becomes an empty string. The proxy class, mode and timeout
 * are stored without checks.
 */
public class ConnectionOptions {

    private Class<? extends WebSocketProxy> proxyClass;
    private String appVersion = "";
    private String osVersion = "";
    private ConnectionMode mode;
    private int timeout;

    public ConnectionOptions(Class<? extends WebSocketProxy> proxyClass,
                             String appVersion,
                             String osVersion,
                             int timeout,
                             ConnectionMode mode) {
        this.proxyClass = proxyClass;
        if (appVersion != null) {
            this.appVersion = appVersion;
        }
        if (osVersion != null) {
            this.osVersion = osVersion;
        }
        this.timeout = timeout;
        this.mode = mode;
    }

    String getAppVersion() {
        return appVersion;
    }

    ConnectionMode getMode() {
        return mode;
    }

    String getOsVersion() {
        return osVersion;
    }

    int getTimeout() {
        return timeout;
    }

    Class<? extends WebSocketProxy> getProxyClass() {
        return proxyClass;
    }
}
