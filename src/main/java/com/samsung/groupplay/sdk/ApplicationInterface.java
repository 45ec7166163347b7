/*
 * Lets another app query and launch GroupPlay from its own Context. isRunning scans running tasks
 * for the GroupPlay package, and hasSession asks the bound state service over its remote
 * interface. isHost and isClient infer the role from the Wi-Fi address via getWifiIP, which first
 * requires hasSession. initialize must be called and the asynchronous binding must complete before
 * hasSession can return true; terminate unbinds. startGroupPlay launches GroupPlay by action with
 * extras naming the caller.
 */
package com.samsung.groupplay.sdk;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.groupcast.service.IGroupPlayState;

import java.util.List;

public class ApplicationInterface implements SDKCommon {

	private static final String TAG = ApplicationInterface.class.getName();
	private final Context mContext;
	/**
	 * Remote state interface; null until onServiceConnected runs after binding, and reset to null
	 * when the service disconnects.
	 */
	private IGroupPlayState mState;
	/**
	 * Guards bind and unbind so initialize and terminate act only on a change of state; repeated
	 * calls are no-ops.
	 */
	private boolean bInit = false; 
	
	/**
	 * Task found by the last matching isRunning call; it is kept when later calls find nothing.
	 */
	private RunningTaskInfo mGroupPlayTask;
	
	
	private static final String GP_PACKAGE_NAME = "com.samsung.groupcast";
	private static final String GP_STATE_SERVICE = "com.samsung.groupcast.service.GroupPlayState";	
	private static final String INTENT_GP_FOR_EXTERNAL = "com.samsung.groupcast.action.SEND_GPSDK";
	
	/**
	 * Compared against in isHost and isClient, and also substituted by getWifiIP when Wi-Fi
	 * reports a zero address.
	 */
	public static final String WIFI_AP_HOST_IP = "192.168.43.1";
	
	/**
	 * Extra keys written by addExtraIntent into the launch intent.
	 */
	public static final String KEY_IS_START_FROM_GPSDK = "APPLICATION_INTERFACE_IS_START_FROM_GPSDK";  
	public static final String KEY_TYPE = "APPLICATION_INTERFACE_TYPE";
	public static final String KEY_NEXT_ACTION = "APPLICATION_INTERFACE_NEXT_ACTION";
	
	
	public static final String KEY_BACKGROUND_BITMAP="APPLICATION_INTERFACE_BACKGROUND_BITMAP";
	
	/**
	 * Values for the KEY_TYPE extra; startGroupPlay sends TYPE_DEFAULT.
	 */
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_CREATE = 1;
	public static final int TYPE_JOIN = 2;
	
	public ApplicationInterface(Context context) {
		Log.d(TAG,"[ApplicationInterface]");
		mContext = context;
	}


	/**
	 * Whether a groupplay.apk task is among the running tasks.
	 * 
	 * @return true or false
	 */
	public boolean isRunning() {
		Log.d(TAG, "[isRunning]");

		boolean bRet = false;
		List<RunningTaskInfo> recentTasks = null;

		if (mContext != null) {
			ActivityManager am = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE asks for every running task; the first whose base activity belongs
			// to the GroupPlay package wins and is cached.
			recentTasks = am.getRunningTasks(Integer.MAX_VALUE);
			for (RunningTaskInfo task : recentTasks) {
				if (task.baseActivity.getPackageName()
						.equals(GP_PACKAGE_NAME)) {
					Log.d(TAG, "[isRunning] Found GroupPlay task - id : "
							+ task.id + ", TopActivity : " + task.topActivity);
					mGroupPlayTask = task;
					bRet = true;
					break;
				}
			}

			Log.d(TAG, (bRet ? "[isRunning] running" : "[isRunning] not running"));
		} else {
			Log.d(TAG, "[isRunning] Context is null");
		}
		return bRet;
	}
	
	
	
	public void initialize() {
		Log.d(TAG,"[initialize]");
		if(bInit == false) {
			// Binding is asynchronous, so mState stays null and hasSession returns false until
			// onServiceConnected has run.
			bind();
			bInit = true;
		}
	}
	
	public void terminate() {
		Log.d(TAG,"[terminate]");
		if(bInit == true) {
			unbind();
			bInit = false;
		}
	}
	
	private void bind() {
		Log.d(TAG,"[bind]");
		final Intent intent = new Intent(GP_STATE_SERVICE);
		// BIND_AUTO_CREATE starts the state service if it is not running; the intent names the
		// service by its action within the GroupPlay package (Android 5 binds explicit intents only).
		intent.setPackage(GP_PACKAGE_NAME);
		mContext.bindService(intent, servConn, Context.BIND_AUTO_CREATE);
	}
	
	private void unbind() {
		Log.d(TAG,"[unbind]");
		mContext.unbindService(servConn);
	}
	
