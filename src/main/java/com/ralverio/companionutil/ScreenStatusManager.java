package com.ralverio.companionutil;

/** The session's last word on whether the console's screen can be shown. */
public final class ScreenStatusManager {
    private static final ScreenStatusManager INSTANCE = new ScreenStatusManager();
    private volatile boolean status;

    public static ScreenStatusManager getInstance() {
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
