package app.error;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Exception that carries an integer code alongside its message. The code is stored as given, with
 * no range check.
 */
public class CodedException extends Exception {

    private final int code;

    /**
     * @param message The detail message. It will be stored, and available to be retrieved later by
     *     calling {@link #getMessage()}.
     * @param code The error code of this {@code CodedException}. It will be stored, and available
     *     to be retrieved later by calling {@link #getCode()}.
     */
    public CodedException(String message, int code) {
        // Both constructors pass the message through Preconditions.checkNotEmpty before Exception
        // stores it.
        super(Preconditions.checkNotEmpty(message, "Provided message must not be empty."));
        this.code = code;
    }

    /**
     * @return the error code of this {@code CodedException}.
     */
    public int getCode() {
        return code;
    }

    /**
     * @param message The detail message. It will be stored, and available to be retrieved later by
     *     calling {@link #getMessage()}.
     * @param code The error code of this {@code CodedException}. It will be stored, and available
     *     to be retrieved later by calling {@link #getCode()}.
     * @param cause The cause. It will be stored, and available to be retrieved later by calling
     *     {@link #getCause()}. A {@code null} value is permitted, and indicates that the cause is
     *     nonexistent or unknown.
     */
    public CodedException(String message, int code, Throwable cause) {
        super(Preconditions.checkNotEmpty(message, "Provided message must not be empty."), cause);
        this.code = code;
    }
}
