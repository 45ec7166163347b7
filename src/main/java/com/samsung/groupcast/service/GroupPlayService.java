/*
 * Android foreground service that keeps an ongoing notification while the device runs a hotspot or
 * is joined to a network, and watches hotspot and Wi-Fi broadcasts to end it. Callers use the
 * static StartNBindGroupPlayService, which starts and binds the service and records the connection
 * in static fields, and StopNUnbindGroupPlayService, which unbinds and stops using those fields.
 * onStartCommand registers the two receivers and picks the hotspot or joined notification only
 * when MessagingClient.DefaultInterface is 0, the same case in which onDestroy unregisters them.
 * When the hotspot turns off or Wi-Fi disconnects, the service leaves the foreground and, if a
 * bind is recorded, sends a PendingIntent that brings the main activity back.
 */
package com.samsung.groupcast.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.messaging.MessagingClient;
import com.samsung.groupcast.net.wifi.RvfManager;
import com.samsung.groupcast.net.wifi.WifiUtils;
import com.samsung.groupcast.start.StartActivity;
import com.samsung.groupcast.tablet.TabletMainActivity;

public class GroupPlayService extends Service {

	private String TAG = "GroupPlayService";
	/**
	 * Single notification ID, so each startForeground call replaces the shown notification instead
	 * of adding one.
	 */
	private final int NOTIFICATION = 31337;

	private final IBinder mBinder = new GroupPlayBinder();

	public static final String EXTRA_STARTED_BY_NOTIFICATION = "EXTRA_STARTED_BY_NOTIFICATION";
	public static final String EXTRA_STARTED_BY_EXTERNAL = "EXTRA_STARTED_BY_EXTERNAL";

	/**
	 * Value of the EXTRA_STARTED_BY_EXTERNAL extra from the last start command, 0 if none arrived;
	 * in this class it is only logged.
	 */
	private int mTypeOfExternalApp = 0;

	/**
	 * Static so the static start and stop helpers and callMainActivity on the instance share one
	 * record of the binding; set by StartNBindGroupPlayService and cleared by
	 * StopNUnbindGroupPlayService.
	 */
	private static Intent sServiceIntent = null;
	private static boolean sIsBound = false;
	private static ServiceConnection sConnection = null;

	/**
	 * Local binder: a client in the same process casts the IBinder it receives in
	 * onServiceConnected and calls getService to reach this instance.
	 */
	public class GroupPlayBinder extends Binder {
		public GroupPlayService getService() {
			return GroupPlayService.this;
		}
	}

	/**
	 * Tap target for returning to the app: the tablet or phone main activity, sent as a launcher
	 * MAIN intent with FLAG_ACTIVITY_CLEAR_TOP so activities above an existing instance are
	 * finished. Request code 0 with no flags reuses a matching PendingIntent as it is.
	 */
	private PendingIntent getCallMainActivityForClose() {
		Intent intent;
		Logger.d(TAG, "mTypeOfExternalApp:" + mTypeOfExternalApp);
		if (App.isTablet()) {
			intent = new Intent(GroupPlayService.this, TabletMainActivity.class);
		} else {
			intent = new Intent(GroupPlayService.this, MainActivity.class);
		}
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(GroupPlayService.this, 0, intent, 0);
		return contentIntent;
	}

