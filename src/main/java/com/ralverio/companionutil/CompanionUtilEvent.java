/*
 * Immutable pair of a result code and the console's status, fixed at construction.
 */
package com.ralverio.companionutil;

/**
 * A login result: code 0 connected, 20 PIN needed, 22 passcode needed, 23 wrong PIN, 24 wrong
 * passcode, other codes errors (2050 / 2051 are the app's own timeouts); status is the console's.
 */
public class CompanionUtilEvent {
    private final int code;
    private final int status;

    public CompanionUtilEvent(int code, int status) {
        this.code = code;
        this.status = status;
    }

    public int getCode() { return code; }
    /**
     * getCode, getErrorCode and getEventType all return the same field, so success and error codes
     * share one number space.
     */
    public int getErrorCode() { return code; }
    public int getEventType() { return code; }
    public int getStatus() { return status; }

    @Override
    public String toString() {
        return "[code=" + code + ", status=" + status + "]";
    }
}
