package auth.ui;

import auth.AuthConfig;

/**
 * The sign-in library's entry: it hands each sign-in result to the one result handler set here
 * (none while it is null).
 */
public class Authenticator {
    public enum ResultType {
        SUCCESS,
        CANCELED,
        ERROR
    }

    private static AuthConfig resultHandler;

    public static synchronized void setResultHandler(AuthConfig handler) {
        resultHandler = handler;
    }
}
