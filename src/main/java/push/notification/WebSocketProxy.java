/*
 * Abstract transport that ConnectionOptions names by class. Subclasses implement connect, open,
 * onClosed and sendData, and report events to a TransportListener. Setting the listener, reading
 * the close cause and closing all go through package-private methods, so only package code drives
 * them.
 */
package push.notification;

import java.util.Map;

public abstract class WebSocketProxy {

    /**
     * Close reasons with numeric codes from getCode; for example, PONG_NOT_REACHED_BEFORE_TIMEOUT
     * gives 4100 and UNSPECIFIED gives 0.
     */
    public enum CloseCode {
        UNSPECIFIED(0),
        PONG_NOT_REACHED_BEFORE_TIMEOUT(4100),
        MOBILE_APP_CLOSE_CONNECTION(4101);

        protected int code;

        CloseCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private TransportListener listener;
    private Throwable cause;
    private boolean closedCleanly;

    protected abstract void connect(String serverUri, Map<String, String> headers, int timeout);
    protected abstract void open();
    protected abstract void onClosed(CloseCode code);
    protected abstract void sendData(byte[] bytes);

    protected TransportListener getListener() {
        return this.listener;
    }

    void setListener(TransportListener listener) {
        this.listener = listener;
    }

    Throwable getCause() {
        return this.cause;
    }

    /**
     * Hidden APIs for close
     */

    void close(CloseCode resultCloseCode, boolean isNormalClose, Throwable cause) {
        // Both values are recorded before onClosed runs, so the subclass handler can already read
        // the cause through getCause().
        this.closedCleanly = isNormalClose;
        this.cause = cause;
        this.onClosed(resultCloseCode);
    }


    /**
     * Does nothing here; subclasses may override it to emit messages.
     */
    protected void log(String msg) {
    }
}
