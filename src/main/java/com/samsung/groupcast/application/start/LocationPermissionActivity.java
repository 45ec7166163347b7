/*
 * Asks the user to turn on location through a dialog that either opens the system location
 * settings or records a cancellation in App. The activity finishes when the dialog goes away
 * either way.
 */
package com.samsung.groupcast.application.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;

public class LocationPermissionActivity extends Activity {

	AlertDialog mDialog;
	/**
	 * True only between a settings button click and the dismiss callback that follows it, letting
	 * onDismiss tell a settings choice from a cancel.
	 */
	boolean settingsSelected = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		StringBuilder locationAlertMsg = new StringBuilder();
		locationAlertMsg.append("Group Play need to enable Location Service.\nPlease enable it through SETTINGS");
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(locationAlertMsg.toString());
		mDialog = dialog.create();

		dialog.setPositiveButton(R.string.settings_title,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						settingsSelected = true;
						Intent i = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						LocationPermissionActivity.this.finish();
					}
				});
		dialog.setNegativeButton(R.string.tag_cancel , new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog locationAlertDialog = dialog.create();
		// An AlertDialog dismisses itself after any button click, so this runs for settings,
		// cancel and the back key alike. Only paths that did not set settingsSelected mark the
		// request as canceled.
		locationAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				if (!settingsSelected )
				{
					App.getInstance().LocationServiceRequestCanceled = true;
				}

				settingsSelected = false;
				LocationPermissionActivity.this.finish();
			}
		});		

		locationAlertDialog.show();

	}
	

}
