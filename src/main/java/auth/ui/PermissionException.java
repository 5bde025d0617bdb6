package auth.ui;

import java.util.Set;

/**
 * Runtime permissions the chosen sign-in delegate needs and the user has not granted.
 */
public class PermissionException extends Exception {
    private final String[] deniedPermissions;

    public PermissionException(Set<String> deniedPermissions) {
        this.deniedPermissions = deniedPermissions.toArray(new String[0]);
    }

    public String[] getDeniedPermissions() {
        return deniedPermissions.clone();
    }
}
