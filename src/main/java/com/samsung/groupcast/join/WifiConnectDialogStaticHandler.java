/*
 * Forwards WifiUtils connection messages to the current WifiConnectDialogFragment.
 */
package com.samsung.groupcast.join;

import android.os.Handler;
import android.os.Message;

public class WifiConnectDialogStaticHandler extends Handler {

	private WifiConnectDialogFragment mDelegate;

	@Override
	public void handleMessage(Message msg) {
		// Messages arriving with no delegate set are dropped.
		if (mDelegate != null) {
			mDelegate.handleMessage(this, msg);
		}
	}

	void setDelegate(WifiConnectDialogFragment delegate) {
		mDelegate = delegate;
	}
}
