/*
 * Stand-in for the Samsung Mobile SDK's SsdkVendorCheck, which can't be had here: tells whether
 * the device is made by Samsung, from the manufacturer the system reports.
 */
package com.samsung.android.sdk;

import android.os.Build;

public class SsdkVendorCheck {

	public static boolean isSamsungDevice() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
