/*
 * An immutable request that carries only the id of the app to stop; toString renders it as
 * "StopRequestPacket appId=<n>".
 */
package com.ralverio.companionutil;

/** Closes the app running on the console. */
public class StopRequestPacket {
    private final int appId;

    public StopRequestPacket(int appId) {
        this.appId = appId;
    }

    public int getAppId() {
        return appId;
    }

    @Override
    public String toString() {
        return "StopRequestPacket" + " appId=" + appId;
    }
}
