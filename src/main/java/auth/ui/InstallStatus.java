package auth.ui;

/** Whether an installed SSO service app can be used now. */
public enum InstallStatus {
    INSTALLED_AVAILABLE,
    INSTALLED_UNAVAILABLE
}
