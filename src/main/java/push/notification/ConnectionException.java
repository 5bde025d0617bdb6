package push.notification;

/**
 * Can only be created inside this package. The HTTP status code and the server's error code
 * passed at construction are readable through the getters.
 */
public class ConnectionException extends Exception {

    private int statusCode;
    private long errorCode;
    private String detail;

    ConnectionException(String message, int statusCode, long errorCode, String detail) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.detail = detail;
    }

    public long getErrorCode() {
        return this.errorCode;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

}
