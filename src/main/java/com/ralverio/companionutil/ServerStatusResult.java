/*
 * Holds the two flags of a SERVER packet: field 1 becomes the screen status and field 2 the server
 * status, each true only for exactly "1".
 */
package com.ralverio.companionutil;

/** Whether the console's screen and page server are up. */
public class ServerStatusResult {
    private final boolean screenStatus;
    private final boolean serverStatus;

    /**
     * Screen first and server second, the same order as the packet fields.
     */
    public ServerStatusResult(boolean screenStatus, boolean serverStatus) {
        this.screenStatus = screenStatus;
        this.serverStatus = serverStatus;
    }

    public boolean getScreenStatus() {
        return screenStatus;
    }

    public boolean getServerStatus() {
        return serverStatus;
    }

    @Override
    public String toString() {
        return "ServerStatusResult" + " screenStatus=" + screenStatus + " serverStatus=" + serverStatus;
    }
}
