/*
 * Callback interface with two channels: onResult carries a step of the connect flow with its
 * result object, and onEvent carries a kind of sign-out with its parameter.
 */
package com.ralverio.companionutil;

/** Told by ConnectService of the connect flow's results and of sign-outs. */
public interface ConnectListener {
    enum CallbackEvent {
        NO_WIFI, SEARCHING, NO_ORBIS, ORBIS_FOUND, NOT_FOUND, AUTO_CONNECT, CONNECTING, CONNECTED, START_GAME,
        CONNECT_FAILED, EXECUTING_POWER_OFF, POWER_OFF_FAILED, SOCKET_CLOSE, DISPLAY_PIN, DISPLAY_PASSCODE,
        EXECUTING_LOGOUT, LOGOUT_FINISHED
    }

    enum EventType {
        SIGNOUT, SIGNOUT_FOR_ACCOUNT_UPDATED
    }

    void onResult(CallbackEvent event, Object result);

    void onEvent(EventType event, Object param);
}
