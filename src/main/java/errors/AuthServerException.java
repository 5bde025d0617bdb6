/*
 * An unchecked carrier of one int code and its cause. Because of super(cause), the message is the
 * cause's toString, or null when the cause is null.
 */
package errors;

/**
 * The sign-in server refused the authorization; the error code is the server's error type, which
 * the result factory reports under the authorize category (0x80130000). Unchecked: the sign-in
 * flows catch it around the reading of a page's answer, which declares no such error.
 */
public class AuthServerException extends RuntimeException {
    private final int errorCode;

    public AuthServerException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
