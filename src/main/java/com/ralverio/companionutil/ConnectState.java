/*
 * Keeps the connect flow's mode and chooses the next one for each event. handleEvent is the only
 * way the mode changes, and it runs under the object's lock. The orbis list maps each console id
 * to its latest record; ADD_SERVER and CHANGE_SERVER fill it, and it is emptied whenever a search
 * starts or Wi-Fi goes off. serverData is the target: setConnectTarget names it, and CONNECT,
 * EXIST_CONFIRM_TIMEOUT and server events for its id replace it with the record found.
 */
package com.ralverio.companionutil;

import android.content.Context;

import com.alvilia.psxandroid.util.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The web pages' connect state machine: which consoles discovery found (the orbis list), the
 * console to connect to, and the mode each event leads to. ConnectService acts on the mode it
 * returns (timeouts, discovery, wake-up, login). Without Wi-Fi every search ends in IDLE, which
 * reports NO_WIFI.
 */
public class ConnectState {
    private static final String TAG = ConnectState.class.getSimpleName();

    public enum ConnectMode {
        OFF, IDLE, DISCOVERY_NORMAL, DISCOVERY_AUTO, WAKEUP, LOGIN, EXIST_CONFIRM, PIN_PASSCODE, CONNECTED, POWER_OFF, LOGOUT
    }

    public enum AppState {
        FOREGROUND, BACKGROUND
    }

    public enum WifiState {
        WIFI, NO_WIFI
    }

    public enum Event {
        APP_START, RESUME, PAUSE, DISCOVERY, CONNECT, GET_ORBIS_INFO, DISCONNECT, POWER_OFF, POWER_OFF_SUCCESS,
        POWER_OFF_FAILED, LOGOUT, LOGOUT_FINISHED, LOGIN_SUCCESS, LOGIN_FAILED, LOGIN_TIMEOUT, PIN_IS_NEEDED,
        PASSCODE_IS_NEEDED, WIFI_ON, WIFI_OFF, DISCOVERY_TIME_OUT, WAKEUP_TIMEOUT, EXIST_CONFIRM_TIMEOUT,
        NETWORK_DISCONNECTED, ADD_SERVER, DELETE_SERVER, CHANGE_SERVER
    }

    /**
     * A concurrent map, because getOrbisList hands it out and readers use it without taking this
     * object's lock.
     */
    private final ConcurrentHashMap<String, CompanionUtilServerData> orbisList = new ConcurrentHashMap<>();
    /**
     * Starts as a placeholder record, so getServerData never returns null. hasTargetServers treats
     * the placeholder's empty id as no target.
     */
    private CompanionUtilServerData serverData = new CompanionUtilServerData("", "", "", 0);
    private ConnectMode mode = ConnectMode.OFF;
    private AppState appState = AppState.FOREGROUND;
    /**
     * Set by the creator, then changed only by WIFI_ON and WIFI_OFF.
     */
    private WifiState wifiState;

    public ConnectState(Context context, WifiState wifiState) {
        this.wifiState = wifiState;
    }

    public ConnectMode handleEvent(Event event, Object param) {
        // Shorthand with an error detail of 0, which matters only for LOGIN_FAILED.
        return handleEvent(event, param, 0);
    }

    /** Moves to the mode the event leads to from the current one; errorDetail goes with LOGIN_FAILED. */
    public synchronized ConnectMode handleEvent(Event event, Object param, int errorDetail) {
        ConnectMode old = mode;
        // next reads the old mode and may change appState, wifiState, serverData and the orbis
        // list before the new mode is stored.
        mode = next(event, param, errorDetail);
        Logger.info(TAG, event + ": " + old + " -> " + mode);
        return mode;
    }