	/**
	 * Content intent for every notification: launches StartActivity by explicit component in a new
	 * task and marks the launch with EXTRA_STARTED_BY_NOTIFICATION.
	 */
	private PendingIntent getCallStartActivityForResume() {
		Intent intent = new Intent();
		Logger.d(TAG, "mTypeOfExternalApp:" + mTypeOfExternalApp);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(App.getInstance().getApplicationContext()
				.getPackageName(), StartActivity.class.getName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		intent.putExtra(EXTRA_STARTED_BY_NOTIFICATION, true);

		PendingIntent contentIntent = PendingIntent.getActivity(GroupPlayService.this, 0, intent, 0);
		return contentIntent;
	}

	/**
	 * Sends the close intent only while a start-and-bind is recorded, otherwise just logs; a
	 * cancelled PendingIntent is logged and ignored.
	 */
	private void callMainActivity() {
		try {
			if (false == sIsBound) {
				Logger.logCallerInfo("sIsBound is false");
			} else {
				getCallMainActivityForClose().send();
			}
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		Logger.logCallerInfo("---");
		super.onDestroy();
		// Passing true also removes the ongoing notification.
		stopForeground(true);
		// The receivers are only registered for the default interface 0
		if (MessagingClient.DefaultInterface.value() == 0) {
			getApplicationContext().unregisterReceiver(mWifiApReceiver);
			getApplicationContext().unregisterReceiver(mWifiReceiver);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.logCallerInfo("---");
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logCallerInfo("---");
		super.onStartCommand(intent, flags, startId);
		// The external type is overwritten only when the extra is present, so a start without it
		// keeps the earlier value.
		if(intent != null && intent.hasExtra(EXTRA_STARTED_BY_EXTERNAL)) {
			mTypeOfExternalApp = intent.getIntExtra(EXTRA_STARTED_BY_EXTERNAL,0);
		}
		Logger.logCallerInfo("isExtra:" + mTypeOfExternalApp);

		// For any other interface value the service runs with no notification and no receivers.
		if(MessagingClient.DefaultInterface.value() == 0) {
			IntentFilter filter4AP = new IntentFilter(
					"android.net.wifi.WIFI_AP_STATE_CHANGED");
			filter4AP.addAction("android.net.wifi.WIFI_AP_STA_STATUS_CHANGED");
			// Registering for sticky actions delivers their last broadcast at once; both receivers
			// check isInitialStickyBroadcast so that replay never tears the service down.
			getApplicationContext().registerReceiver(mWifiApReceiver,
					filter4AP);

			IntentFilter filter4Wifi = new IntentFilter(
					WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter4Wifi
					.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter4Wifi
					.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter4Wifi
					.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
			filter4Wifi
					.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			filter4Wifi.addAction("android.net.wifi.CONFIGURED_NETWORKS_CHANGE");
			getApplicationContext().registerReceiver(mWifiReceiver,
					filter4Wifi);

			// The current state picks the first notification: an enabled hotspot gets the
			// zero-client text, otherwise the joined-network text.
			if (WifiUtils.getInstance().getWifiManager().isWifiApEnabled()) {
				showNotification(0);
			} else {
				showJoinNotification();
			}
		}

		// If the process is killed, the system does not recreate the service until another start
		// is requested.
		return START_NOT_STICKY;
	}

	/**
	 * Handles hotspot state and client-count broadcasts, matched by literal action strings rather
	 * than SDK constants.
	 */
	private BroadcastReceiver mWifiApReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent
					.getAction())) {
				// Hotspot states: 11 disabled, 13 enabled, 14 failed
				int apState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						14);
				switch (apState) {
				case 13:
					Logger.i("GP_SVC", "WIFI_AP_STATE_ENABLED!");
					break;
				case 11:
					Logger.i("GP_SVC", "WIFI_AP_STATE_DISABLED!");
					// The stop is reported through RvfManager even for the sticky replay; only the
					// teardown below is skipped on replay.
					RvfManager.BroadCastGroupPlayAPStartNStopForTEDC(false);
					if(!isInitialStickyBroadcast()) {
						stopForeground(true);
						callMainActivity();
					}
					break;
				case 14:
					Logger.i("GP_SVC", "WIFI_AP_STATE_FAILED!");
					break;
				default:
					Logger.i("GP_SVC", "UNKNOWN:" + apState);
					break;
				}
			} else if ("android.net.wifi.WIFI_AP_STA_STATUS_CHANGED"
					.equals(intent.getAction())) {
				// NUM carries the connected client count, 0 if missing; for example NUM 2 selects
				// the plural text with count 2, but only while RvfManager reports its hotspot
				// enabled.
				int countOfClient = intent.getIntExtra("NUM", 0);
				Logger.i("GP_SVC", "count:" + countOfClient);
				if (RvfManager.getInstance().isRvfHotspotEnabled()) {
					showNotification(countOfClient);
				}
			}
		}
	};

	/**
	 * Only NETWORK_STATE_CHANGED with a DISCONNECTED state has an effect; other actions and states
	 * are logged or ignored.
	 */
	private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				Logger.i(TAG,
						"WiFi Receiver - WIFI_STATE_CHANGED_ACTION");
				int wifiState = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);

				switch (wifiState) {
				case WifiManager.WIFI_STATE_DISABLING:
					Logger.i(TAG,
							"WiFi Receiver - WIFI_STATE_DISABLING");
					break;

				case WifiManager.WIFI_STATE_DISABLED:
					Logger.i(TAG,
							"WiFi Receiver - WIFI_STATE_DISABLED");

					break;

				case WifiManager.WIFI_STATE_ENABLED:
					Logger.i(TAG,
							"WiFi Receiver - WIFI_STATE_ENABLED");

					break;
				case WifiManager.WIFI_STATE_UNKNOWN:
					Logger.i(TAG,
							"WiFi Receiver - WIFI_STATE_UNKNOWN");
					break;
				}
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				Logger.i(TAG,
						"WiFi Receiver - NETWORK_STATE_CHANGED_ACTION");
				NetworkInfo networkInfo = (NetworkInfo) intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				// Without network info the broadcast is dropped with no teardown.
				if (networkInfo == null)
					return;

				switch (networkInfo.getState()) {
				case CONNECTED:
					Logger.i(TAG,"WiFi Receiver - Connected");
					break;

				case DISCONNECTED:
					Logger.i(TAG,
							"Wifi Receiver - Disconnected");
					// A stale disconnected state delivered when the receiver is registered does
					// not end the service at once.
					if (!isInitialStickyBroadcast()) {
						stopForeground(true);
						callMainActivity();
					}
					break;
				}

			} else if (action
					.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

			} else if (action
					.equals("android.net.wifi.CONFIGURED_NETWORKS_CHANGE")) {

			}
		}
	};

	/**
	 * Builds the hotspot notification and makes the service foreground: a count of 0 or less shows
	 * the set-up text with the SSID, 1 the single-device text, and more the plural text. The
	 * format strings must take the SSID alone, or the count then the SSID, in that order.
	 * Notification.Builder.build needs API 16, which the TargetApi annotation covers.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showNotification(int count) {
		Logger.logCallerInfo("---");
		String apTitle;
		String apStringLine1;
		Notification notification = null;

		if (count > 0) {
			apTitle = getResources().getString(
					R.string.tag_app_name_groupplay_englishOnly);
			if (count == 1) {
				apStringLine1 = String
						.format(getResources()
								.getString(
										R.string.quick_panel_device_connected),
								WifiUtils.getInstance().getWifiSSID());
			} else {
				apStringLine1 = String
						.format(getResources()
								.getString(
										R.string.quick_panel_devices_connected),
								count, WifiUtils.getInstance().getWifiSSID());
			}

			Logger.i("GP_SVC", apTitle);

			notification = new Notification.Builder(this)
					.setContentTitle(apTitle)
					.setContentText(apStringLine1)
					.setSmallIcon(R.drawable.stat_sys_group_play_ap)
					.setContentIntent(getCallStartActivityForResume())
					.build();

		} else {
			apTitle = getResources().getString(
					R.string.tag_app_name_groupplay_englishOnly);
			apStringLine1 = String.format(getResources().getString(
					R.string.quick_panel_set_mobile_ap),
					WifiUtils.getInstance().getWifiSSID());
			Logger.i("GP_SVC", apTitle);

			notification = new Notification.Builder(this)
					.setContentTitle(apTitle)
					.setContentText(apStringLine1)
					.setSmallIcon(R.drawable.stat_sys_group_play_ap)
					.setContentIntent(getCallStartActivityForResume())
					.build();

		}
		if(notification != null) {
			startForeground(NOTIFICATION, notification);
		}
	}


	/**
	 * Foreground notification for a device joined to another network: same title, icon and tap
	 * target as the hotspot version, with text naming the current SSID.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showJoinNotification() {
		Logger.logCallerInfo("---");
		String apTitle;
		String apStringLine1;
		Notification notification = null;

		apTitle = getResources().getString(
				R.string.tag_app_name_groupplay_englishOnly);

		// "%s" is the SSID
		apStringLine1 = String.format(getResources().getString(
				R.string.tag_presentation_status_connected_to),
				WifiUtils.getInstance().getWifiSSID());


		Logger.i("GP_SVC", apTitle);

		notification = new Notification.Builder(this)
				.setContentTitle(apTitle)
				.setContentText(apStringLine1)
				.setSmallIcon(R.drawable.stat_sys_group_play_ap)
				.setContentIntent(getCallStartActivityForResume())
				.build();
		if(notification != null) {
			startForeground(NOTIFICATION, notification);
		}
	}

	/**
	 * Both starts and binds, so the service outlives the binding until it is explicitly stopped.
	 * Bind flags of 0 omit BIND_AUTO_CREATE, so the bind relies on the startService call just
	 * made. The static intent and connection are overwritten on each call, so only the latest
	 * caller is remembered.
	 */
	public static void StartNBindGroupPlayService(int typeFromExternalApp, ServiceConnection conn) {
		Logger.logCallerInfo("---");
		sServiceIntent = new Intent(App.getInstance().getApplicationContext(), GroupPlayService.class);
		sServiceIntent.putExtra(EXTRA_STARTED_BY_EXTERNAL, typeFromExternalApp);
		ComponentName svcName;
		svcName = App.getInstance().startService(sServiceIntent);
		Logger.logCallerInfo("startService: " + svcName);
		boolean bindResult = App.getInstance().bindService(
				sServiceIntent, conn, 0);
		Logger.logCallerInfo("bindService: " + bindResult);

		sConnection = conn;
		sIsBound = true;
	}

	/**
	 * A null conn falls back to the remembered connection; unbind failures are logged and ignored,
	 * and the bound record is cleared either way. The service is stopped only if a start was
	 * recorded, and the static intent is then dropped so a second call does nothing.
	 */
	public static void StopNUnbindGroupPlayService(ServiceConnection conn) {
		Logger.logCallerInfo("stopsvc:" + sServiceIntent);
		Logger.logCallerInfo("stopsvc:" + sConnection);
		Logger.logCallerInfo("stopsvc:" + sIsBound);
		if (sIsBound == true) {
			if( conn == null) {
				conn = sConnection;
			}
			if (null != conn ) {
				try {
					App.getInstance().unbindService(conn);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			sIsBound = false;
			sConnection = null;
		}
		if (sServiceIntent != null) {
			boolean b = App.getInstance().stopService(
					sServiceIntent);
			Logger.logCallerInfo("stopsvc b:" + b);
			sServiceIntent = null;
		}
	}

}
