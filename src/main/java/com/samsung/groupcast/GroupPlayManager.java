/*
 * Two-way broadcast messaging between an external app and GroupPlay, carried on Android intents
 * and guarded by the GROUPPLAY permission. The send methods pack their fields into a Bundle stored
 * under MSG_BUNDEL and broadcast it with the action taken from MessageType. The constructor builds
 * two receivers and their filters. One serves the external app and passes GP_SERVICE to
 * GroupPlayEventHandler; the other serves the GroupPlay side and decodes REGISTER, UPDATE and
 * UNREGISTER into ExternalEventHandler calls. A receiver is registered only through
 * gpRegisterListener or extRegisterListener, which also set its handler; the matching un* methods
 * clear the handler and unregister.
 */
package com.samsung.groupcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.samsung.groupcast.application.Logger;

public class GroupPlayManager
{   
	public static String TAG_PACKET = "GroupPlayBandpkt";
	public static String TAG_LOG    = "GroupPlayBandLog";
	
	//@formatter:off
	

	private Context mContext;

	/**
	 * Bundle keys shared by senders and receivers; both sides must use the same strings or the
	 * values read back as null.
	 */
	public static class EXTRA{
	
		public static final String MSG_BUNDEL      = "com.samsung.groupcast.extra.MSG_BUNDEL";
		public static final String PACKAGE_NAME    = "com.samsung.groupcast.extra.PACKAGE_NAME";	
		public static final String CAPABILITY_INFO = "com.samsung.groupcast.extra.CAPABILITY_INFO";
		public static final String STATUS_INFO     = "com.samsung.groupcast.extra.STATUS_INFO";
		public static final String SCREEN_ID       = "com.samsung.groupcast.extra.SCREEN_ID";
		
		public static final String SESSION_SUMMARY = "com.samsung.groupcast.extra.SESSION_SUMMARY";
		public static final String SESSION_PIN     = "com.samsung.groupcast.extra.SESSION_PIN";
	};

	/**
	 * Intent action strings; each MessageType constant carries one of these, and the receiver
	 * filters match on the same values.
	 */
	public static final String GP_REGISTER       = "com.samsung.groupcast.action.GP_REGISTER";
	public static final String GP_UPDATE         = "com.samsung.groupcast.action.GP_UPDATE";
	public static final String GP_SERVICE        = "com.samsung.groupcast.action.GP_SERVICE";
	public static final String GP_NETWORK_STATUS = "com.samsung.groupcast.action.GP_NETWORK_STATUS";
	public static final String GP_UNREGISTER     = "com.samsung.groupcast.action.GP_UNREGISTER";
	
	//@formatter:on

	public enum MessageType
	{
		/**
		 * Each constant keeps its action string, which sendMessage uses as the Intent action.
		 */
		REGISTER(GP_REGISTER), UPDATE(GP_UPDATE), SERVICE(GP_SERVICE), NETWORK_STATUS(
				GP_NETWORK_STATUS), UNREGISTER(GP_UNREGISTER);

		String intent_string;

		MessageType(String name)
		{
			intent_string = name;
		}

		String getString()
		{
			return intent_string;
		}
	}

	/**
	 * bundle may be null, as sendUnRegister passes; it is nested under MSG_BUNDEL rather than
	 * spread into the intent's top-level extras.
	 */
	private void sendMessage(MessageType type, Bundle bundle)
	{
		Intent intent = new Intent(type.getString());
		intent.putExtra(EXTRA.MSG_BUNDEL, bundle);
		// The permission argument limits delivery to receivers whose app holds GROUPPLAY.
		mContext.sendBroadcast(intent, Manifest.permission.GROUPPLAY);
	}

	public void sendUnRegister()
	{
		Logger.d(TAG_LOG,"[EXT_APP]send : UNREGISTER");
		// No payload is sent; the UNREGISTER branch of the receiver reads nothing from the intent
		// beyond its action.
		sendMessage(MessageType.UNREGISTER, null);
	}

	public void sendRegister(String packageName, String capability_info)
	{
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA.PACKAGE_NAME, packageName);
		bundle.putString(EXTRA.CAPABILITY_INFO, capability_info);
		
