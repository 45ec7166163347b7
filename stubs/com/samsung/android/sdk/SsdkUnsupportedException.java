/*
 * Stand-in for the Samsung Mobile SDK's SsdkUnsupportedException, which can't be had here: thrown
 * by SsdkInterface.initialize when the SDK can't run on the device. Nothing reads the type code
 * the constructor takes, so only the message is kept.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

	public SsdkUnsupportedException(String message, int type) {
		super(message);
	}
}
