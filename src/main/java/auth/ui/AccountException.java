/*
 * Checked exception with no message or cause, so callers learn only its type.
 */
package auth.ui;

/**
 * A call on a sign-in delegate that can no longer be used (invalidated or disposed).
 */
public class AccountException extends Exception {
    public AccountException() {
    }
}
