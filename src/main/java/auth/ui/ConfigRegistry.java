package auth.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SSO service configs the process knows, by name; a new one replaces the last of its name.
 */
public class ConfigRegistry {
    private static final Map<String, SsoServiceConfig> configs = new ConcurrentHashMap<>();

    public static void register(SsoServiceConfig config) {
        configs.put(config.getName(), config);
    }

    public static SsoServiceConfig get(String name) {
        return configs.get(name);
    }
}
