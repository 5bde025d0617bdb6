/*
 * reasonCode is one of PasskeyRequestHandler's REASON constants, and stack is the failure's stack
 * trace as text.
 */
package passkey;

/** Told when a passkey request from the page fails. */
public interface PasskeyErrorListener {
    void onError(int reasonCode, String message, String stack);
}
