/*
 * Builds and holds one process-wide SsoSession for an account: init creates it, clears the
 * Authenticator result handler, and registers the session's service config with ConfigRegistry
 * when that config is non-null.
 */
package app.sso;

import android.content.Context;

import auth.ui.Authenticator;
import auth.ui.ConfigRegistry;
import auth.ui.SsoServiceConfig;

import auth.AuthConfig;

public class SessionManager {

    /**
     * Null until init runs, and each later init call replaces it.
     */
    private static AuthConfig session;

    public static AuthConfig getSession() {
        return session;
    }

    public static void init(Context context, String accountId) {
        initSession(context, accountId);
    }

    private static void initSession(Context context, String accountId) {
        session = new SsoSession(context, accountId);

        session.getToken();

        Authenticator.setResultHandler(null);

        final SsoServiceConfig config = session.getConfig();
        if (config != null) {
            ConfigRegistry.register(config);
        }

        session.setAccountId(accountId);
    }
}
