/*
 * Runs a singleton that turns the device's Wi-Fi hotspot on and off and tracks its state through a
 * broadcast receiver registered at construction. setRvfHotspotEnable starts a worker thread that
 * first switches off client Wi-Fi or a hotspot already running. That thread blocks on the shared
 * mCheckingObject monitor until the receiver sees the matching DISABLED broadcast and calls
 * notify, then enables the hotspot with getWifiConfig and schedules a keep-alive chain on
 * SideWorkingQueue. The receiver advances mRvfHotspotState, fires listener callbacks, and on a
 * final disable restores the user's earlier Wi-Fi and unregisters itself. releaseRvfHotspot turns
 * the hotspot off and resets the mode to RVF_MODE_DEFAULT.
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
import com.samsung.groupcast.application.SideWorkingQueue;

import java.lang.reflect.Field;
import java.util.Arrays;

public class WifiAPUtils {
    public final static String WIFIAP_POWER_MODE_ALARM = "android.net.wifi.wifiap_power_mode_alarm";
    public final static String WIFIAP_POWER_MODE_ALARM_OPTION = "wifiap_power_mode_alarm_option";

    public final static int WIFI_TETHERING = 0;
    public final static int MHS_REQUEST = 0;
    public final static int RVF_MODE_DEFAULT = 0;
    public final static int RVF_MODE_NO_NAT = 1;
    public final static int RVF_MODE_NAT = 2;
    
    public final static int WIFIAP_POWER_MODE_ALARM_UNKNOWN = 3;

	public final static int WIFIAP_POWER_MODE_ALARM_START = 0;
	public final static int WIFIAP_POWER_MODE_ALARM_EXPIRE = 1;
	public final static int WIFIAP_POWER_MODE_ALARM_STOP = 2;
	public final static int WIFIAP_POWER_MODE_VALUE_CHANGED = 4;

	protected static final int RVF_HOTSPOT_ENABLING_STARTED = 0;
	protected static final int RVF_HOTSPOT_DISABLING_STARTED = 1;
	protected static final int RVF_HOTSPOT_DISABLED = 2;
	protected static final int RVF_HOTSPOT_ENABLING = 3;
	protected static final int RVF_HOTSPOT_ENABLED = 4;
	protected static final int RVF_HOTSPOT_DISABLING = 5;
	protected static final int RVF_HOTSPOT_FAILED = 6;

    public final static String GROUP_PLAY_AP_IDENTIFIER = "[GPCAST]";
    public final static String GROUP_PLAY_AP_PREFIX = "GroupPlay-";
    public final static String GROUP_PLAY_AP_SUFFIX = "P-";   

    public final static int DEFAULT_WIFIAP_TIMEOUT = 600; // 600 seconds
    
	/**
	 * Created eagerly when the class loads, so App.getInstance() must already return a usable
	 * context, and the receiver is registered from that moment.
	 */
	private static WifiAPUtils mRvfManager = new WifiAPUtils(App.getInstance());
	/**
	 * Volatile because the worker thread writes it in enableWifiAP and disableWifiAP while the
	 * receiver reads and writes it on the main thread.
	 */
	protected static volatile int mRvfHotspotState = RVF_HOTSPOT_DISABLED;
	private final Context mContext;
	private final int RVF_MODE_PROVISIONING_FEATURE_TYPE = 1; 
	public interface OnRvfHotspotChangeListener {
		void onRvfHotspotDisabling();
		void onRvfHotspotDisabled();
		void onRvfHotspotEnabled();
	}
	
	private OnRvfHotspotChangeListener mOnRvfHotspotChangeListener;

	private WifiManager mWifiManager;

	/**
	 * The Wi-Fi and hotspot states are captured when setRvfHotspotEnable's thread starts. The
	 * receiver uses mUserWifiState to decide whether to turn Wi-Fi back on after the hotspot is
	 * disabled.
	 */
	private int mUserWifiState = WifiManager.WIFI_STATE_DISABLED;

	private int mUserWifiApState = WifiManager.WIFI_AP_STATE_DISABLED;
	
	private int mNATModeForRVFMode = RVF_MODE_NAT;
	
	private String[] mProvisionApp;
	
	/**
	 * mCheckingObject is the one monitor both waits use. The two volatile fields point at it only
	 * while a wait is pending, which tells the receiver whether someone needs a notify and, for
	 * the hotspot, whether a disable is the first half of a restart.
	 */
	protected Object mCheckingObject = new Object();
	protected volatile Object mApCheckingObject = null;
	protected volatile Object mWifiCheckingObject = null;
	
	/**
	 * Set true when enableWifiAP's enable call succeeds and false by releaseRvfHotspot;
	 * setRvfHotspotEnable returns it.
	 */
	private boolean mIsTetherCheckCompleted = false;
	private boolean mProtected = false;

	private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				Logger.logCallerInfo("WiFi Receiver - WIFI_STATE_CHANGED_ACTION");

				int wifiState = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_DISABLED);

				switch (wifiState) {
					case WifiManager.WIFI_STATE_DISABLING:
						Logger.logCallerInfo("WiFi Receiver - WIFI_STATE_DISABLING");
						break;
	
					case WifiManager.WIFI_STATE_ENABLING:
						Logger.logCallerInfo("WiFi Receiver - WIFI_STATE_ENABLING");
						break;
	
					case WifiManager.WIFI_STATE_DISABLED:
						Logger.logCallerInfo("WiFi Receiver - WIFI_STATE_DISABLED");
						// disableWifi's wait releases the monitor, so this block can acquire it
						// and wake the worker thread.
						if(mWifiCheckingObject != null) {
							synchronized(mWifiCheckingObject) {
								mWifiCheckingObject.notify();
								Logger.logCallerInfo("WiFi Receiver - Wifi checking completed");
							}
						}
						break;
	
					case WifiManager.WIFI_STATE_ENABLED:
						Logger.logCallerInfo("WiFi Receiver - WIFI_STATE_ENABLED");
						if (getRVFMode() == RVF_MODE_NAT || getRVFMode() == RVF_MODE_NO_NAT) {
							Logger.logCallerInfo("WiFi Receiver - IS RVFMODE IN WIFI_STATE_ENABLED");
						}
						break;
							
					case WifiManager.WIFI_STATE_UNKNOWN:
						Logger.logCallerInfo("WiFi Receiver - WIFI_STATE_UNKNOWN");
						break;
				}
				
			} else if (action.equals(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)) {
				Logger.logCallerInfo("WiFi Receiver - WIFI_AP_STATE_CHANGED_ACTION");

				int apState = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_AP_STATE,
						WifiManager.WIFI_AP_STATE_DISABLED);

				switch (apState) {
					case WifiManager.WIFI_AP_STATE_DISABLING:
						Logger.logCallerInfo("WiFi Receiver - WIFI_AP_STATE_DISABLING, RvfHotspotState : "+mRvfHotspotState);
						
						// Acts only when the state is DISABLING_STARTED or ENABLED; from any other
						// state, such as DISABLED or FAILED, this broadcast changes nothing.
						if(mRvfHotspotState == RVF_HOTSPOT_DISABLING_STARTED || mRvfHotspotState == RVF_HOTSPOT_ENABLED){
							BroadCastGroupPlayAPStartNStopForTEDC(false);
	
							if (mOnRvfHotspotChangeListener != null) {
								mOnRvfHotspotChangeListener.onRvfHotspotDisabling();
							}
	
							mRvfHotspotState = RVF_HOTSPOT_DISABLING;
						}
						break;
	
					case WifiManager.WIFI_AP_STATE_ENABLING:
						Logger.logCallerInfo("WiFi Receiver - WIFI_AP_STATE_ENABLING, RvfHotspotState : "+mRvfHotspotState);
						mRvfHotspotState = RVF_HOTSPOT_ENABLING;
						break;
	
					case WifiManager.WIFI_AP_STATE_DISABLED:
						Logger.logCallerInfo("WiFi Receiver - WIFI_AP_STATE_DISABLED, RvfHotspotState : "+mRvfHotspotState);
						// A non-null mApCheckingObject means disableWifiAP is waiting as the first
						// half of a restart. In that case the user's Wi-Fi is not restored, no
						// disabled callback fires, and the receiver stays registered for the
						// enable that follows.
						boolean isRestarting = mApCheckingObject != null;
						
						if(mApCheckingObject != null) {
							synchronized(mApCheckingObject) {
								mApCheckingObject.notify();
								Logger.logCallerInfo("WiFi Receiver - Ap checking completed");
							}
						}
						
						// Example: after releaseRvfHotspot the state goes to DISABLING_STARTED,
						// then to DISABLING on the DISABLING broadcast, so this branch runs on
						// DISABLED. A DISABLED arriving straight from ENABLING skips it.
						if (mRvfHotspotState == RVF_HOTSPOT_DISABLING && !isRestarting) {
							Logger.logCallerInfo("mUserWifiState:"+mUserWifiState);
							
							// Turn wifi back on if the user had it on before the hotspot started
							if ((mUserWifiState == WifiManager.WIFI_STATE_ENABLED || mUserWifiState == WifiManager.WIFI_STATE_ENABLING)
									&& !mWifiManager.isWifiEnabled()
									&& !Environment.isAirplaneModeOn(mContext)) {
								Logger.logCallerInfo("wifi on");
								mWifiManager.setWifiEnabled(true);
							}
	
							if (mOnRvfHotspotChangeListener != null) {
								mOnRvfHotspotChangeListener.onRvfHotspotDisabled();
							}
							// After this the class gets no further broadcasts until
							// setRvfHotspotEnable registers the receiver again.
							unregisterReceiver();
						}
	
						mRvfHotspotState = RVF_HOTSPOT_DISABLED;
						break;
	
					case WifiManager.WIFI_AP_STATE_ENABLED:
						Logger.logCallerInfo("WiFi Receiver - WIFI_AP_STATE_ENABLED, RvfHotspotState : "+mRvfHotspotState);
						// Notifies only on the step from ENABLING to ENABLED, so a repeated
						// ENABLED broadcast does not call onRvfHotspotEnabled twice.
						if (mRvfHotspotState == RVF_HOTSPOT_ENABLING) {
							if (mOnRvfHotspotChangeListener != null) {
								mOnRvfHotspotChangeListener.onRvfHotspotEnabled();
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

	private WifiAPUtils(Context context) {
		mContext = context;
		// registerReceiver also fetches mWifiManager, so every method that uses it depends on this
		// call.
		registerReceiver();
	}
	
	public static WifiAPUtils getInstance() {
		return mRvfManager;
	}
	
	private void unregisterReceiver() {
		if (mContext != null) {
			try {
				// Unregistering a receiver that is not registered throws IllegalArgumentException;
				// logging it lets this be called in any state.
				mContext.unregisterReceiver(mWifiReceiver);
			} catch (IllegalArgumentException e) {
				Logger.logCallerInfo(e.getMessage());
			}
		}
	}

	private void registerReceiver() {
        mWifiManager = (WifiManager) App.getInstance().getSystemService(Context.WIFI_SERVICE);
		IntentFilter filter = new IntentFilter(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
		filter.addAction("com.samsung.android.net.wifi.WIFI_AP_STA_STATUS_CHANGED");
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mContext.registerReceiver(mWifiReceiver, filter);
	}

	public String[] getProvisionApp(){
		return mProvisionApp;
	}
	
	/**
	 * Always picks RVF_MODE_NO_NAT and reports that no provisioning is needed, so a later
	 * enableWifiAP passes that mode to setRVFMode.
	 */
	public boolean isProvisioningNeeded() {
		Logger.logCallerInfo("always NO NAT for RVF");
        setNATModeForRVFMode(RVF_MODE_NO_NAT);
        return false;
	}
	
	public void startProvisioning() {
		Intent intent = new Intent(Intent.ACTION_MAIN);	
		intent.setClassName(mProvisionApp[0], mProvisionApp[1]);
		intent.putExtra("type", 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	}

	public void setNATModeForRVFMode(int mode) {
		mNATModeForRVFMode = mode;
	}

	public int getNATModeForRVFMode() {
		return mNATModeForRVFMode;
	}

	private int setRVFMode(int mode) {
		// Packs the mode into a Bundle on a Message and passes it to WifiUtils.callSECApi; the
		// result stays -1 if that call raises NoSuchMethodError.
		int ret = -1;
		Bundle data = new Bundle();
		Logger.logCallerInfo("RVFMode:" + mode);
		data.putInt("mode", mode);
		Message msg = new Message();
		msg.what = 27;
		msg.obj = data;
		try {
			ret = WifiUtils.callSECApi(mWifiManager, msg);
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
		}
	
		return ret;
	}
	
	private int getRVFMode() {
		// Follows the same message path as setRVFMode with no payload. The -1 left on
		// NoSuchMethodError matches neither RVF_MODE_NAT nor RVF_MODE_NO_NAT, so
		// isRvfHotspotEnabled reads it as off.
		int ret = -1;
	
		Message msg = new Message();
		msg.what = 28;
		try {
			ret = WifiUtils.callSECApi(mWifiManager, msg);
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
		}
	
		return ret;
	}
	
	
	public static String getRvfHotspotSSID(){
		String ssid = String.format("%s%s",
			GROUP_PLAY_AP_PREFIX,
			Environment.getUserName());
		
		// An SSID is limited to 32 bytes, measured here in the default charset, UTF-8 on Android.
		// Cutting at byte 32 can split a multi-byte character, which decodes to a 3-byte U+FFFD
		// and pushes the length back over, so the loop trims characters until it fits. Example:
		// the 10-byte prefix plus twelve 3-byte characters is 46 bytes. The cut keeps seven whole
		// characters and one stray byte, which decodes to 34 bytes, and one trim leaves 31.
		if (ssid.getBytes().length > 32) {
			ssid = new String(Arrays.copyOf(ssid.getBytes(), 32));
			while(ssid.getBytes().length > 32){
				ssid = ssid.substring(0, ssid.length()-1);
			}
		}

		return ssid;
	}
	
	public static String getRvfHotspotSSID(boolean isProtected){
		// Works like the overload above, but inserts GROUP_PLAY_AP_SUFFIX after the prefix when
		// isProtected is set, which leaves two fewer bytes for the user name.
		String ssid = String.format("%s%s%s",
			GROUP_PLAY_AP_PREFIX,
			(isProtected ? GROUP_PLAY_AP_SUFFIX : ""),
			Environment.getUserName());

		if (ssid.getBytes().length > 32) {
			ssid = new String(Arrays.copyOf(ssid.getBytes(), 32));
			while(ssid.getBytes().length > 32){
				ssid = ssid.substring(0, ssid.length()-1);
			}
		}
		
		return ssid;
	}


	public void setProtected(boolean isProtected){
		mProtected = isProtected;
	}
	
	public boolean isProtected(){
		return mProtected;
	}
	
	private WifiConfiguration getWifiConfig() {
		WifiConfiguration wifiConfig = new WifiConfiguration();
		// Reads mProtected, so setProtected must be called before the hotspot is enabled for the
		// SSID to carry the suffix.
		wifiConfig.SSID = getRvfHotspotSSID(mProtected);
		wifiConfig.preSharedKey = "GroupCast";
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
	
		// vendorIE is looked up by reflection because a given WifiConfiguration may not have it;
		// when it is missing or inaccessible, the config is returned without it.
		try {
			Field vendorIE = wifiConfig.getClass().getField(
					"vendorIE");
			vendorIE.setInt(wifiConfig, 0x10);
		} catch (NoSuchFieldException e) {
			Logger.logCallerInfo("getWifiConfig() NoSuchFieldException thrown");
		} catch (IllegalArgumentException e) {
			Logger.logCallerInfo("getWifiConfig() IllegalArgumentException thrown");
		} catch (IllegalAccessException e) {
			Logger.logCallerInfo("getWifiConfig() IllegalAccessException thrown");
		}
	
		return wifiConfig;
	}
	
	/**
	 * This blocks for at most DEFAULT_WIFIAP_TIMEOUT seconds or until the DISABLED broadcast
	 * arrives. It then continues either way.
	 */
	private void disableWifiAP() {
		mRvfHotspotState = RVF_HOTSPOT_DISABLING_STARTED;
		// The lock is published first so the receiver can tell this restart apart from a final
		// disable. setWifiApEnabled is called while the monitor is held, so a DISABLED broadcast
		// that arrives early blocks at the receiver's synchronized block until wait releases it,
		// and the notify cannot be lost.
		mApCheckingObject = mCheckingObject;
		if(mApCheckingObject != null) {
			synchronized(mApCheckingObject) {
				WifiUtils.setWifiApEnabled(mWifiManager, null, false);
				Logger.logCallerInfo("setRvfHotspotEnable - User hotspot ap set to disable");
				try {
					mApCheckingObject.wait(DEFAULT_WIFIAP_TIMEOUT * 1000L);
					mApCheckingObject = null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// Notifies the system that the hotspot power mode value changed
	private void setWifiApTimeOut(int sec) {
		Logger.i("WifiAPUtils", "setWifiApTimeOut, sec = "+sec);
		
		Intent intent = new Intent(WifiAPUtils.WIFIAP_POWER_MODE_ALARM);
		intent.putExtra("wifiap_power_mode_alarm_option", WIFIAP_POWER_MODE_VALUE_CHANGED);
		App.getInstance().sendBroadcast(intent);
	}
	
	// Periodically keeps the hotspot alive while it is enabled
	private void keepAliveWifiAP() {
		// The chain ends by itself once the hotspot is off or the mode no longer reads as NAT or
		// NO_NAT.
		if (isRvfHotspotEnabled()) {
			// repeats every 540 seconds
			setWifiApTimeOut(DEFAULT_WIFIAP_TIMEOUT);
			SideWorkingQueue.postDelayed(new Runnable() {
				@Override public void run() {	
					keepAliveWifiAP();
				}
			}, 540 * 1000);
		}
	}
	
	private void enableWifiAP() {
		// The mode is set before the hotspot is started, and the start broadcast goes out before
		// the enable call whether or not that call succeeds.
		setRVFMode(mNATModeForRVFMode);
		mRvfHotspotState = RVF_HOTSPOT_ENABLING_STARTED;
		BroadCastGroupPlayAPStartNStopForTEDC(true);
		if (WifiUtils.setWifiApEnabled(mWifiManager, getWifiConfig(), true)) {
			mIsTetherCheckCompleted = true;
		}
		
		// start the keep-alive cycle one minute after enabling
		SideWorkingQueue.postDelayed(new Runnable() {
			@Override public void run() {	
				keepAliveWifiAP();
			}
		}, 60 * 1000);
	}
	
	private void disableWifi() {
		// Unlike disableWifiAP, this wait has no timeout, so the worker thread stays blocked until
		// the receiver sees WIFI_STATE_DISABLED.
		mWifiCheckingObject = mCheckingObject;
		if(mWifiCheckingObject != null) {
			synchronized(mWifiCheckingObject) {
				mWifiManager.setWifiEnabled(false);
				try {
					mWifiCheckingObject.wait();
					mWifiCheckingObject = null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public boolean setRvfHotspotEnable() {
		// Runs on its own thread because disableWifi and disableWifiAP block until a broadcast
		// arrives, and the receiver handles broadcasts on the main thread.
		Thread hotspotCheckingThread = new Thread(new Runnable() {
			@Override public void run() {	
				mUserWifiApState = mWifiManager.getWifiApState();
				mUserWifiState = mWifiManager.getWifiState();
				Logger.logCallerInfo("mUserWifiApState:"+mUserWifiApState);
				Logger.logCallerInfo("mUserWifiState:"+mUserWifiState);
				// A hotspot that is off, turning off or failed needs only client Wi-Fi switched
				// off first. One that is on or starting is cycled off and on again so it runs with
				// this class's configuration and mode.
				switch(mUserWifiApState) {
					case WifiManager.WIFI_AP_STATE_DISABLING:
					case WifiManager.WIFI_AP_STATE_DISABLED:
					case WifiManager.WIFI_AP_STATE_FAILED:
										
						if(mUserWifiState == WifiManager.WIFI_STATE_ENABLED || mUserWifiState == WifiManager.WIFI_STATE_ENABLING) {
							Logger.logCallerInfo("setRvfHotspotEnable - User wifi enabled, set to disable");
							disableWifi();
						}
						
						enableWifiAP();
						break;
									
					case WifiManager.WIFI_AP_STATE_ENABLING:
					case WifiManager.WIFI_AP_STATE_ENABLED:
						Logger.logCallerInfo("setRvfHotspotEnable - User hotspot has been enabled");
						//1. disableWifiAp
						disableWifiAP();
						
						//2. enableWifiAp
						enableWifiAP();
						break;
				}
			}
		});
		
		// Re-registering makes sure the receiver is active even if an earlier disable unregistered
		// it, without registering it twice.
		unregisterReceiver();
		registerReceiver();
		hotspotCheckingThread.setName("HotspotCheckingThread");
		hotspotCheckingThread.start();
				
		// Read right after start, before the worker necessarily reaches enableWifiAP, so the value
		// can come from an earlier call.
		return mIsTetherCheckCompleted;
	}

	public void releaseRvfHotspot() {
		BroadCastGroupPlayAPStartNStopForTEDC(false);
		// The state moves to DISABLING_STARTED only if the disable call reports success. That
		// state lets the receiver's DISABLING branch fire onRvfHotspotDisabling and then run the
		// disabled cleanup.
		if (WifiUtils.setWifiApEnabled(mWifiManager, null, false)) {
			mRvfHotspotState = RVF_HOTSPOT_DISABLING_STARTED;
		}
		//disable RVF
		setRVFMode(RVF_MODE_DEFAULT);
		mIsTetherCheckCompleted = false;
	}
	
	public void setOnRvfHotspotChangeListener(OnRvfHotspotChangeListener onRvfHotspotChangeListener) {
		mOnRvfHotspotChangeListener = onRvfHotspotChangeListener;
	}
	
	public OnRvfHotspotChangeListener getOnRvfHotspotChangeListener(){
		return mOnRvfHotspotChangeListener;
	}

	public boolean isRvfHotspotEnabled(){
		if(mWifiManager.isWifiApEnabled() && (getRVFMode() == RVF_MODE_NAT || getRVFMode() == RVF_MODE_NO_NAT)){
			Logger.logCallerInfo("isRvfHotspotEnabled() returns true");
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Sends an action-only broadcast on enable, on the hotspot's DISABLING step and on release, so
	 * a stop can be sent more than once for one hotspot session.
	 */
	public static void BroadCastGroupPlayAPStartNStopForTEDC(boolean bIsStart){
		Intent intent = new Intent();
		Logger.logCallerInfo("isStart:"+bIsStart);
		
		if(bIsStart){
			intent.setAction("com.TEDC.GROUPPLAY_STARTED");
		}else{
			intent.setAction("com.TEDC.GROUPPLAY_STOPPED");
		}
		App.getInstance().getApplicationContext().sendBroadcast(intent);
	}
}
