/*
 * One static, volatile slot for a ServiceConfig. It stays null until setServiceConfig runs, and a
 * later call replaces it for all readers.
 */
package config;

import com.draratro.snei.np.android.sso.service.ServiceConfig;

/**
 * Process-wide settings: the SSO service config that SsoInitializer installs.
 */
public class FeatureFlags {
    private static volatile ServiceConfig serviceConfig;

    public static ServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    public static void setServiceConfig(ServiceConfig config) {
        serviceConfig = config;
    }
}
