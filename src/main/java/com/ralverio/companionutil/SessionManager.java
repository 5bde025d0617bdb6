package com.ralverio.companionutil;

/**
 * The library's session state: whether its sign-in screens work without showing themselves, and
 * whether a screen of the library is active (sent to the console as the client status).
 */
public final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();
    private volatile boolean transparentMode;
    private volatile boolean active;

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public void setTransparentMode(boolean transparentMode) {
        this.transparentMode = transparentMode;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void clear() {
        transparentMode = false;
        active = false;
    }
}
