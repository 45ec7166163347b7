/*
 * Forwards an external game launch to StartActivityForGame, or only closes itself when a session
 * already exists. The incoming intent is reused with its extras. It gets the same
 * "IsStartFromExternal" key that StartActivityForExternalApp sets.
 */
package com.samsung.groupcast.application.start;

import android.content.Intent;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.start.StartActivity;

public class StartActivityForExternalGame extends BaseStartActivityForExternal {

	@SuppressWarnings("unused")
	private static final String TAG = Logger.getTag(StartActivityForExternalGame.class);
	public static final String IS_START_FROM_EXTERNAL = "IsStartFromExternal";

	@Override
	protected String getTag()
	{
		return null;
	}

	@Override
	protected void startActivity() {
		Intent intent = getIntent();
		intent.setClass(getApplicationContext(), StartActivityForGame.class);
		
		/*If a session already exists, just finish this activity
		 * so that the running StartActivity is shown.*/
		if(Session.HasSession()) {
			this.finish();
		} else {
			// Finishes the StartActivity instance held in the static start_Activity field, when
			// one is set, before the game variant starts.
			StartActivity startToFinish = (StartActivity)StartActivity.start_Activity;
			if(startToFinish != null) {
				startToFinish.finish();
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// NO_HISTORY keeps the launched activity out of the back stack once the user leaves
			// it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
			intent.putExtra(IS_START_FROM_EXTERNAL, true);
			startActivity(intent);
			finish();
		}
		return;
	}
}