    private ConnectMode next(Event event, Object param, int errorDetail) {
        // Server events carry a console record, and ADD_SERVER, CHANGE_SERVER and DELETE_SERVER
        // need it to be non-null. For any other param, server is null.
        CompanionUtilServerData server = param instanceof CompanionUtilServerData ? (CompanionUtilServerData) param : null;
        switch (event) {
            case APP_START:
                appState = AppState.FOREGROUND;
                return search(ConnectMode.DISCOVERY_AUTO);
            case RESUME:
                appState = AppState.FOREGROUND;
                // A resumed app starts an automatic search only from OFF. Any other mode, such as
                // a connect in progress, carries on.
                return mode == ConnectMode.OFF ? search(ConnectMode.DISCOVERY_AUTO) : mode;
            case PAUSE:
                appState = AppState.BACKGROUND;
                return mode;
            case DISCOVERY:
                // Ignored while a session is up (CONNECTED, POWER_OFF, LOGOUT), so a search cannot
                // replace a live session's mode.
                return isSession() ? mode : search(ConnectMode.DISCOVERY_NORMAL);
            case DISCOVERY_TIME_OUT:
            case WAKEUP_TIMEOUT:
            case LOGIN_TIMEOUT:
            case LOGOUT_FINISHED:
                // All four end the current attempt but keep the target and the list, so a later
                // CONNECT can use them.
                return ConnectMode.IDLE;
            case CONNECT: {
                if (wifiState == WifiState.NO_WIFI) {
                    return ConnectMode.IDLE;
                }
                // The target is looked up in the latest discovery results. If it is missing,
                // EXIST_CONFIRM has to check that the console exists before anything else.
                CompanionUtilServerData found = orbisList.get(serverData.getId());
                if (found == null) {
                    return ConnectMode.EXIST_CONFIRM;
                }
                serverData = found;
                // Status 2 (rest) needs a wake-up before login; any other status, 1 included, goes
                // straight to LOGIN.
                return found.getStatus() == 2 ? ConnectMode.WAKEUP : ConnectMode.LOGIN;
            }
            case EXIST_CONFIRM_TIMEOUT:
                // A record passed with the timeout becomes the target. Without one, the attempt
                // ends in IDLE.
                if (server == null) {
                    return ConnectMode.IDLE;
                }
                serverData = server;
                // Example: a record with wake-up flag 0 leads to WAKEUP, and one with flag 1 leads
                // to LOGIN.
                return server.getWakeupFlag() == 1 ? ConnectMode.LOGIN : ConnectMode.WAKEUP;
            case ADD_SERVER:
            case CHANGE_SERVER:
                // Adding and changing work the same way: the record replaces any earlier one under
                // its id.
                orbisList.put(server.getId(), server);
                if (server.getId().equals(serverData.getId())) {
                    serverData = server;
                    // Example: in WAKEUP, the target reporting status 1 moves the mode to LOGIN
                    // with no further event. In other modes the record is only stored.
                    if (mode == ConnectMode.WAKEUP && server.getStatus() == 1) {
                        return ConnectMode.LOGIN;
                    }
                }
                return mode;
            case DELETE_SERVER:
                orbisList.remove(server.getId());
                return mode;
            case LOGIN_SUCCESS:
                // Success counts only while a login is pending. A late success after a timeout
                // leaves IDLE as it is.
                return mode == ConnectMode.LOGIN || mode == ConnectMode.PIN_PASSCODE ? ConnectMode.CONNECTED : mode;
            case LOGIN_FAILED:
                // The detail is stored on the target record, where the flow can read it for the
                // error message.
                serverData.setErrorCode(errorDetail);
                return ConnectMode.IDLE;
            case PIN_IS_NEEDED:
            case PASSCODE_IS_NEEDED:
                // In the background no PIN or passcode entry can be shown, so the attempt ends
                // instead.
                return appState == AppState.FOREGROUND ? ConnectMode.PIN_PASSCODE : ConnectMode.IDLE;
            case DISCONNECT:
            case POWER_OFF_SUCCESS:
                // After a disconnect or power-off the list may be out of date, so a normal search
                // starts afresh.
                return search(ConnectMode.DISCOVERY_NORMAL);
            case POWER_OFF:
                // Power-off and logout start only from CONNECTED, and a failed power-off goes back
                // to CONNECTED.
                return mode == ConnectMode.CONNECTED ? ConnectMode.POWER_OFF : mode;
            case POWER_OFF_FAILED:
                return mode == ConnectMode.POWER_OFF ? ConnectMode.CONNECTED : mode;
            case LOGOUT:
                return mode == ConnectMode.CONNECTED ? ConnectMode.LOGOUT : mode;
            case NETWORK_DISCONNECTED:
                // A lost network drops a live session to OFF, from which RESUME can start an
                // automatic search. Other modes are kept.
                return mode == ConnectMode.CONNECTED || mode == ConnectMode.POWER_OFF ? ConnectMode.OFF : mode;
            case WIFI_ON:
                wifiState = WifiState.WIFI;
                // When Wi-Fi returns, an automatic search starts only in the foreground and
                // outside a session.
                return appState == AppState.FOREGROUND && !isSession() ? search(ConnectMode.DISCOVERY_AUTO) : mode;
            case WIFI_OFF:
                wifiState = WifiState.NO_WIFI;
                // Consoles found earlier are no longer reachable, so the list is emptied and every
                // mode, even CONNECTED, becomes IDLE.
                orbisList.clear();
                return ConnectMode.IDLE;
            default:
                // GET_ORBIS_INFO has no case here and keeps the mode.
                return mode;
        }
    }

    /** A search starts afresh, or ends at once in IDLE without Wi-Fi. */
    private ConnectMode search(ConnectMode discovery) {
        if (wifiState == WifiState.NO_WIFI) {
            return ConnectMode.IDLE;
        }
        // Clearing first means the list ends up holding only consoles that answer this search.
        orbisList.clear();
        return discovery;
    }

    private boolean isSession() {
        // The modes in which a console session is open.
        return mode == ConnectMode.CONNECTED || mode == ConnectMode.POWER_OFF || mode == ConnectMode.LOGOUT;
    }

    /** The console to connect to: the last found under the id setConnectTarget named. */
    public synchronized void setConnectTarget(String hostId) {
        CompanionUtilServerData found = orbisList.get(hostId);
        // An id that is not in the list gets a bare record holding only that id, so a following
        // CONNECT yields EXIST_CONFIRM.
        serverData = found != null ? found : new CompanionUtilServerData(hostId, "", "", 0);
    }

    public CompanionUtilServerData getServerData() {
        return serverData;
    }

    /**
     * Returns the live map, not a copy, so later changes made by handleEvent show through it.
     */
    public ConcurrentHashMap<String, CompanionUtilServerData> getOrbisList() {
        return orbisList;
    }

    /** The target as discovery last found it, or null when it was not found. */
    public CompanionUtilServerData getExistServer() {
        return orbisList.get(serverData.getId());
    }

    /** Whether discovery found the console to connect to. */
    public boolean hasTargetServers() {
        // Returns false for the placeholder target's empty id without a lookup.
        return !serverData.getId().isEmpty() && orbisList.containsKey(serverData.getId());
    }

    public ConnectMode getMode() {
        return mode;
    }

    public AppState getAppState() {
        return appState;
    }

    public WifiState getWifiState() {
        return wifiState;
    }
}
