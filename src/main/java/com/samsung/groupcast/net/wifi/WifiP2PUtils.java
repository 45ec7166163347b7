/*
 * Wraps WifiP2pManager with one channel on the app's main looper and a broadcast receiver
 * registered once in the constructor and never unregistered. createSession and startScan issue
 * platform commands whose asynchronous results return through a CommandListener tagged with the
 * command constant. The receiver stores the latest connection NetworkInfo. It requests connection
 * info when connected, or the peer list when peers change, and then forwards every received intent
 * to all listeners. Each notification loop walks a copy of the listener list, so a listener may
 * unregister during its callback.
 */
package com.samsung.groupcast.net.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;

import java.util.ArrayList;

/**
 * Process-wide singleton for groups over Wi-Fi Direct. A group owner is seen by other devices as
 * an access point named "DIRECT-GP-...", so scanning goes through the Wi-Fi scanner of WifiUtils.
 * Results of the last command reach the listeners as onP2PChanged(command, success, reason).
 */
public class WifiP2PUtils {
	/**
	 * Command codes passed back as the event argument of onP2PChanged and kept in mLastCmd.
	 */
	public static final int CMD_CREATE = 10;
	public static final int CMD_JOIN = 20;
	public static final int CMD_SCAN = 30;

	private static final String GROUP_PLAY_P2P_PREFIX = "DIRECT-GP-";
	private static final String TAG = Logger.getTag(WifiP2PUtils.class);

	/**
	 * Created lazily from the App instance and never released.
	 */
	private static WifiP2PUtils sInstance;

	private final WifiP2pManager mManager;
	private final WifiP2pManager.Channel mChannel;
	private final ArrayList<OnP2PEventListener> mListeners = new ArrayList<OnP2PEventListener>();
	private int mLastCmd = 0;
	private NetworkInfo mLastNetInfo;
	private String mP2pName;

	public interface OnP2PEventListener {
		public void onP2PChanged(int event, boolean result, int code);

		public void onP2PScaned(WifiP2pDeviceList peers);

		public void onP2PConnectionInfoAvailable(WifiP2pInfo info);

		public void onP2PEventReceive(Context context, Intent intent);
	}

	private WifiP2PUtils(Context context) {
		mManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		// Because of the main looper, the command, peer and connection callbacks of this channel
		// run on the main thread.
		mChannel = mManager.initialize(context, context.getMainLooper(), null);
		IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		// Instance field initializers run before the constructor body, so mReceiver is already set
		// here although it is declared further down.
		context.registerReceiver(mReceiver, filter);
	}

	/**
	 * Synchronized so concurrent first calls create only one instance and register only one
	 * receiver.
	 */
	public static synchronized WifiP2PUtils getInstance() {
		if (sInstance == null) {
			sInstance = new WifiP2PUtils(App.getInstance());
		}
		return sInstance;
	}

	public static boolean IsGroupPlayP2P(String ssid) {
		// Tells this app's group-owner networks apart from other SSIDs by prefix; a null SSID
		// never matches.
		return ssid != null && ssid.startsWith(GROUP_PLAY_P2P_PREFIX);
	}

	public static String getP2PSSID() {
		// A user name of Tablet gives DIRECT-GP-Tablet, which IsGroupPlayP2P then recognizes.
		return GROUP_PLAY_P2P_PREFIX + Environment.getUserName();
	}

