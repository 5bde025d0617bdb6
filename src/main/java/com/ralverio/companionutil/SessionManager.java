/*
 * Keeps one eagerly created set of session values that every caller shares: the platform given to
 * initialize, a transparent-mode flag, an active flag, and lookups that forward to the AccountInfo
 * and DeviceInfo singletons. Each field is volatile, so a write on one thread is seen by readers
 * on other threads, but no two fields change together atomically. Until initialize runs,
 * getPlatform reads 0 and isInitialized reads false.
 */
package com.ralverio.companionutil;

/**
 * The library's session state: the sign-in session set up for the app's platform (its client id
 * from the client values DeviceInfo keeps, none when the native library gives none), whether its
 * sign-in screens work without showing themselves, and whether a screen of the library is active
 * (sent to the console as the client status).
 */
public final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();
    private volatile boolean transparentMode;
    private volatile boolean active;
    private volatile boolean initialized;
    private volatile int platform;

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

    public void initialize(int platform) {
        // The platform is written before the flag, so because both writes are volatile, a reader
        // that sees isInitialized true also sees this platform.
        this.platform = platform;
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getPlatform() {
        return platform;
    }

    /** The signed-in account the session signs in and authorizes for. */
    public AccountInfo getSession() {
        return AccountInfo.getInstance();
    }

    public String getClientId() {
        // The result is null while DeviceInfo holds no client info; otherwise it is whatever id
        // that info carries.
        ClientInfoRequest info = DeviceInfo.getInstance().getClientInfo();
        return info == null ? null : info.getClientId();
    }

    /** The scope asked at sign-in: none is given with the client values here. */
    public String getScope() {
        return null;
    }

    /**
     * Only the two flags are reset, so isInitialized and getPlatform keep their values after
     * clear.
     */
    public void clear() {
        transparentMode = false;
        active = false;
    }
}
