/*
 * A checked exception, thrown bare or wrapping the failure that stopped a field from being read.
 */
package errors;

/**
 * A field of a server answer is missing or cannot be read.
 */
public class RedirectParseException extends Exception {
    public RedirectParseException() {
    }

    public RedirectParseException(Throwable cause) {
        super(cause);
    }
}
