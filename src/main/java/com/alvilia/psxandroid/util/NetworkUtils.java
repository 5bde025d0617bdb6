/*
 * Two one-shot queries of system services: whether the active network offers internet capability,
 * and whether some installed activity handles the wireless settings action.
 */
package com.alvilia.psxandroid.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

/** The device's network state and whether its network settings can be opened. */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Only a non-null capability set that includes NET_CAPABILITY_INTERNET counts. This says
        // the network claims internet access, not that a server was reached.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isNetworkSettingsAvailable(Context context) {
        // resolveActivity gives null when no installed app handles the wireless settings action.
        return new Intent(Settings.ACTION_WIRELESS_SETTINGS).resolveActivity(context.getPackageManager()) != null;
    }
}
