/*
 * Holds the result code of a LOGOUT packet, parsed from its first field by
 * SessionConnection.dispatch and passed to logoutResultCallback.
 */
package com.ralverio.companionutil;

/** The console's answer to a logout (0 = done). */
public class LogoutResult {
    private final int result;

    public LogoutResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "LogoutResult" + " result=" + result;
    }
}
