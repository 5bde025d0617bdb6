package app.json;

import java.io.IOException;

/**
 * Signals a problem with a JSON stream.
 *
 */
public final class JsonStreamException extends IOException {

    /**
     * Extends IOException, so callers catching IOException also receive it.
     */
    public JsonStreamException(String message) {
        super(message);
    }

}
