/*
 * Carries the HTTP status, the server's numeric code, its error text, description and session
 * state up to AuthNetworkException, always without a cause.
 */
package errors;

/**
 * The server answered with a numeric error_code; the error code is the server's.
 */
public class ErrorResponseException extends AuthNetworkException {
    public ErrorResponseException(int httpCode, int errorCode, String error, String errorDescription, String sessionState) {
        super(httpCode, errorCode, error, errorDescription, sessionState, null);
    }
}
