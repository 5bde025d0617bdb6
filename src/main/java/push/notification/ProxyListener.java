/*
 * Events reported for a PushNotificationSocket, with each call receiving that socket.
 * SocketManager registers one DefaultProxyListener subclass that passes lifecycle events to its
 * ConnectionCallback, dropping them when none is set, and routes message and data events to
 * subscribers.
 */
package push.notification;

public interface ProxyListener {
    void onMessageReceived(PushNotificationSocket proxy, String msg);
    void onDataReceived(PushNotificationSocket proxy, byte[] data);
    void onReconnecting(PushNotificationSocket proxy, int closeBy, String description, int closeCode);
    void onConnectionFailed(PushNotificationSocket proxy, Throwable exception);
    void onDisconnected(PushNotificationSocket proxy, int closeBy, String description, int closeCode);
    boolean shouldRetry(PushNotificationSocket proxy, int closeCode, Throwable exception);
    void onConnected(PushNotificationSocket proxy);
    void onError(PushNotificationSocket proxy, Throwable error);
}
