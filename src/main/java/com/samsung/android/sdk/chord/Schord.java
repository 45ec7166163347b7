package com.samsung.android.sdk.chord;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkInterface;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

/**
 * Schord
 */
public class Schord implements SsdkInterface {
	/**
	 * Static, so one successful initialize covers every instance; nothing shown resets it.
	 */
	private static boolean initialized = false;

	/**
	 * Get the version code of Chord
	 * 
	 * @return VersionCode
	 */
	public int getVersionCode() {
		return 1;
	}

	/**
	 * Get the version name of Chord
	 * 
	 * @return VersionName
	 */
	public String getVersionName() {
		return "1.5.0_20140207_401268";
	}

	/**
	 * Initialize Chord
	 * 
	 * @param context
	 * 
	 * @throws SsdkUnsupportedException
	 *             The exception is thrown when vendor is not SAMSUNG.
	 */
	public void initialize(Context context) throws SsdkUnsupportedException {

		// A null context returns without an exception and leaves initialized unchanged.
		if (context != null) {

			// Brands starting with "generic" in any letter case are accepted as well as Samsung
			// devices.
			if (SsdkVendorCheck.isSamsungDevice()
					|| Build.BRAND.toLowerCase().startsWith("generic")) {

				initialized = true;
			} else {
				throw new SsdkUnsupportedException("Vendor is not SAMSUNG!",
						0);
			}
		}

	}

	/**
	 * Check the available API list
	 * 
	 * @param feature
	 *            The feature to check
	 * 
	 * @return always false
	 */
	public boolean isFeatureEnabled(int feature) {
		// No feature is ever reported as enabled, whatever value is passed.
		return false;
	}

	static boolean isInitialized() {
		return initialized;
	}

	static String getSdkVersion() {
		// Same literal as getVersionName.
		return "1.5.0_20140207_401268";
	}
}
