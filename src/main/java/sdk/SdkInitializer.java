/*
 * The check reads ConfigHolder on every call, so it reflects the config currently installed.
 */
package sdk;

import com.draratro.snei.np.android.sso.service.ConfigHolder;

import errors.AuthException;

/** Whether the sign-in library is set up: SsoInitializer.init has installed the service config. */
public final class SdkInitializer {
    private static final SdkInitializer instance = new SdkInitializer();

    public static SdkInitializer getInstance() {
        return instance;
    }

    public void ensureInitialized() throws AuthException {
        if (ConfigHolder.getConfig() == null) {
            // ErrorMapper uses this same number as its fallback, so callers see the same "9qz"
            // value for both.
            throw new AuthException(-1895825153, "SDK is not initialized");
        }
    }
}
