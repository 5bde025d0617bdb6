/*
 * Connection states; StateMachine permits only its registered transitions among them, and
 * SocketManager reports them as ints.
 */
package push.notification;

public enum ConnectionState {
    DISCONNECT, CONNECT, DISCONNECTING, CONNECTING
}
