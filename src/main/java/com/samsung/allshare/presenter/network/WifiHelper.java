package com.samsung.allshare.presenter.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Tells whether Wi-Fi is connected and the name of the network.
 */
public class WifiHelper {

    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;

    public WifiHelper(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isConnected() {
        final NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * The SSID without the quotes the platform puts around it, or null.
     */
    public CharSequence getNetworkName() {
        final WifiInfo info = wifiManager.getConnectionInfo();
        return (info != null && info.getSSID() != null) ? info.getSSID().replace("\"", "") : null;
    }
}
