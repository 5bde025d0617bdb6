package http;

import java.util.Collections;
import java.util.Map;

/** The HTTP settings the SSO delegates share. */
public final class HttpConfig {
    private static final HttpConfig instance = new HttpConfig();

    public static HttpConfig getInstance() {
        return instance;
    }

    /** Extra headers for the sign-in requests; the app sets none. */
    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }
}
