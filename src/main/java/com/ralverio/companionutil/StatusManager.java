package com.ralverio.companionutil;

/** The session's last word on whether the console is in use by this app. */
public final class StatusManager {
    private static final StatusManager INSTANCE = new StatusManager();
    private volatile boolean status;

    public static StatusManager getInstance() {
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
