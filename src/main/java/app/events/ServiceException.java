/*
 * An exception that carries a string code alongside its message. Both are fixed at construction
 * and returned unchanged.
 */
package app.events;

public class ServiceException extends Exception {

    private final String code;
    private final String message;

    public ServiceException(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    /**
     * The message is never passed to the superclass constructor, so this override is what makes
     * getMessage return the constructor's message.
     */
    @Override
    public String getMessage() {
        return message;
    }
}
