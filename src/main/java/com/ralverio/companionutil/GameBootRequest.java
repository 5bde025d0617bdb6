/*
 * Carries the arguments of a boot by app id: SessionConnection.bootGame(Object) casts its argument
 * to this type and sends appId, flag and the titles joined by commas as one BOOT2 packet.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;

/** Boot of a game: the app to start (0 = by title), a flag, and the title ids it may be. */
public class GameBootRequest {
    private final int appId;
    private final int flag;
    /**
     * Joined with String.join when sent, so it must not be null at that point.
     */
    private final ArrayList<String> titles;

    public GameBootRequest(int appId, int flag, ArrayList<String> titles) {
        this.appId = appId;
        this.flag = flag;
        this.titles = titles;
    }

    public int getAppId() {
        return appId;
    }

    public int getFlag() {
        return flag;
    }

    public java.util.ArrayList<String> getTitles() {
        return titles;
    }

    @Override
    public String toString() {
        return "GameBootRequest" + " appId=" + appId + " flag=" + flag + " titles=" + titles;
    }
}
