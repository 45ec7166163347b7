/*
 * Builds, without starting them, the two Intents that open this app's store page. One targets the
 * Samsung Apps store's main activity by explicit package and class name and passes the app id,
 * caller type and direct-call flag as extras. The other is a plain VIEW Intent on a market URI,
 * which Android hands to whichever installed app handles that scheme.
 */
package com.samsung.groupcast.update;

import android.content.Intent;
import android.net.Uri;

public class AppStoreTools {

	private static final String EXTRA_SAMSUNG_APP_STORE_GUID = "GUID";
	private static final String EXTRA_SAMSUNG_APP_STORE_CALLER_TYPE = "CallerType";
	private static final String EXTRA_SAMSUNG_APP_STORE_DIRECTCALL = "directcall";
	private static final String PACKAGE_NAME_SAMSUNG_APP_STORE = "com.sec.android.app.samsungapps";
	private static final String CLASS_NAME_SAMSUNG_APP_STORE = "com.sec.android.app.samsungapps.Main";
	private static final String SAMSUNG_APP_STORE_GUID = "com.samsung.groupcast";
	private static final String GOOGLE_PLAY_APP_URI = "market://details?id=com.samsung.groupcast";
	private static final boolean SAMSUNG_APP_STORE_DIRECTCALL = true;
	private static final int SAMSUNG_APP_STORE_CALLER_TYPE = 1;
	
	public static Intent createIntentForSamsungAppStoreAppPage() {
		Intent intent = new Intent();
		
        // An explicit component means the Intent resolves to nothing if that store package is
        // absent, and starting it then throws ActivityNotFoundException.
        intent.setClassName(PACKAGE_NAME_SAMSUNG_APP_STORE, CLASS_NAME_SAMSUNG_APP_STORE);
        intent.putExtra(EXTRA_SAMSUNG_APP_STORE_GUID, SAMSUNG_APP_STORE_GUID);
        intent.putExtra(EXTRA_SAMSUNG_APP_STORE_CALLER_TYPE, SAMSUNG_APP_STORE_CALLER_TYPE);
        intent.putExtra(EXTRA_SAMSUNG_APP_STORE_DIRECTCALL, SAMSUNG_APP_STORE_DIRECTCALL);
        // NEW_TASK allows starting the Intent from a non-Activity context. CLEAR_TOP drops any
        // activities stacked above an existing instance of the store's main activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        
        return intent;
	}
	
	
	public static Intent createIntentForGooglePlayAppPage() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
        intent.setData(Uri.parse(GOOGLE_PLAY_APP_URI));
        
        return intent;
	}	
}
