/*
 * Forwards an external launch to StartActivity by reusing the incoming intent, so its extras carry
 * over. It marks the intent as started from outside and then closes itself.
 */
package com.samsung.groupcast.application.start;

import android.content.Intent;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.start.StartActivity;

public class StartActivityForExternalApp extends BaseStartActivityForExternal {
	
	public static final String IS_START_FROM_EXTERNAL = "IsStartFromExternal";
	public static final String EXTERNAL_APP_TYPE = "ExternalAppContentType";

	@SuppressWarnings("unused")
	private static final String TAG = Logger.getTag(StartActivityForExternalApp.class);

	@Override
	protected String getTag()
	{
		return null;
	}

	@Override
	protected void startActivity() {
		Intent intent = getIntent();
		intent.setClass(getApplicationContext(), StartActivity.class);
		
		// With no running session, CLEAR_TOP removes activities stacked above an existing
		// StartActivity in the task.
		if (Session.HasSession() == false) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		intent.putExtra(IS_START_FROM_EXTERNAL, true);
		startActivity(intent);
		finish();
		return;
	}
}
