/*
 * Subscriber hooks that SocketManager calls; each does nothing unless overridden.
 */
package push.notification;

public class ConnectionListener {

    public void onReceiveData(byte[] data) {}
    public void onReceiveMessage(String message) {}
    public void onConnectionStatusChanged(int status) {}
}