	public static void showToast(String message) {
		Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT).show();
	}

	public void addOnP2PEventListener(OnP2PEventListener listener) {
		// A listener added twice is kept once, so it is notified once per event.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeOnP2PEventListener(OnP2PEventListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Makes this device the group owner of a group named ssid (the name is kept by the platform
	 * before Android 10).
	 */
	public void createSession(String ssid) {
		// Set before the request so listeners can read the command through getLastCmd when the
		// result arrives.
		mLastCmd = CMD_CREATE;
		mP2pName = ssid;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			WifiP2pConfig config = new WifiP2pConfig.Builder().setNetworkName(ssid).setPassphrase("GroupCast")
					.build();
			mManager.createGroup(mChannel, config, new CommandListener(CMD_CREATE));
		} else {
			mManager.createGroup(mChannel, new CommandListener(CMD_CREATE));
		}
	}

	public void removeSession() {
		// No ActionListener is given, so a failed removal is not reported; the name is cleared at
		// once either way.
		mManager.removeGroup(mChannel, null);
		mP2pName = null;
	}

	public void cancelConnect() {
		mManager.cancelConnect(mChannel, null);
	}

	public void startScan(boolean adHocOnly, boolean wifiOff) {
		// Starts P2P discovery and the Wi-Fi scan together, because group owners show up as access
		// points; only the P2P request reports back as CMD_SCAN.
		mManager.discoverPeers(mChannel, new CommandListener(CMD_SCAN));
		WifiUtils.getInstance().startScan(adHocOnly, wifiOff);
	}

	public void stopScan() {
		// Stops both searches that startScan began.
		mManager.stopPeerDiscovery(mChannel, null);
		WifiUtils.getInstance().stopScan();
	}

	public void registerForScanningResultsAvailable(Handler handler) {
		WifiUtils.getInstance().registerForScanningResultsAvailable(handler);
	}

	public void unregisterFromScanningResultsAvailable(Handler handler) {
		WifiUtils.getInstance().unregisterFromScanningResultsAvailable(handler);
	}

	public int getLastCmd() {
		return mLastCmd;
	}

	public NetworkInfo getLastNetInfo() {
		// Null until the first connection-changed broadcast arrives.
		return mLastNetInfo;
	}

	public String getP2pName() {
		return mP2pName;
	}

	/**
	 * One instance per request, so a late result is reported under its own command even if
	 * mLastCmd has changed since.
	 */
	private class CommandListener implements WifiP2pManager.ActionListener {
		private final int mCmd;

		CommandListener(int cmd) {
			mCmd = cmd;
		}

		@Override
		public void onSuccess() {
			for (OnP2PEventListener listener : new ArrayList<OnP2PEventListener>(mListeners)) {
				listener.onP2PChanged(mCmd, true, 0);
			}
		}

		@Override
		public void onFailure(int reason) {
			// reason is the WifiP2pManager failure code (such as BUSY), passed on to listeners
			// unchanged as code.
			Logger.w(TAG, "command " + mCmd + " failed: " + reason);
			for (OnP2PEventListener listener : new ArrayList<OnP2PEventListener>(mListeners)) {
				listener.onP2PChanged(mCmd, false, reason);
			}
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				mLastNetInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				// Connection info is requested only while connected; a disconnect only updates
				// mLastNetInfo.
				if (mLastNetInfo != null && mLastNetInfo.isConnected()) {
					mManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener() {
						@Override
						public void onConnectionInfoAvailable(WifiP2pInfo info) {
							for (OnP2PEventListener listener : new ArrayList<OnP2PEventListener>(mListeners)) {
								listener.onP2PConnectionInfoAvailable(info);
							}
						}
					});
				}
			} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				// The peer list arrives asynchronously, so onP2PScaned can come after
				// onP2PEventReceive below for the same broadcast.
				mManager.requestPeers(mChannel, new WifiP2pManager.PeerListListener() {
					@Override
					public void onPeersAvailable(WifiP2pDeviceList peers) {
						for (OnP2PEventListener listener : new ArrayList<OnP2PEventListener>(mListeners)) {
							listener.onP2PScaned(peers);
						}
					}
				});
			}
			// Every filtered broadcast, including state changes that have no handling above,
			// reaches all listeners as the raw intent.
			for (OnP2PEventListener listener : new ArrayList<OnP2PEventListener>(mListeners)) {
				listener.onP2PEventReceive(context, intent);
			}
		}
	};
}
