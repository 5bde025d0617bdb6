/*
 * Extends AuthException with server details: the HTTP status, message, URL and source are fixed at
 * construction, and a retry count stays null until setRetryCount. The message serves as both the
 * exception message and getErrorMessage.
 */
package errors;

/**
 * A failure of an exchange with the sign-in server: the HTTP status it came with and what the
 * server said (its error, the error description, the correlation id of the exchange).
 */
public class AuthNetworkException extends AuthException {
    private final Integer httpCode;
    private final String errorMessage;
    private final String errorUrl;
    private final String errorSource;
    private Integer retryCount;

    public AuthNetworkException(int httpCode, int errorCode, String errorMessage, String errorUrl, String errorSource, Throwable cause) {
        super(errorCode, errorMessage, cause);
        // The int status is boxed here, so getHttpCode never returns null for instances made by
        // this constructor.
        this.httpCode = httpCode;
        this.errorMessage = errorMessage;
        this.errorUrl = errorUrl;
        this.errorSource = errorSource;
    }

    public Integer getHttpCode() {
        return httpCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    public String getErrorSource() {
        return errorSource;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }
}
