package com.ralverio.companionutil;

/** The session's last word on whether the console's page server is up. */
public final class ServerStatusManager {
    private static final ServerStatusManager INSTANCE = new ServerStatusManager();
    private volatile boolean status;

    public static ServerStatusManager getInstance() {
        return INSTANCE;
    }

    public void clear() {
        status = false;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean getStatus() {
        return status;
    }
}
