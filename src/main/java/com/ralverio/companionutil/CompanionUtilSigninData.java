/*
 * Mutable holder that a sign-in screen fills in. Both fields start at 0, and a state of 0 means
 * cancel until setState is called.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

/** A sign-in screen's result: state (-1 ok, 0 cancel, 3 error) and error code. */
public class CompanionUtilSigninData implements Serializable {
    private int state;
    private int errorCode;

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
}
