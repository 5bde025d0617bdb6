package errors;

import java.io.IOException;

/**
 * A connection failure (I/O or TLS) on the way to the sign-in server; the cause is the IOException.
 */
public class AuthWrappedException extends AuthNetworkException {
    /**
     * Fixes the status and code at 0 and the URL and source at null, and uses the IOException's
     * message. A null cause throws NullPointerException here.
     */
    public AuthWrappedException(IOException cause) {
        super(0, 0, cause.getMessage(), null, null, cause);
    }
}
