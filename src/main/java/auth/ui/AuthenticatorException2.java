package auth.ui;

/**
 * A sign-in service that is installed but cannot be used: not (yet) active, or malformed.
 */
public class AuthenticatorException2 extends Exception {
    public enum ErrorType {
        NotActiveAuthenticator,
        MalformedAuthenticator
    }

    private final ErrorType errorType;

    public AuthenticatorException2(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
