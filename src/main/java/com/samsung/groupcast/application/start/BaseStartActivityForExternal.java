/*
 * Decides whether a launch may proceed by looking at its intent. onCreate logs the app version,
 * then either finishes the activity or hands control to the subclass's startActivity(). A launch
 * counts as valid only when the intent carries an action.
 */
package com.samsung.groupcast.application.start;

import android.app.Activity;
import android.os.Bundle;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;

/**
 * Base activity that checks the launching intent before starting
 * 
 */
public abstract class BaseStartActivityForExternal extends Activity {

	/**
	 * Start activity
	 */
	protected abstract void startActivity();

	/**
	 * Get tag of logging
	 * 
	 * @return tag for logging
	 */
	protected abstract String getTag();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.w(getTag(), "[onCreate] version:" + App.getVersionName());

		// An intent with no action ends the activity before any subclass code runs, so
		// startActivity() runs only for launches that carry an action.
		if (!isAccessToActivityValid()) {
			Logger.w(getTag(), "[onCreate] Access activity not valid, finish() this activity!");
			finish();
		} else {
			// Start Activity
			startActivity();
		}
	}

	private final boolean isAccessToActivityValid() {
		boolean ret = true;
		Logger.d(getTag(), "[isAccessToActivity] intent : " + getIntent());
		Logger.d(getTag(), "[isAccessToActivity] intent action : " + getIntent().getAction());
		Logger.d(getTag(), "[isAccessToActivity] intent clip data : " + getIntent().getClipData());

		// Extras are logged key by key, with a null value shown as NULL. They play no part in the
		// result.
		if (getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			for (String key : bundle.keySet()) {
				Object val = bundle.get(key);
				Logger.d(getTag(),
						String.format("[isAccessToActivity] intent bundle [key:%s][val:%s]", key, (val == null ? "NULL" : val.toString())));
			}
		}

		if (getIntent() == null || getIntent().getAction() == null) {
			ret = false;
		}

		return ret;
	}
}
