package com.samsung.magnet.wifi;

/**
 * Told by ConnectivityController when the Wi-Fi network comes up or goes down.
 */
public interface IConnectivityNotifier {

    void onConnected();

    void onDisconnected();
}
