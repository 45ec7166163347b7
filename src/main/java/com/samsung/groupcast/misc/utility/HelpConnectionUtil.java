package com.samsung.groupcast.misc.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.IntentTools;

/**
 * Opens the help pages of the app's web site, in the Samsung browser where it is installed.
 */
public class HelpConnectionUtil {
	private static final String SBROWSER_PACKAGE = "com.sec.android.app.sbrowser";

	/**
	 * The FAQ page of the given type on the app's site for the region the device is sold in.
	 */
	public static String createFaqUrl(int type) {
		return (App.DEVICE_SOLD_IN_CHINA ? IntentTools.EXTRA_CHINAURL_URL : IntentTools.EXTRA_GROBAL_URL)
				+ "faq.html?type=" + type;
	}

	public static void startInSBrowser(Activity activity, Intent intent) {
		intent.setPackage(SBROWSER_PACKAGE);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setPackage(null);
			activity.startActivity(intent);
		}
	}
}
