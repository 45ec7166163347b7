/*
 * Forwards a launch to StartActivity. It logs the app version, points the incoming intent (with
 * all its extras) at StartActivity, flags it as an external start, launches it and finishes
 * itself, so this activity never shows any UI.
 */
package com.samsung.groupcast.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.session.model.Session;

public class StartActivityForExternalApp extends Activity {
	public static final String EXTERNAL_APP_TYPE = "ExternalAppContentType";
	public static final String IS_START_FROM_EXTERNAL = "IsStartFromExternal";
	
	private static final String TAG = Logger.getTag(StartActivityForExternalApp.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.w(TAG, "[onCreate] version:"+App.getVersionName());
		
		startStartActivity();
	}
		
	private void startStartActivity() {				
		Intent intent = getIntent();
		intent.setClass(getApplicationContext(), StartActivity.class);				
		// Clear-top is added only when no session exists; it removes activities above an existing
		// StartActivity in the task. With a live session the back stack is kept.
		if (!Session.HasSession()) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
		}
		intent.putExtra(IS_START_FROM_EXTERNAL, true);
		startActivity(intent);
		finish();
	}
}
