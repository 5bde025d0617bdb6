/*
 * Mutable holder of two codes that stay 0 until set; it implements Serializable, so both ints can
 * be written out and restored together.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

/** The remote keyboard screen's result: result code and error code. */
public class RemoteOskData implements Serializable {
    private int resultCode;
    private int errorCode;

    public int getResultCode() { return resultCode; }
    public void setResultCode(int resultCode) { this.resultCode = resultCode; }
    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
}
