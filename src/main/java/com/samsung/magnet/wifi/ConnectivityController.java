/*
 * Registers a receiver for connectivity broadcasts and, on each one and once at init, re-reads the
 * active network to decide whether Wi-Fi is connected. The notifier is called only when that
 * answer differs from the last one recorded. Set the notifier before init to hear the first
 * report, and call halt only after init, because unregistering a receiver that was never
 * registered throws.
 */
package com.samsung.magnet.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.samsung.magnet.log.MagnetLogger;
import com.samsung.magnet.service.MagnetService;

/**
 * Watches the connectivity broadcasts and tells the notifier each time the Wi-Fi network turns
 * connected or disconnected.
 */
public class ConnectivityController {

    private static final String TAG = "ConnectivityController";
    private final MagnetService mService;
    private IConnectivityNotifier mNotifier;
    /**
     * Null means nothing has been reported yet, so the first update always notifies.
     */
    private Boolean mConnected;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    public ConnectivityController(MagnetService service) {
        mService = service;
    }

    public void setConnectivityNotifier(IConnectivityNotifier notifier) {
        mNotifier = notifier;
    }

    /**
     * Reports the present state at once, then each change.
     */
    public void init() {
        mService.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Reads the state at once instead of waiting for the first broadcast.
        update();
    }

    public void halt() {
        mService.unregisterReceiver(mReceiver);
    }

    private void update() {
        ConnectivityManager cm = (ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A connected mobile network counts as disconnected, since only an active Wi-Fi network
        // passes.
        boolean connected = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        // Two broadcasts in a row that both find Wi-Fi connected call onConnected once.
        if (mConnected == null || mConnected != connected) {
            mConnected = connected;
            MagnetLogger.d(TAG, "Wi-Fi connected: " + connected);
            // With no notifier the state is still recorded, so a notifier set later hears only the
            // next change.
            if (mNotifier != null) {
                if (connected) {
                    mNotifier.onConnected();
                } else {
                    mNotifier.onDisconnected();
                }
            }
        }
    }
}
