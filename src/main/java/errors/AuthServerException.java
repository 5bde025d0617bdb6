package errors;

/**
 * The sign-in server refused the authorization; the error code is the server's error type, which
 * the result factory reports under the authorize category.
 */
public class AuthServerException extends AuthException {
    public AuthServerException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
