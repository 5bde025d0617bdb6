/*
 * Interface of the connect service. Screens register a ConnectListener, send a ServiceAction with
 * a parameter and get a string array back, and can read the current connect mode and app state.
 */
package com.ralverio.companionutil;

/** ConnectService's calls: listeners in and out, an action with its answer, and its states. */
public interface ConnectionService {
    enum ServiceAction {
        STARTUP_CONNECT, RESUME, PAUSE, DISCOVERY, CONNECT, START_GAME, GET_ORBIS_INFO, DISCONNECT, DISCONNECT_AUTO,
        POWER_OFF, PIN_PASS_RESULT, LOGOUT, SIGNOUT, SIGNOUT_FOR_ACCOUNT_UPDATED
    }

    void registerCallback(ConnectListener listener);

    void unregisterCallback(ConnectListener listener);

    String[] serviceCommand(ServiceAction action, Object param);

    ConnectState.ConnectMode getConnectState();

    ConnectState.AppState getAppState();
}
