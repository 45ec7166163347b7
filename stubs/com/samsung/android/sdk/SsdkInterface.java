/*
 * Stand-in for the Samsung Mobile SDK's SsdkInterface, which can't be had here: the interface
 * each SDK package's entry class (here chord.Schord) implements, with the members Schord declares.
 */
package com.samsung.android.sdk;

import android.content.Context;

public interface SsdkInterface {

	int getVersionCode();

	String getVersionName();

	void initialize(Context context) throws SsdkUnsupportedException;

	boolean isFeatureEnabled(int feature);
}
