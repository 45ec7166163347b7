/*
 * Turns the phone's Wi-Fi hotspot into the group's access point and tracks it through one
 * process-wide instance built at class load with the application context. setRvfHotspotEnable
 * records the user's Wi-Fi and AP states on a worker thread. It switches off station Wi-Fi or a
 * running AP first, then sets the vendor RVF mode and starts the AP with the configuration from
 * getWifiConfig. A broadcast receiver follows Wi-Fi and AP state changes, wakes the worker waiting
 * on mCheckingObject, updates the shared mRvfHotspotState and calls the registered listener.
 * releaseRvfHotspot stops the AP and resets the RVF mode; once the AP reports disabled, the
 * receiver may restore the user's Wi-Fi and unregisters itself.
 */
package com.samsung.groupcast.net.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.start.StartActivity;
import com.samsung.groupcast.start.StartActivityForExternalApp;

import java.util.Arrays;

public class RvfManager {

	/**
	 * Starts every SSID built by getRvfHotspotSSID.
	 */
	public static final String GROUP_PLAY_AP_PREFIX = "GroupPlay-";
	public static final String GROUP_PLAY_AP_IDENTIFIER = "[GPCAST]";

	/**
	 * Both zero values are used by startProvisioning: WIFI_TETHERING as the "type" extra and
	 * MHS_REQUEST as the activity request code.
	 */
	public static final int WIFI_TETHERING = 0;
	public static final int MHS_REQUEST = 0;
	
	/**
	 * Values sent to the driver by setRVFMode and compared with getRVFMode; releaseRvfHotspot
	 * restores RVF_MODE_DEFAULT.
	 */
	public static final int RVF_MODE_DEFAULT = 0;
	public static final int RVF_MODE_NO_NAT = 1;
	public static final int RVF_MODE_NAT = 2;
	private final int RVF_MODE_PROVISIONING_FEATURE_TYPE = 1;
	
	/**
	 * Read when setRvfHotspotEnable's thread starts; the receiver later uses mUserWifiState to
	 * decide whether to turn station Wi-Fi back on after the AP is released.
	 */
	private int mUserWifiState = WifiManager.WIFI_STATE_DISABLED;
	private int mUserWifiApState = WifiManager.WIFI_AP_STATE_DISABLED;
	
	/**
	 * Mode that enableWifiAP passes to setRVFMode; it starts as NAT, but isProvisioningNeeded
	 * switches it to NO_NAT.
	 */
	private int mNATModeForRVFMode = RVF_MODE_NAT;

	/**
	 * Values of mRvfHotspotState. The *_STARTED values are set by this class when it makes a
	 * request, and the others mirror AP broadcasts. The receiver fires listener callbacks only on
	 * the transitions it expects from these values.
	 */
	protected static final int RVF_HOTSPOT_ENABLING_STARTED = 0;
	protected static final int RVF_HOTSPOT_DISABLING_STARTED = 1;
	protected static final int RVF_HOTSPOT_DISABLED = 2;
	protected static final int RVF_HOTSPOT_ENABLING = 3;
	protected static final int RVF_HOTSPOT_ENABLED = 4;
	protected static final int RVF_HOTSPOT_DISABLING = 5;
	protected static final int RVF_HOTSPOT_FAILED = 6;
	
	/**
	 * Shared monitor for the worker's waits. mApCheckingObject and mWifiCheckingObject point at it
	 * only while a wait for AP-off or Wi-Fi-off is pending, and the receiver notifies only through
	 * a non-null reference.
	 */
	protected Object mCheckingObject = new Object();
	protected Object mApCheckingObject = null;
	protected Object mWifiCheckingObject = null;

	private WifiManager mWifiManager;
	/**
	 * Written by the worker thread, by releaseRvfHotspot and by the receiver, which reads it to
	 * choose listener callbacks.
	 */
	protected static int mRvfHotspotState = RVF_HOTSPOT_DISABLED;
	private OnRvfHotspotChangeListener mOnRvfHotspotChangeListener;
	/**
	 * Set when enableWifiAP's AP request succeeds and cleared by releaseRvfHotspot;
	 * isRvfHotspotEnabled falls back on it when the RVF mode can't be read.
	 */
	private boolean mIsTetherCheckCompleted = false;
	private boolean mProtected = false;

	/**
	 * Built during class initialization, so App.getInstance() must already return the application;
	 * the constructor registers the receiver at once.
	 */
	private static RvfManager mRvfManager = new RvfManager(
			App.getInstance());
	private final Context mContext;

