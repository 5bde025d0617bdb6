/*
 * Process-wide singleton answering for this device and for the second screen. The random id and
 * the client info are held here. The second-screen values are read from SecondScreenStatus on
 * every call, and the storage key comes from DeviceIdProvider.
 */
package com.ralverio.companionutil;

import java.util.UUID;

/** This device as consoles know it: an id made once per process. */
public final class DeviceInfo {
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    /**
     * A new random UUID at each process start, so consoles see a different id after every restart,
     * unlike getDatabaseKey.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * volatile, so client info set on one thread is seen by readers on others without locking. It
     * is null until setClientInfo is called.
     */
    private volatile ClientInfoRequest clientInfo;

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public void setClientInfo(ClientInfoRequest clientInfo) {
        this.clientInfo = clientInfo;
    }

    public ClientInfoRequest getClientInfo() {
        return clientInfo;
    }

    public String getId() {
        return id;
    }

    // The second screen as the console's page server last told of it (HttpdStatusHolder)

    public int getSecondScreenMode() {
        // Each getter calls SecondScreenStatus.current() anew rather than keeping its own copy.
        return SecondScreenStatus.current().getMode();
    }

    public int getSecondScreenPort() {
        return SecondScreenStatus.current().getPort();
    }

    public int getSecondScreenOrientation() {
        return SecondScreenStatus.current().getOrientation();
    }

    public boolean isWideViewport() {
        return SecondScreenStatus.current().isWideViewport();
    }

    /**
     * Whether the console's system settings (language, date and time format, time zone, summer time) are known
     * for the second screen's page: no packet of the session carries them, so they are not, and each reads 0.
     */
    public boolean isSystemServiceParamEnabled() {
        return false;
    }

    public int getLanguage() {
        return 0;
    }

    public int getDateFormat() {
        return 0;
    }

    public int getTimeFormat() {
        return 0;
    }

    public int getTimeZone() {
        return 0;
    }

    public int getSummerTime() {
        return 0;
    }

    /** The console's comment viewer is the screen running (the second screen goes back to it). */
    public boolean isCommentViewerShown() {
        // Decided by AppState.isActivityRunning with the activity's name.
        return com.alvilia.psxandroid.util.AppState.isActivityRunning("CommentViewerActivity");
    }

    /** The key of the app's encrypted storage: this device's id (stable across runs), null before the library has the app's context. */
    public String getDatabaseKey() {
        // A new DeviceIdProvider is made on each call. The key follows ANDROID_ID, so it changes
        // whenever that value does, for example after a factory reset.
        return ContextHolder.context == null ? null : new DeviceIdProvider().getDeviceId(ContextHolder.context);
    }
}
