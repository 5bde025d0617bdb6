package errors;

/**
 * An error the sign-in server's page reported with its own code (the page's error command,
 * category 0x80130000). Unchecked: the sign-in flows catch it where a page's answer is read.
 */
public class AuthServerException extends RuntimeException {
    private final int errorCode;

    public AuthServerException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
