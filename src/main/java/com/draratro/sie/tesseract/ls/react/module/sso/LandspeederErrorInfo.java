/*
 * Exception that carries an error code beside its message; getMessage returns the stored message,
 * and the module rejects promises with both.
 */
package com.draratro.sie.tesseract.ls.react.module.sso;

public class LandspeederErrorInfo extends Exception {
    private final String mCode;

    private final String mMessage;

    public LandspeederErrorInfo(String code, String message) {
        mCode = code;
        mMessage = message;
    }

    public String getCode() {
        return mCode;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }
}
