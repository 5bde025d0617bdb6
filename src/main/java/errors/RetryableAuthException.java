/*
 * As a subtype of AuthException, a catch of AuthException also catches it.
 */
package errors;

/** A sign-in failure that the delegates' tasks may try again. */
public class RetryableAuthException extends AuthException {
    public RetryableAuthException(int errorCode, String message) {
        super(errorCode, message);
    }
}