	private RvfManager(Context context) {
		mContext = context;
		registerReceiver();
	}

	public static RvfManager getInstance() {
		return mRvfManager;
	}
	
	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
	 * only logged, so callers need not track whether it is registered.
	 */
	private void unregisterReceiver(){
		if (mContext != null) {
			try {
				mContext.unregisterReceiver(mWifiReceiver);
			} catch (IllegalArgumentException e) {
				Logger.logCallerInfo(e.getMessage());
			}
		}
	}
	
	/**
	 * Refreshes mWifiManager on every registration and listens for AP state, Wi-Fi state and a
	 * vendor AP station status action.
	 */
	private void registerReceiver(){
		mWifiManager = (WifiManager) App.getInstance().getSystemService(Context.WIFI_SERVICE);
		IntentFilter filter = new IntentFilter(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
		filter.addAction("android.net.wifi.WIFI_AP_STA_STATUS_CHANGED");
	    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	    mContext.registerReceiver(mWifiReceiver,filter);
		
	}

	public String[] getProvisionApp(){
		return mProvisionApp;
	}
	
	private String[] mProvisionApp;
	/**
	 * Always selects NO_NAT for the next enableWifiAP and returns false.
	 */
	public boolean isProvisioningNeeded() {
		Logger.logCallerInfo("always NO NAT for RVF");
		setNATModeForRVFMode(RVF_MODE_NO_NAT);
		return false;
	}

	/**
	 * Launches the activity whose package and class are mProvisionApp[0] and mProvisionApp[1],
	 * through the listener when it is an activity, so its result comes back under request code
	 * MHS_REQUEST.
	 */
	public void startProvisioning() {
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.setClassName(mProvisionApp[0], mProvisionApp[1]);
		int TETHER_TYPE = WIFI_TETHERING;
		intent.putExtra("type", TETHER_TYPE);
		int TETHER_PROVISION_REQUEST_CODE = MHS_REQUEST;
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		if (mOnRvfHotspotChangeListener instanceof StartActivity) {
			((StartActivity)mOnRvfHotspotChangeListener).startActivityForResult(intent,
					TETHER_PROVISION_REQUEST_CODE);
		} else if (mOnRvfHotspotChangeListener instanceof StartActivityForExternalApp) {
			((StartActivity)mOnRvfHotspotChangeListener).startActivityForResult(intent,
					TETHER_PROVISION_REQUEST_CODE);
		}
	}

	public void setNATModeForRVFMode(int mode) {
		mNATModeForRVFMode = mode;
	}
	
	public int getNATModeForRVFMode() {
		return mNATModeForRVFMode;
	}
	
	/**
	 * Sends the mode in a Bundle under "mode" through the vendor API and returns that call's
	 * result, or -1 when the method does not exist on this platform.
	 */
	private int setRVFMode(int mode) {
		int ret = -1;
		Bundle args = new Bundle();
		Logger.logCallerInfo("RVFMode:" + mode);
		args.putInt("mode", mode);
		Message msg = new Message();
		// vendor command: set RVF mode
		msg.what = 27;
		msg.obj = args;
		try {
			ret = WifiUtils.callSECApi(mWifiManager, msg);
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns the driver's current RVF mode, or -1 when the vendor method is missing;
	 * isRvfHotspotEnabled treats -1 specially.
	 */
	private int getRVFMode() {
		int mode = -1;
		Message msg = new Message();
		// vendor command: get RVF mode
		msg.what = 28;
		try {
			mode = WifiUtils.callSECApi(mWifiManager, msg);
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
		}

		return mode;
	}
	
	/**
	 * Builds the hotspot name from the prefix, "P-" when protected, and the user name, capped at
	 * 32 bytes in the platform default encoding. Copying the first 32 bytes can split a multi-byte
	 * character, so the loop then drops trailing chars until the re-encoded string fits.
	 */
	public String getRvfHotspotSSID() {
		String ssid = String.format("%s%s%s", GROUP_PLAY_AP_PREFIX, mProtected ? "P-" : "", Environment.getUserName());
		// For example, a 30-character ASCII user name gives 10 + 30 = 40 bytes, so the first 32
		// bytes are kept, leaving 22 characters of the name.
		if(ssid.getBytes().length > 32) {
			ssid = new String(Arrays.copyOf(ssid.getBytes(), 32));
			while(ssid.getBytes().length > 32) {
				ssid = ssid.substring(0, ssid.length()-1);
			}
		}
		return ssid;
	}

	/**
	 * A protected group (one with a PIN) is marked by "P-" after the prefix of its SSID.
	 */
	public void setProtected(boolean isProtected) {
		mProtected = isProtected;
	}

	private WifiConfiguration getWifiConfig() {
		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.SSID = getRvfHotspotSSID();
		// WPA-PSK with a fixed passphrase, so each group hotspot uses the same key; the SSID
		// follows mProtected at call time.
		wifiConfig.preSharedKey = "GroupCast";
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

		// vendorIE exists only on some platforms; when the field is missing or can't be set, the
		// config is returned without it.
		try {
            wifiConfig.getClass().getField("vendorIE").setInt(wifiConfig, 16);
        } catch (NoSuchFieldException e) {
        	Logger.logCallerInfo("getWifiConfig() NoSuchFieldException thrown");
        } catch (IllegalArgumentException e) {
        	Logger.logCallerInfo("getWifiConfig() IllegalArgumentException thrown");
        } catch (IllegalAccessException e) {
        	Logger.logCallerInfo("getWifiConfig() IllegalAccessException thrown");
        }

		return wifiConfig;
	}
	
	private void disableWifiAP() {
		// Setting DISABLED first keeps the receiver from reporting this stop to the listener,
		// because its AP-disabling case acts only from DISABLING_STARTED or ENABLED.
		mRvfHotspotState = RVF_HOTSPOT_DISABLED;
		// The receiver notifies only while mApCheckingObject is non-null, so it is set before
		// the AP is turned off and cleared after waiting.
		mApCheckingObject = mCheckingObject;
		WifiUtils.setWifiApEnabled(mWifiManager, null, false);
		Logger.logCallerInfo("setRvfHotspotEnable - User hotspot ap set to disable");
		if (mApCheckingObject != null) {
			synchronized (mApCheckingObject) {
				try {
					// Waits at most 600 ms for the receiver's AP-disabled notify; a missed or late
					// broadcast just ends the wait, and the caller goes on to enableWifiAP either
					// way.
					mApCheckingObject.wait(600L);
					mApCheckingObject = null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void enableWifiAP() {
		// The driver mode is set before the AP starts. ENABLING_STARTED differs from ENABLING, so
		// the listener's enabled callback fires only after the receiver has seen the AP-enabling
		// broadcast.
		setRVFMode(mNATModeForRVFMode);
		mRvfHotspotState = RVF_HOTSPOT_ENABLING_STARTED;
		

		// Announces the start before the AP request, whether or not that request succeeds.
		RvfManager.BroadCastGroupPlayAPStartNStopForTEDC(true);	

		if (WifiUtils.setWifiApEnabled(mWifiManager, getWifiConfig(),
						true)) {
			mIsTetherCheckCompleted = true;
		}
	}
	
	private void disableWifi() {
		mWifiCheckingObject = mCheckingObject;
		mWifiManager.setWifiEnabled(false);
		if (mWifiCheckingObject != null) {
			synchronized (mWifiCheckingObject) {
				try {
					// Loops on the actual Wi-Fi state, so a spurious or unrelated wakeup just
					// waits again; there is no timeout, so the worker blocks until Wi-Fi reports
					// disabled.
					while (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
						mWifiCheckingObject.wait();
					}
					mWifiCheckingObject = null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean setRvfHotspotEnable() {

		// Runs on its own thread because disableWifiAP and disableWifi block until the receiver,
		// delivered on the main thread, notifies them.
		Thread hotspotCheckingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				mUserWifiApState = mWifiManager.getWifiApState(); 
				mUserWifiState = mWifiManager.getWifiState();
				Logger.logCallerInfo("mUserWifiApState:" + mUserWifiApState);
				Logger.logCallerInfo("mUserWifiState:" + mUserWifiState);
					
				// From a stopped, failed or stopping AP, station Wi-Fi is switched off first if it
				// is on or turning on, and then the AP starts. A starting or running AP is stopped
				// and started again with this class's configuration.
				switch (mUserWifiApState) {
				case WifiManager.WIFI_AP_STATE_DISABLED :
				case WifiManager.WIFI_AP_STATE_FAILED :
				case WifiManager.WIFI_AP_STATE_DISABLING :
					if(mUserWifiState == WifiManager.WIFI_STATE_ENABLED ||
					   mUserWifiState == WifiManager.WIFI_STATE_ENABLING) {
					  	Logger.logCallerInfo("setRvfHotspotEnable - User wifi enabled, set to disable");
					  	disableWifi();
					}

					enableWifiAP();
					break;
				case WifiManager.WIFI_AP_STATE_ENABLING :
				case WifiManager.WIFI_AP_STATE_ENABLED :
					Logger.logCallerInfo("setRvfHotspotEnable - User hotspot has been enabled");

					disableWifiAP();

					enableWifiAP();
					break;
				}
				
			}
		});

		// The receiver unregisters itself after a completed release, so it is registered again
		// here; unregistering first avoids a double registration.
		unregisterReceiver();
		registerReceiver();
		
		hotspotCheckingThread.setName("HotspotCheckingThread");
		hotspotCheckingThread.start();
		return mIsTetherCheckCompleted;
	}

	public void releaseRvfHotspot() {
		
		RvfManager.BroadCastGroupPlayAPStartNStopForTEDC(false);	
		if (WifiUtils.setWifiApEnabled(mWifiManager, null, false)) {
			// DISABLING_STARTED is set only when the AP-off request succeeds. It lets the receiver
			// report disabling to the listener and, once the AP is disabled, restore the user's
			// Wi-Fi and unregister.
			mRvfHotspotState = RVF_HOTSPOT_DISABLING_STARTED;
		}
		// Resets the driver mode right away, without waiting for the AP to report disabled.
		setRVFMode(RVF_MODE_DEFAULT);
		mIsTetherCheckCompleted = false;
	}

	public void setOnRvfHotspotChangeListener(
			OnRvfHotspotChangeListener listener) {
		mOnRvfHotspotChangeListener = listener;
	}
	
	public OnRvfHotspotChangeListener getOnRvfHotspotChangeListener() {
		return mOnRvfHotspotChangeListener;
	}

	/**
	 * True only while the AP is on and the driver reports one of the two RVF modes; mode 0
	 * counts as not enabled, and without the vendor call (-1) whether this class turned the AP on decides.
	 */
	public boolean isRvfHotspotEnabled() {
		final int mode = getRVFMode();
		boolean enabled = (mWifiManager.isWifiApEnabled() && (mode==RvfManager.RVF_MODE_NAT 
															|| mode==RvfManager.RVF_MODE_NO_NAT || (mode == -1 && mIsTetherCheckCompleted)));
		if (enabled) {
			Logger.logCallerInfo("isRvfHotspotEnabled() returns true");
		}
		return enabled;
	}
	
	/**
	 * Drives mRvfHotspotState from broadcasts; which listener callbacks fire depends on the state
	 * left by the worker thread or by releaseRvfHotspot.
	 */
	private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				Logger.logCallerInfo("WiFi Receiver - WIFI_STATE_CHANGED_ACTION");
				final int wifiState = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_DISABLED);
				switch (wifiState) {
				case WifiManager.WIFI_STATE_DISABLING:
					Logger.logCallerInfo("WiFi Receiver - WIFI_STATE_DISABLING");
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					Logger.logCallerInfo("WiFi Receiver - WIFI_STATE_DISABLED");
					// Wakes disableWifi's wait; that loop rechecks the Wi-Fi state itself.
					if(mWifiCheckingObject != null) {
						synchronized(mWifiCheckingObject){
							mWifiCheckingObject.notify();
							Logger.logCallerInfo("WiFi Receiver - Wifi checking completed");
						}
					}
					break;
				case WifiManager.WIFI_STATE_ENABLING:
					Logger.logCallerInfo("WiFi Receiver - WIFI_STATE_ENABLING");
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					Logger.logCallerInfo("WiFi Receiver - WIFI_STATE_ENABLED");
					if(getRVFMode()==RvfManager.RVF_MODE_NAT 
							|| getRVFMode()==RvfManager.RVF_MODE_NO_NAT) {
						Logger.logCallerInfo("WiFi Receiver - IS RVFMODE IN WIFI_STATE_ENABLED");
					} 
					break;
				case WifiManager.WIFI_STATE_UNKNOWN:
					Logger.logCallerInfo("WiFi Receiver - WIFI_STATE_UNKNOWN");
					break;
				}
			} else if (action.equals(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)) {
				Logger.logCallerInfo("WiFi Receiver - WIFI_AP_STATE_CHANGED_ACTION");
				final int apState = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_AP_STATE_DISABLED);
				switch (apState) {
				case WifiManager.WIFI_AP_STATE_DISABLING:
					Logger.logCallerInfo("WiFi Receiver - WIFI_AP_STATE_DISABLING" + ", RvfHotspotState : " + mRvfHotspotState);
					// Only a stop this class requested (DISABLING_STARTED) or an outside stop of a
					// running group AP (ENABLED) is reported; the restart in disableWifiAP has
					// already set DISABLED, so it is skipped.
					if(mRvfHotspotState == RVF_HOTSPOT_DISABLING_STARTED || mRvfHotspotState == RVF_HOTSPOT_ENABLED) {
						RvfManager.BroadCastGroupPlayAPStartNStopForTEDC(false);
						
						if(mOnRvfHotspotChangeListener != null) {
							mOnRvfHotspotChangeListener.onRvfHotspotDisabling();
						}
						mRvfHotspotState = RVF_HOTSPOT_DISABLING;
					}
					break;
				case WifiManager.WIFI_AP_STATE_DISABLED:
					Logger.logCallerInfo("WiFi Receiver - WIFI_AP_STATE_DISABLED" + ", RvfHotspotState : " + mRvfHotspotState);
					// Read before notify because the woken worker clears mApCheckingObject; a
					// non-null value means this stop is part of a restart.
					boolean isRestarting = mApCheckingObject != null;
					if(mApCheckingObject != null) {
						synchronized(mApCheckingObject){
							mApCheckingObject.notify();
							Logger.logCallerInfo("WiFi Receiver - Ap checking completed");
						}
					}
					if(mRvfHotspotState == RVF_HOTSPOT_DISABLING && !isRestarting) {
						Logger.logCallerInfo("mUserWifiState:" + mUserWifiState);
						// Station Wi-Fi comes back only if the user had it on or turning on before
						// the enable, it is off now, and airplane mode is off.
						if((mUserWifiState == WifiManager.WIFI_STATE_ENABLED
								|| mUserWifiState == WifiManager.WIFI_STATE_ENABLING)
								&& !mWifiManager.isWifiEnabled()
								&& !Environment.isAirplaneModeOn(mContext)){
							Logger.logCallerInfo("wifi on");
							mWifiManager.setWifiEnabled(true);
						}

						if (mOnRvfHotspotChangeListener != null) {
							mOnRvfHotspotChangeListener
								.onRvfHotspotDisabled();
						}
						
						// Because the receiver unregisters itself here, setRvfHotspotEnable must
						// register it again before the next enable.
						unregisterReceiver();
					}
					mRvfHotspotState = RVF_HOTSPOT_DISABLED;
					break;
				case WifiManager.WIFI_AP_STATE_ENABLING:
					Logger.logCallerInfo("WiFi Receiver - WIFI_AP_STATE_ENABLING" + ", RvfHotspotState : " + mRvfHotspotState);
					mRvfHotspotState = RVF_HOTSPOT_ENABLING;
					break;
				case WifiManager.WIFI_AP_STATE_ENABLED:
					Logger.logCallerInfo("WiFi Receiver - WIFI_AP_STATE_ENABLED" + ", RvfHotspotState : " + mRvfHotspotState);
					// The listener hears "enabled" only after an AP-enabling broadcast, not on a
					// repeated ENABLED.
					if(mRvfHotspotState == RVF_HOTSPOT_ENABLING) {
						if (mOnRvfHotspotChangeListener != null) {
							mOnRvfHotspotChangeListener
									.onRvfHotspotEnabled();
						}
					}
					mRvfHotspotState = RVF_HOTSPOT_ENABLED;
					break;
				case WifiManager.WIFI_AP_STATE_FAILED:
					Logger.logCallerInfo("WiFi Receiver - WIFI_AP_STATE_FAILED");
					mRvfHotspotState = RVF_HOTSPOT_FAILED;
					break;
				}
			}
		}
	};
	
	/**
	 * Tells other apps that the group started or stopped: on enable, on release, and when a
	 * tracked AP begins disabling.
	 */
	public static void BroadCastGroupPlayAPStartNStopForTEDC(boolean bIsStart) {
		Intent intent = new Intent();
		Logger.logCallerInfo("isStart:" + bIsStart);
		if (bIsStart) {
			intent.setAction("com.TEDC.GROUPPLAY_STARTED");
		} else {
			intent.setAction("com.TEDC.GROUPPLAY_STOPPED");
		}
		App.getInstance().getApplicationContext().sendBroadcast(intent);
	}
	
	/**
	 * Called from the receiver: enabled once the AP moves from enabling to enabled, and disabling
	 * and disabled only for stops this class tracks.
	 */
	public interface OnRvfHotspotChangeListener {
		public void onRvfHotspotEnabled();

		public void onRvfHotspotDisabling();
		
		public void onRvfHotspotDisabled();
	}
	
}
