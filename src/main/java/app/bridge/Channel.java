package app.bridge;

import app.tasks.Task;

/**
 * Interface for common channel operations.
 */
public interface Channel {

    /**
     * Marker type with no methods; register accepts any implementation of it.
     */
    interface Callback {

    }

    /**
     * Get the name of the channel
     */
    String getName();

    /**
     * Register the callback to the channel
     */
    void register(Callback callback);

    /**
     * Notifies the channel of an event with its data.
     */
    void notifyEvent(String event, String data);

    /**
     * Requests a token.
     *
     * @return the pending token
     */
    Task<String> requestToken();
}
