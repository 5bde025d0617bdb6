/*
 * Tracks whether a default network is available, using a static flag that a ConnectivityManager
 * callback sets when a network becomes available and clears when it is lost. isConnected only
 * reads that flag, so it stays false until registerNetworkCallback has run with
 * ACCESS_NETWORK_STATE granted and the system has reported a network.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;

public class NetworkMonitor {

    private static boolean connected = false;

    static boolean hasPermission(Context context, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isConnected(Context context) {
        return connected;
    }

    @SuppressLint("MissingPermission")
    public static void registerNetworkCallback(Context context) {
        if (!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            // without the ACCESS_NETWORK_STATE permission
            // no callback is registered and the
            // connection state stays unchanged
            return;
        }

        // Registering more than once adds another callback, and all of them write the same flag.
        final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                connected = true;
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                connected = false;
            }
        };

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.registerDefaultNetworkCallback(callback);
    }
}
