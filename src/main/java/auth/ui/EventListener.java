package auth.ui;

import java.util.Map;

/**
 * Receives the sign-in library's analytics events and errors.
 */
public interface EventListener {
    void onEvent(String name, Map<String, Object> attributes);

    void onError(String name, Map<String, Object> attributes);
}
