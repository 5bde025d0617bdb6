/*
 * Holds the one flag of a SCREEN packet, true only when its first field is exactly "1"; any other
 * value gives false.
 */
package com.ralverio.companionutil;

/** Whether the console's screen can be mirrored. */
public class ScreenStatusResult {
    private final boolean status;

    public ScreenStatusResult(boolean status) {
        this.status = status;
    }

    public boolean getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ScreenStatusResult" + " status=" + status;
    }
}