		sendMessage(MessageType.REGISTER, bundle);
		Logger.d(TAG_LOG,  "[EXT_APP]send : REGISTER");
		Logger.d(TAG_PACKET, "     PACKAGE_NAME :" + packageName);
		Logger.d(TAG_PACKET, "     CAPABILITY_INFO :" + capability_info);
	}
	
	/**
	 * Bundle accepts null strings, so a null status_info (as before setStatusInfo in
	 * ExternalActivity) is sent as-is.
	 */
	public void sendUpdate(String packageName, String status_info, String screenId)
	{
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA.PACKAGE_NAME, packageName);
		bundle.putString(EXTRA.STATUS_INFO, status_info);
		bundle.putString(EXTRA.SCREEN_ID, screenId);
		sendMessage(MessageType.UPDATE, bundle);
		Logger.d(TAG_LOG,  "[EXT_APP]send : UPDATE");
		Logger.d(TAG_PACKET, "     PACKAGE_NAME :" + packageName);
		Logger.d(TAG_PACKET, "     STATUS_INFO :" + status_info);
		Logger.d(TAG_PACKET, "     SCREEN_ID :" + screenId);
	}
	
	public interface GroupPlayEventHandler {
		public void onGpService(String screenID);
	}
	
	private GroupPlayEventHandler       mGroupPlayEventHandler;
	private BroadcastReceiver           mGroupPlayActionReceiver;
	private IntentFilter                mGroupPlayActionFilter;
	
	public GroupPlayManager(Context c) {
		mContext = c;
	
		// Receiver for the external-app side; only GP_SERVICE reaches the handler, and
		// GP_NETWORK_STATUS passes the filter but is ignored.
		mGroupPlayActionReceiver = new BroadcastReceiver() {
		@Override
			public void onReceive(Context context, Intent intent) {
				
				// Broadcasts that arrive after unGpRegisterListener has cleared the handler are
				// logged and dropped.
				if (mGroupPlayEventHandler == null) {
					Logger.d(TAG_LOG,"[EXT_APP]Error : GPMessageManager.mListener is NULL");
					return;
				}

				if (intent.getAction().equals(GroupPlayManager.GP_SERVICE)) {
					Logger.d(TAG_LOG,"[EXT_APP]receive : GP_SERVICE");
					// The screen id is read from the intent's top-level extras, not from a nested
					// MSG_BUNDEL bundle as sendMessage builds it.
					String screenId = intent.getExtras().getString(
							GroupPlayManager.EXTRA.SCREEN_ID);
					mGroupPlayEventHandler.onGpService(screenId);
				}
			}
		};
	
		mGroupPlayActionFilter = new IntentFilter();
		mGroupPlayActionFilter.addAction(GroupPlayManager.GP_NETWORK_STATUS);
		mGroupPlayActionFilter.addAction(GroupPlayManager.GP_SERVICE);

		// Receiver for the GroupPlay side; it reads the MSG_BUNDEL layout that sendRegister and
		// sendUpdate produce.
		mExternalActionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (mExternalEventHandler == null) {
					Logger.d(TAG_LOG,"[GP]Error : ExtMessageManager.mExtListener is NULL");
					return;
				}

				if (intent.getAction().equals(GroupPlayManager.GP_REGISTER)) {
					// The same keys as sendRegister are read, so the handler gets back exactly the
					// packageName and capability string that were sent.
					Bundle b = intent.getBundleExtra(GroupPlayManager.EXTRA.MSG_BUNDEL);
					String packageName = b.getString(GroupPlayManager.EXTRA.PACKAGE_NAME);
					String Capability_info = b.getString(GroupPlayManager.EXTRA.CAPABILITY_INFO);
					mExternalEventHandler.onGpRegister(packageName, Capability_info);
				} else if (intent.getAction().equals(
						GroupPlayManager.GP_UPDATE)) {
					Bundle b = intent.getBundleExtra(GroupPlayManager.EXTRA.MSG_BUNDEL);
					String packageName = b.getString(GroupPlayManager.EXTRA.PACKAGE_NAME);
					String status_info = b.getString(GroupPlayManager.EXTRA.STATUS_INFO);
					String screen_id = b.getString(GroupPlayManager.EXTRA.SCREEN_ID);
					Logger.d("GroupPlayBandLog","[GP]receive : GP_UPDATE");
					mExternalEventHandler.onGpUpdate(packageName, status_info, screen_id);
				} else if (intent.getAction().equals(GroupPlayManager.GP_UNREGISTER)) {
					Logger.d("GroupPlayBandLog","[GP]receive : GP_UNREGISTER");
					// UNREGISTER carries no package name, so the handler cannot tell which app
					// left.
					mExternalEventHandler.onGpunRegister();
				}
			}
		};

		mExternalActionFilter = new IntentFilter();
		mExternalActionFilter.addAction(GroupPlayManager.GP_REGISTER);
		mExternalActionFilter.addAction(GroupPlayManager.GP_UPDATE);
		mExternalActionFilter.addAction(GroupPlayManager.GP_UNREGISTER);
	};
	
	public void gpRegisterListener(GroupPlayEventHandler listen) {
		mGroupPlayEventHandler = listen;
		// The permission here restricts senders, so only broadcasts from apps holding GROUPPLAY
		// are delivered; a null scheduler runs onReceive on the main thread.
		mContext.registerReceiver(mGroupPlayActionReceiver, mGroupPlayActionFilter,
				Manifest.permission.GROUPPLAY, null);
	}

	public void unGpRegisterListener() {
		mGroupPlayEventHandler = null;
		// unregisterReceiver throws if the receiver is not registered; swallowing it makes a
		// repeated or unpaired call harmless.
		try
		{
			mContext.unregisterReceiver(mGroupPlayActionReceiver);
		} catch (Exception e) {}
	}
	
	
	public interface ExternalEventHandler {
		public void onGpRegister(String packageName, String capabilityCommand);
		public void onGpUpdate(String packageName,  String statusInfo, String screenId);

		public void onGpunRegister();
	}
	
	private ExternalEventHandler       mExternalEventHandler;
	private BroadcastReceiver          mExternalActionReceiver;
	private IntentFilter               mExternalActionFilter;
	
	/**
	 * Same pattern as gpRegisterListener, but for the GroupPlay-side receiver and handler.
	 */
	public void extRegisterListener(ExternalEventHandler listen) {
		mExternalEventHandler = listen;
		mContext.registerReceiver(mExternalActionReceiver, mExternalActionFilter,
				Manifest.permission.GROUPPLAY, null);
	}

	public void unExtRegisterListener() {
		mExternalEventHandler = null;
		try {
			mContext.unregisterReceiver(mExternalActionReceiver);
		} catch (Exception e) {}
	}
}
