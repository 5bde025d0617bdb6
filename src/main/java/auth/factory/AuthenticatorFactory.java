/*
 * Builds the Authenticator from the config's services and caches one in a static field, guarded by
 * the class lock that getInstance, getInstanceWithSsoType and dispose share. A call creates only
 * when the field is empty, so the config and SSO type of later calls are ignored until dispose
 * clears it. create builds a new authenticator every time and does not touch the cache.
 */
package auth.factory;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import auth.AuthConfig;
import auth.ui.AccountInfo;
import auth.ui.Authenticator;
import auth.ui.InsufficientCapabilityException;
import auth.ui.NoDelegateException;
import auth.ui.PermissionException;

import java.util.ArrayList;
import java.util.List;

import sso.SsoCallbackWrapper;
import sso.SsoManager;

/**
 * Makes the Authenticator of the app's config: on the first SSO delegate SsoManager finds usable
 * among the config's services, its results going to the config on the main thread. getInstance
 * keeps one until dispose.
 */
public class AuthenticatorFactory {
    private static Authenticator instance;

    public static synchronized Authenticator getInstance(Context context, AuthConfig config)
            throws InsufficientCapabilityException, PermissionException, NoDelegateException {
        if (instance == null) {
            instance = create(context, config);
        }
        return instance;
    }

    /**
     * As getInstance, from the config's services of the named AccountType only.
     */
    public static synchronized Authenticator getInstanceWithSsoType(Context context, AuthConfig config, String ssoType)
            throws InsufficientCapabilityException, PermissionException, NoDelegateException {
        if (instance == null) {
            List<AccountInfo> services = new ArrayList<>();
            for (AccountInfo info : config.getServices()) {
                // The enum constant's name is compared exactly, case included, so "inapp_webview"
                // does not match INAPP_WEBVIEW. With no match, the empty list is still handed to
                // create.
                if (info.getType().name().equals(ssoType)) {
                    services.add(info);
                }
            }
            instance = create(context, config, services);
        }
        return instance;
    }

    public static Authenticator create(Context context, AuthConfig config)
            throws InsufficientCapabilityException, PermissionException, NoDelegateException {
        return create(context, config, config.getServices());
    }

    private static Authenticator create(Context context, AuthConfig config, List<AccountInfo> services)
            throws InsufficientCapabilityException, PermissionException, NoDelegateException {
        // The wrapper is given the config as the place results go and a handler on the main
        // looper, whatever thread made the call.
        SsoCallbackWrapper callback = new SsoCallbackWrapper(config, new Handler(Looper.getMainLooper()));
        return new Authenticator(new SsoManager().createSsoDelegate(context, callback, services));
    }

    public static synchronized void dispose() {
        if (instance != null) {
            // The authenticator is disposed before the field is cleared, so the next getInstance
            // builds a new one.
            instance.dispose();
            instance = null;
        }
    }
}
