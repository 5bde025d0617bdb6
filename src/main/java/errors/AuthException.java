/*
 * A checked exception that always carries an int reason code. The four constructors cover every
 * mix of message and cause, and the code is fixed at construction.
 */
package errors;

/**
 * A sign-in failure with its reason code (a CommonReasonCode value).
 */
public class AuthException extends Exception {
    private final int errorCode;

    public AuthException(int errorCode) {
        this.errorCode = errorCode;
    }

    public AuthException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public AuthException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public AuthException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
