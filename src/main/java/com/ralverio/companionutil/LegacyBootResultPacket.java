/*
 * Holds the single result code of a BOOT packet; SessionConnection.dispatch builds it after
 * clearing the pending boot, so another bootGame may already be sent.
 */
package com.ralverio.companionutil;

/** The console's answer to a game start by title ids: 0 or 10 started, 16 booting, others failed. */
public class LegacyBootResultPacket {
    private final int resultCode;

    public LegacyBootResultPacket(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        return "LegacyBootResultPacket" + " resultCode=" + resultCode;
    }
}