	private final ServiceConnection servConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG,"[onServiceDisconnected]");
			mState = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG,"[onServiceConnected]");
			mState = IGroupPlayState.Stub.asInterface(service);
		}
	};
	
	public boolean hasSession() {
		Log.d(TAG,"[hasSession]");
		boolean bRet = false;
		
		// A session is reported only when the GroupPlay task is running, binding was started and
		// the interface has connected; a RemoteException also yields false.
		if(isRunning() == false) {
			bRet = false;
		} else {
			try {
				if(bInit == true && mState != null) {
					bRet = mState.hasSession();
					if(bRet) Log.d(TAG,"[hasSession] has session");
					else Log.d(TAG,"[hasSession] not has session");
				} else {
					Log.d(TAG,"[hasSession] initialization is not compledted");
				}
			} catch (RemoteException e) {
				Log.d(TAG,"[hasSession] error : " + e.getMessage());
			}
		}
		
		return bRet;
	}	
	
	public boolean isHost() {
		Log.d(TAG,"[isHost]");
		boolean bRet = false;
		
		// Without a session the address is null, so isHost and isClient both return false; with a
		// session exactly one of them is true.
		String myIP = getWifiIP();
		
		if(myIP == null) {
			Log.d(TAG,"[isHost] not host");			
		} else {
			if(myIP.equals(WIFI_AP_HOST_IP)) {
				Log.d(TAG,"[isHost] host");
				bRet = true;
			} else {
				Log.d(TAG,"[isHost] not host");
			}
		}
		
		return bRet;
	}
	
	public boolean isClient() {
		Log.d(TAG,"[isClient]");
		boolean bRet = false;

		String myIP = getWifiIP();
		
		if(myIP == null) {
			Log.d(TAG,"[isClient] not client");									
		} else {
			if(myIP.equals(WIFI_AP_HOST_IP)) {
				Log.d(TAG,"[isClient] not client");
			} else {
				Log.d(TAG,"[isClient] client");	
				bRet = true;
			}
		}
		
		return bRet;
	}
	
	private String getWifiIP() {
		Log.d(TAG,"[getWifiIP]");
		String myIP = null;
		// This runs isRunning and the remote hasSession call, so every isHost or isClient call
		// repeats those checks.
		if(hasSession() == true) {
			WifiManager wifimanager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			int myIPint = wifimanager.getConnectionInfo().getIpAddress(); 
			// A zero Wi-Fi address is reported as the host address, making isHost true in that
			// case.
			if(myIPint == 0) {
				myIP = WIFI_AP_HOST_IP;
			} else {
				myIP = intToIp(myIPint);
			}			
			
		}
		return myIP;
	}
	
    private String intToIp(int i) {
        return (i & 0xFF)+ "." +
	       ((i >> 8) & 0xFF) + "." +
	       ((i >> 16) & 0xFF) +
	       "." + (i >> 24 & 0xFF);
    }
    
	
	public void startGroupPlay() {
		Log.d(TAG,"[startGroupPlay]");

		try {
			Intent appLauchIntent = new Intent(INTENT_GP_FOR_EXTERNAL);

    		// The caller's package name goes in as the next action, and the type as TYPE_DEFAULT.
    		addExtraIntent(appLauchIntent, TYPE_DEFAULT, mContext.getPackageName());		    		
    		mContext.startActivity(appLauchIntent);
			
		} catch (Exception e) {
			// Any failure, such as no activity matching the action, is logged and swallowed, so
			// the caller gets no signal.
			Log.d(TAG,"[startGroupPlay] : " + e.getMessage());
		}
	}
	

	private void addExtraIntent(Intent intent, int requestCode, String nextAction) {  
		Log.d(TAG,"[addExtraIntent] - Type : " + requestCode + ", NextAction : " + nextAction);
		intent.putExtra(KEY_IS_START_FROM_GPSDK, true);
		intent.putExtra(KEY_TYPE, requestCode);
		intent.putExtra(KEY_NEXT_ACTION, nextAction);  
		// setFlags replaces all existing flags; FLAG_ACTIVITY_NEW_TASK is required when mContext
		// is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
	

	public RunningTaskInfo getGroupPlayTask() throws NullPointerException {
		// Throws until an isRunning call has found the GroupPlay task.
		if (mGroupPlayTask == null) {
			throw new NullPointerException();
		} else
			return mGroupPlayTask;
	}
	
	
	/************************************************************************
	 * 	SDK Common
	 ************************************************************************/

	@Override
	public int getVersion() {
		return 20200;
	}

	@Override
	public String[] getContactPoint() {
		return new String[] {
				"contact.one@mail.example",
				"contact.two@mail.example",
				"contact.three@mail.example"
				};
	}
	
	
}
