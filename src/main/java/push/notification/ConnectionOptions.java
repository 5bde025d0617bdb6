package push.notification;

/**
 * A null server address or access token becomes an empty string. The proxy class, mode and timeout
 * are stored without checks.
 */
public class ConnectionOptions {

    private Class<? extends WebSocketProxy> proxyClass;
    private String serverAddress = "";
    private String accessToken = "";
    private ConnectionMode mode;
    private int timeout;

    public ConnectionOptions(Class<? extends WebSocketProxy> proxyClass,
                             String serverAddress,
                             String accessToken,
                             int timeout,
                             ConnectionMode mode) {
        this.proxyClass = proxyClass;
        if (serverAddress != null) {
            this.serverAddress = serverAddress;
        }
        if (accessToken != null) {
            this.accessToken = accessToken;
        }
        this.timeout = timeout;
        this.mode = mode;
    }

    String getServerAddress() {
        return serverAddress;
    }

    ConnectionMode getMode() {
        return mode;
    }

    String getAccessToken() {
        return accessToken;
    }

    int getTimeout() {
        return timeout;
    }

    Class<? extends WebSocketProxy> getProxyClass() {
        return proxyClass;
    }
}
