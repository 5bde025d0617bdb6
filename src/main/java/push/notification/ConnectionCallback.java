/*
 * Receives connection lifecycle events that SocketManager forwards from its socket; when a
 * callback is set, its shouldRetry answer replaces DefaultProxyListener's close-code check.
 */
package push.notification;

public interface ConnectionCallback {
    void onError(Throwable error);

    void onConnected();

    void onConnectionFailed(Throwable error);

    default void onReconnecting(int closeBy, String description, int closeCode){}
    default void onDisconnected(int closeBy, String description, int closeCode){}

    boolean shouldRetry(int serverCloseCode, Throwable connectionException);
}
