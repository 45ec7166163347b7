/*
 * Base Activity that announces itself over the GroupPlay broadcast channel. onCreate builds the
 * package name, a fixed capability string and a screen id. onStart starts listening for service
 * broadcasts, and onResume sends a register followed by a status update. onPause and onStop undo
 * these in reverse order. setStatusInfo lets a subclass change its status, rejecting values over
 * eight characters, and republishes the update at once.
 */
package com.samsung.groupcast;

import android.app.Activity;
import android.os.Bundle;

import com.samsung.groupcast.application.Logger;

public class ExternalActivity extends Activity implements GroupPlayManager.GroupPlayEventHandler {
	public static String TAG_PACKET = "GroupPlayBandpkt";
	public static String TAG_LOG    = "GroupPlayBandLog";
	
	protected String capability_info;
	protected String status_info;
	protected String screenId;
	private GroupPlayManager mGp;

	/**
	 * Thrown by setStatusInfo when the status is too long; the message quotes the string and its
	 * length() count, so "GroupPlay1" is reported as 10.
	 */
	public class InvalidLengthException extends Exception {
		private String mCharacter;
		public InvalidLengthException(String character) {
			mCharacter = character;
		}
		public String getMessage() {
			return	"Length of Statusinfo("+ mCharacter +") is "+ mCharacter.length() +
					"byte. Too long! we support maximun 8byte.";
		}
	}

	private ExternalActivity mContent;
	private String packageName;
	
	/*
	 * 	PACKAGE_NAME  - package name of external application
	 *  CAPABILITY_INFO  - command information that external application will support. (supported - "GroupPlay")
	 *  STATUS_INFO   - state of external application, at most 8 characters
	 *  SCREEN_ID     - package name joined with the activity class name
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		/* GroupPlay init */
		mContent = this;	
		packageName    = getApplication().getPackageName();
		capability_info = "GroupPlay";
		status_info     = null;
		
		// Identifies this activity within the package
		screenId = packageName + ":" + getClass().getSimpleName();
		
		// The manager only holds the context and builds its receivers here; nothing is registered
		// until onStart.
		mGp = new GroupPlayManager(mContent);
	}
	
	/*  Activity life cycle */
	@Override
	protected void onStart() {
		super.onStart();
		Logger.d("GroupPlayBand", "[onStart]" + this.getClass().getSimpleName());
		mGp.gpRegisterListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Register is sent before update on every resume, because onPause sends an unregister each
		// time the activity leaves the foreground.
		mGp.sendRegister(packageName, capability_info);
		// status_info is null until setStatusInfo is called, so the first update after creation
		// carries a null status.
		mGp.sendUpdate(packageName, status_info, screenId);
		
		Logger.d("GroupPlayBand","[onResume]" + this.getClass().getSimpleName());
	}

	@Override
	protected void onPause() {
		Logger.d("GroupPlayBand","[onPause]" + this.getClass().getSimpleName());
		super.onPause();
		// Pairs with the register sent in onResume, so the GroupPlay side only sees this activity
		// while it is in the foreground.
		mGp.sendUnRegister();
	}
	@Override
	protected void onStop() {
		Logger.d("GroupPlayBand","[onStop]" + this.getClass().getSimpleName());
		// Pairs with gpRegisterListener in onStart; it clears the handler and unregisters the
		// receiver, so no onGpService arrives after onStop.
		mGp.unGpRegisterListener();
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mGp != null) {
			mGp = null;
		}
	}
	
	/* GroupPlay EventHandler */	
	public void onGpService(String screen_id) {
		Logger.d(TAG_LOG,"[EXT_APP]receive : onGPservice : ExternalActivity");
	}
	
	public void setStatusInfo(String sts_info) throws InvalidLengthException{
		// For example, "ABCDEFGHI" has length 9 and throws, leaving status_info unchanged and
		// sending nothing; a null argument throws NullPointerException from length().
		if(sts_info.length() > 8) throw new InvalidLengthException(sts_info);
		
		status_info = sts_info;
		// Every accepted change is broadcast at once, and the same value is resent on the next
		// onResume.
		mGp.sendUpdate(packageName, status_info, screenId);
	}
}
