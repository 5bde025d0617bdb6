package push.notification;

/**
 * Can only be created inside this package. The code and timestamp passed at construction are
 * readable through the getters.
 */
public class ConnectionException extends Exception {

    private int code;
    private long timestamp;
    private String detail;

    ConnectionException(String message, int code, long timestamp, String detail) {
        super(message);
        this.code = code;
        this.timestamp = timestamp;
        this.detail = detail;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getCode() {
        return this.code;
    }

}
