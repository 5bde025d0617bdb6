/*
 * Session state for SocketManager.setSession, which rejects null and INVALID with BAD_REQUEST.
 */
package push.notification;

public enum ProxyState {
    INVALID,
    ACTIVE
}
