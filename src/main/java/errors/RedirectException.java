/*
 * Five constructors fill the same AuthNetworkException fields and leave the rest null: only the
 * last sets error and description, and a cause and a session state are each optional.
 */
package errors;

/**
 * The server's answer was not the one expected. The error code tells how: 1 malformed or not
 * matching the request, 3 an unexpected redirect, 4 an error answer, 5 an error the user can
 * resolve by signing in.
 */
public class RedirectException extends AuthNetworkException {
    public RedirectException(int httpCode, int errorCode) {
        super(httpCode, errorCode, null, null, null, null);
    }

    public RedirectException(int httpCode, int errorCode, Throwable cause) {
        super(httpCode, errorCode, null, null, null, cause);
    }

    public RedirectException(int httpCode, int errorCode, String sessionState) {
        super(httpCode, errorCode, null, null, sessionState, null);
    }

    public RedirectException(int httpCode, int errorCode, Throwable cause, String sessionState) {
        super(httpCode, errorCode, null, null, sessionState, cause);
    }

    /**
     * Unlike the others, this one takes error and description before errorCode, so its two strings
     * are easy to swap unnoticed.
     */
    public RedirectException(int httpCode, String error, String errorDescription, int errorCode, String sessionState) {
        super(httpCode, errorCode, error, errorDescription, sessionState, null);
    }
}
