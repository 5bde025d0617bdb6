/*
 * Process-wide singleton of app and device details. Every accessor is synchronized on the
 * instance, so a value set on one thread is seen by readers on others. clear resets everything to
 * 0 and empty strings.
 */
package com.ralverio.companionutil;

/**
 * This app and device as the library tells a console of them, and the system function flags
 * (bits 0-3: which dialogs the PIN / passcode screens show; 0 none).
 */
public final class CompanionUtilSystemInfo {
    /**
     * Created when the class loads, so getInstance never returns null and needs no lock.
     */
    private static final CompanionUtilSystemInfo INSTANCE = new CompanionUtilSystemInfo();

    private int flags;
    private int screenWidth;
    private String appName = "";
    private String osVersion = "";
    private String deviceModel = "";
    private String packageName = "";
    private String appVersion = "";

    public static CompanionUtilSystemInfo getInstance() {
        return INSTANCE;
    }

    public synchronized void clear() {
        // Chained assignments: both ints become 0, and all five strings become the empty string
        // rather than null.
        flags = screenWidth = 0;
        appName = osVersion = deviceModel = packageName = appVersion = "";
    }

    public synchronized int getFlags() { return flags; }
    public synchronized void setScreenWidth(int screenWidth) { this.screenWidth = screenWidth; }
    public synchronized void setAppName(String appName) { this.appName = appName; }
    public synchronized void setOsVersion(String osVersion) { this.osVersion = osVersion; }
    public synchronized void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
    public synchronized void setPackageName(String packageName) { this.packageName = packageName; }
    public synchronized void setAppVersion(String appVersion) { this.appVersion = appVersion; }
}
