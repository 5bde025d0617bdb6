/*
 * An immutable value holding one boot answer; toString lists every field for debug lines.
 */
package com.ralverio.companionutil;

/** The console's answer to a game boot request: 0 or 10 started, 31 another app runs (runningAppName, appId), bootMode 2/3 change the message. */
public class BootResultPacket {
    private final int resultCode;
    private final int bootMode;
    private final int appId;
    private final String npTitleId;
    private final String title;
    private final String subtitle;
    private final String runningAppName;

    public BootResultPacket(int resultCode) {
        // Only the result code is known here: the numbers default to 0 and the strings to "".
        this(resultCode, 0, 0, "", "", "", "");
    }

    /**
     * Strings are stored as passed, so null arguments stay null; only the one-argument form
     * guarantees empty strings.
     */
    public BootResultPacket(int resultCode, int bootMode, int appId, String npTitleId, String title, String subtitle, String runningAppName) {
        this.resultCode = resultCode;
        this.bootMode = bootMode;
        this.appId = appId;
        this.npTitleId = npTitleId;
        this.title = title;
        this.subtitle = subtitle;
        this.runningAppName = runningAppName;
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getBootMode() {
        return bootMode;
    }

    public int getAppId() {
        return appId;
    }

    public String getNpTitleId() {
        return npTitleId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getRunningAppName() {
        return runningAppName;
    }

    @Override
    public String toString() {
        return "BootResultPacket" + " resultCode=" + resultCode + " bootMode=" + bootMode + " appId=" + appId + " npTitleId=" + npTitleId + " title=" + title + " subtitle=" + subtitle + " runningAppName=" + runningAppName;
    }
}
