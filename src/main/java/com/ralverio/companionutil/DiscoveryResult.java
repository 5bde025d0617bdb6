/*
 * Collects one discovery run: result, error code and error type in plain fields, and consoles in a
 * list guarded by the object's lock. Records are matched by CompanionUtilServerData.equals, that
 * is, by id.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;

/** What an anonymous discovery found in its time: result and error, and the consoles. */
public class DiscoveryResult {
    private int resultCode;
    private int errorCode;
    private int errorType;
    private final ArrayList<CompanionUtilServerData> servers = new ArrayList<>();

    public void setResultCode(int resultCode) { this.resultCode = resultCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public void setErrorType(int errorType) { this.errorType = errorType; }
    public int getResultCode() { return resultCode; }
    public int getErrorCode() { return errorCode; }
    public int getErrorType() { return errorType; }

    public synchronized ArrayList<CompanionUtilServerData> getServers() {
        // Returns a copy, so callers can iterate while discovery is still adding or changing
        // entries.
        return new ArrayList<>(servers);
    }

    public synchronized void addServer(CompanionUtilServerData server) {
        servers.add(server);
    }

    public synchronized void deleteServer(CompanionUtilServerData server) {
        // Removes the first record with the same id, whatever its other fields hold.
        servers.remove(server);
    }

    public synchronized void changeServer(CompanionUtilServerData server) {
        // A changed console replaces its record in place, which keeps the list's order. A console
        // not seen before is appended.
        int at = servers.indexOf(server);
        if (at >= 0) {
            servers.set(at, server);
        } else {
            servers.add(server);
        }
    }
}
