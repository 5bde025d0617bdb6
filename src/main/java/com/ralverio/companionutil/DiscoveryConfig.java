/*
 * Static settings for discovery: the preference key, the console's port, and a mutable broadcast
 * address that stays null until something sets it.
 */
package com.ralverio.companionutil;

/**
 * Where discovery looks for consoles. The setting KEY_DISCOVERY_BROADCAST_ADDRESS (default
 * SharedPreferences) comes first, then broadcastAddress, then the Wi-Fi's broadcast address.
 */
public final class DiscoveryConfig {
    public static final String KEY = "KEY_DISCOVERY_BROADCAST_ADDRESS";
    /** The console's discovery and wake-up port. */
    public static final int PORT = 987;

    public static String broadcastAddress;

    private DiscoveryConfig() {
    }
}
