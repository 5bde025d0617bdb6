package com.ralverio.companionutil;

/** The library's sign-in session: whether its screens sign in without showing themselves. */
public final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();
    private volatile boolean transparentMode;

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public void setTransparentMode(boolean transparentMode) {
        this.transparentMode = transparentMode;
    }

    public void clear() {
        transparentMode = false;
    }
}
