package com.samsung.android.sdk.chord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Watches the network interfaces SchordManager can run on, by type (SchordManager.INTERFACE_TYPE_*):
 * a type is available while an interface of its name prefixes is up with an IPv4 address. While a
 * callback is set, connectivity broadcasts report each change of a type as status 0 (available) or
 * 1 (not), and screen-on broadcasts are passed on.
 */
class InterfaceWatcher {

	interface ConnectivityCallback {
		void onChangedConnectivity(int type, int status);

		void onScreenOn();

		void onUpdateWifiLinkProperties();
	}

	private static final String[][] PREFIXES = {
			{ "wlan", "eth" }, // INTERFACE_TYPE_WIFI
			{ "p2p" }, // INTERFACE_TYPE_WIFI_P2P
			{ "swlan", "ap", "softap" } }; // INTERFACE_TYPE_WIFI_AP

	private final Context context;
	private ConnectivityCallback callback = null;
	private final int[] statuses = new int[PREFIXES.length];

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityCallback cb = callback;
			if (cb == null) {
				return;
			}
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				cb.onScreenOn();
				return;
			}
			for (int type = 0; type < statuses.length; type++) {
				int status = isAvailable(type) ? 0 : 1;
				if (status != statuses[type]) {
					statuses[type] = status;
					cb.onChangedConnectivity(type, status);
				}
			}
			// The manager compares the Wi-Fi address with its own and acts only on a change.
			if (statuses[SchordManager.INTERFACE_TYPE_WIFI] == 0) {
				cb.onUpdateWifiLinkProperties();
			}
		}
	};

	InterfaceWatcher(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	void setConnectivityCallback(ConnectivityCallback callback) {
		if (callback != null && this.callback == null) {
			for (int type = 0; type < statuses.length; type++) {
				statuses[type] = isAvailable(type) ? 0 : 1;
			}
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
			filter.addAction(Intent.ACTION_SCREEN_ON);
			context.registerReceiver(receiver, filter);
		} else if (callback == null && this.callback != null) {
			context.unregisterReceiver(receiver);
		}
		this.callback = callback;
	}

	boolean isAvailable(int type) {
		return getIpAddress(type) != null;
	}

	String getInterfaceName(int type) {
		NetworkInterface iface = findInterface(type);
		return iface != null ? iface.getName() : null;
	}

	String getIpAddress(int type) {
		NetworkInterface iface = findInterface(type);
		InetAddress address = iface != null ? ipv4Of(iface) : null;
		return address != null ? address.getHostAddress() : null;
	}

	boolean isEmulator() {
		return "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
	}

	/**
	 * No Oxygen (multi-hop) network is known to this watcher, so discovery runs over UDP.
	 */
	boolean isOxygenConnected() {
		return false;
	}

	private NetworkInterface findInterface(int type) {
		if (type < 0 || type >= PREFIXES.length) {
			return null;
		}
		try {
			Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface iface : all != null ? Collections.list(all) : new ArrayList<NetworkInterface>()) {
				for (String prefix : PREFIXES[type]) {
					if (iface.getName().startsWith(prefix) && iface.isUp() && ipv4Of(iface) != null) {
						return iface;
					}
				}
			}
		} catch (SocketException e) {
			Log.w("chord_api", "InterfaceWatcher : " + e);
		}
		return null;
	}

	private static InetAddress ipv4Of(NetworkInterface iface) {
		for (InetAddress address : Collections.list(iface.getInetAddresses())) {
			if (address instanceof Inet4Address) {
				return address;
			}
		}
		return null;
	}
}
