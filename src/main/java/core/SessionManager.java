/*
 * A process-wide holder for one volatile string that starts empty. setDrm stores any value, null
 * included, and always returns true.
 */
package core;

/** The account (duid, "DRm") the SSO delegates act for, process wide. */
public final class SessionManager {
    private static final SessionManager instance = new SessionManager();

    private volatile String drm = "";

    public static SessionManager getInstance() {
        return instance;
    }

    public String getDrm() {
        return drm;
    }

    public boolean setDrm(String value) {
        drm = value;
        return true;
    }
}
