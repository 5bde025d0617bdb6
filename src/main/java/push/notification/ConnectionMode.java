/*
 * Mode for SocketManager.setChannel, which rejects null and INVALID with BAD_REQUEST.
 */
package push.notification;

public enum ConnectionMode {
    INVALID,
    VOICE_CHAT,
    IDLE
}
