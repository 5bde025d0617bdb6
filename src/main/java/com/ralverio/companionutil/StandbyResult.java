/*
 * An immutable holder for the single error code the standby reply carries; toString renders it as
 * "StandbyResult errorCode=<n>".
 */
package com.ralverio.companionutil;

/** The console's answer to standby (0 = it goes to rest). */
public class StandbyResult {
    private final int errorCode;

    public StandbyResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "StandbyResult" + " errorCode=" + errorCode;
    }
}
