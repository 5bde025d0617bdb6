/*
 * Checked exception that carries an ErrorCode; its message is that code's toString, so it reads
 * like "ERROR CODE 0: Invalid Proxy Class". Both constructors are package-private, so only package
 * code creates it, optionally with a cause.
 */
package push.notification;

public class ProxyException extends Exception {

    public enum ErrorCode {

        INVALID_PROXY_CLASS("Invalid Proxy Class"),
        PING_FAILED("Failed to send Ping"),
        PONG_TIMEOUT("Pong is not reached before timeout"),
        CONNECTION_CONTROL_IN_INVALID_STATE("Connection control method is called in invalid state"),
        CLOSED_BY_USER_REQUEST_DURING_CONNECTING("Socket is closed by user request during Connecting"),
        CLOSED_BY_WEBSOCKET_PROXY_EXCEPTION("Socket is closed by WebSocket proxy exception"),
        ALREADY_REQUESTED_TO_DISCONNECT("Socket is requested to connect, but it has already requested to disconnect previously."),
        NO_ACCESS_TOKEN("No access token"),
        SERVER_UNREACHABLE("Server unreachable"),
        INVALID_AUTH_CONFIG("Invalid auth configuration"),

        /**
         * 서버 사양에 맞추어 전송한 데이터가 잘못되었거나, 일관성이 깨짐
         */
        BAD_REQUEST("Bad request"),


        INVALID_GET_SERVER_ADDRESS_RESPONSE("Invalid GetServerAddr response");
        ErrorCode(String message) {
            this.message = message;
        }

        /**
         * The number is the constant's ordinal, so inserting or reordering constants changes every
         * later message; BAD_REQUEST is ordinal 10, which gives "ERROR CODE 10: Bad request".
         */
        @Override
        public String toString() {
            return "ERROR CODE " + this.ordinal() + ": " + this.message;
        }

        private String message;
    }

    private ErrorCode code;

    /**
     * Constructors
     */

    ProxyException(ErrorCode errorCode) {
        // Delegates with a null cause, so getCause() returns null.
        this(errorCode, null);
    }

    /**
     * Getters
     */

    public ErrorCode getCode() {
        return this.code;
    }

    ProxyException(ErrorCode errorCode, Throwable cause) {
        // errorCode.toString() is called here, so a null errorCode throws NullPointerException
        // before the code is stored.
        super(errorCode.toString(), cause);
        this.code = errorCode;
    }
}
