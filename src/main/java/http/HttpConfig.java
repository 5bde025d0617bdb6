/*
 * An eager singleton over static and instance accessors: the headers are always empty, and the
 * socket factory depends on whatever SsoServiceConfig is registered at call time.
 */
package http;

import auth.ui.AccountType;
import auth.ui.ConfigRegistry;
import auth.ui.SsoServiceConfig;

import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/** The HTTP settings the SSO delegates share. */
public final class HttpConfig {
    private static final HttpConfig instance = new HttpConfig();

    public static HttpConfig getInstance() {
        return instance;
    }

    /** The SSO service config the session registered. */
    public static SsoServiceConfig getServiceConfig() {
        // The lookup key is the enum constant's name; the result is null until a config is
        // registered under it.
        return ConfigRegistry.get(AccountType.SSO_SERVICE.name());
    }

    /** Extra headers for the sign-in requests; the app sets none. */
    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    /** The TLS socket factory for the sign-in server at host: the registered config's (null: the device's own). */
    public SSLSocketFactory getSocketFactory(String host) {
        SsoServiceConfig config = getServiceConfig();
        // With no registered config this returns null, which callers take as the device's default
        // TLS setup.
        return config != null ? config.getSocketFactory(host) : null;
    }
}
