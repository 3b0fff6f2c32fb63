/*
 * Maps the active network to a short transport label by checking transports in a fixed order.
 */
package com.LorroVel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Names the active network for the "connection" parameter of error and ad_ events.
 */
public class ConnectionHelper {

    public static ConnectionHelper instance = null;

    /**
     * Returns "wifi", "cellular", "ethernet", "vpn", "other", or "none" when no network is
     * active.
     */
    public String
    getConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        // No active network and no capabilities both end in "none".
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        if (caps == null) {
            return "none";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return "vpn";
        }
        // Reached for any transport not checked above, such as Bluetooth.
        return "other";
    }
}
