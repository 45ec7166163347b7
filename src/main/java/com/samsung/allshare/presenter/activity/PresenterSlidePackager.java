/*
 * Turns the URIs of an incoming share intent into a packaged archive and forwards it to
 * ViewerActivity. onCreate reads the URIs, builds a PackagingRequest over a private cache
 * directory and runs a PackagingTask in the background. Progress updates feed the progress field
 * and updateProgressText. onPostExecute either shows dialog 0 with an error message or starts the
 * viewer with the archive, the PIN, rewritten legacy JSON and the share count. A partial wake lock
 * is held between onResume and onPause, and the destroyed flag lets the task's callback finish
 * quietly once the activity is gone.
 */
package com.samsung.allshare.presenter.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.widget.TextView;

import com.samsung.allshare.presenter.packaging.PackagingTask;
import com.samsung.allshare.presenter.packaging.PackagingTask.PackagingRequest;
import com.samsung.allshare.presenter.packaging.PackagingTask.PackagingResult;
import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.utility.AppLog;
import com.samsung.groupcast.utility.LogTag;
import com.samsung.groupcast.viewer.ViewerActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** Packages the shared content into an archive and hands it to the viewer. */
public class PresenterSlidePackager extends Activity {
	private static final String TAG = LogTag.forClass(PresenterSlidePackager.class);
	
	/**
	 * Created in onCreate, acquired in onResume and released in onPause, so the CPU stays awake
	 * only while this activity is in the foreground.
	 */
	private PowerManager.WakeLock wakeLock;
	
	private int progress;
	/**
	 * Set in onDestroy and read by the task's onPostExecute, which can still run after the
	 * activity has been destroyed.
	 */
	private boolean destroyed;
	/**
	 * Filled from the packaging result just before showDialog(0), then read when dialog 0 is
	 * created and prepared.
	 */
	private CharSequence errorMessage;
	
	/**
	 * Number of URIs received, forwarded to the viewer as INITIAL_SHARE_COUNT.
	 */
	private int shareCount;
	
	@Override
	public void onCreate(Bundle savedInstance) {
		AppLog.info(TAG, "[onCreate] version:" + App.getVersionName());
		super.onCreate(savedInstance);
		setContentView(R.layout.tag_slide_packager);
		
		PowerManager powManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = powManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		
		//should be getting a uri here:
		final ArrayList<Uri> uris = getUrisFromIntent();
		// getUrisFromIntent returns null for a missing or unknown action, a missing stream or an
		// empty list, so every one of those cases ends here without packaging.
		if(uris == null) {
			Log.w(TAG, "Could not find URIs to load. Finishing.");
			finish();
		}
		else {
			shareCount = uris.size();
			
			final int orientation = getResources().getConfiguration().orientation;
			// Shows the text with progress still at 0 before the task starts.
			updateProgressText();
			
			final PackagingRequest request = new PackagingRequest(getDir("presentation_cache", Context.MODE_PRIVATE), uris, getContentResolver());
			AsyncTask<PackagingRequest, Integer, PackagingResult> packager = new PackagingTask() {
				@Override
				protected void onProgressUpdate(Integer[] values) {
					// The latest progress is stored in the field so that a later configuration
					// change redraws the same value.
					PresenterSlidePackager.this.progress = values[0];
					PresenterSlidePackager.this.updateProgressText();
				}
				
				@Override
				protected void onPostExecute(PackagingResult result) {
					if(destroyed)
						// The activity is gone, so just shut down.
						finish();
					else {
						// Launch the ViewerActivity with our packaged archive, if successful
						if(result.errorCode != null) {
							errorMessage = getErrorMessage(result);
							AppLog.error(TAG, "Archive process failed: " + errorMessage);
							showDialog(0);
						}
						else {
							Intent sourceIntent = getIntent();
							Intent intent = new Intent(PresenterSlidePackager.this, ViewerActivity.class);
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("application/zip");
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(result.archiveFile));
							// Carry across the PIN we originally received
							intent.putExtra("PIN", sourceIntent.getStringExtra("PIN"));
							// The legacy content JSON gets the image and audio counts of the package
							String json = sourceIntent.getStringExtra("LEGACY_CONTENT_JSON");
							try {
								// A missing JSON string becomes "", which JSONObject rejects with
								// a JSONException; the catch then only logs, and json stays null
								// when it is forwarded.
								JSONObject jo = new JSONObject(json == null ? "" : json);
								jo.put("IMAGECOUNT", result.images.size());
								jo.put("AUDIOCOUNT", result.audio.size());
								json = jo.toString();
							}
							catch(JSONException e) {
								AppLog.info(TAG, "CreateSlideArchiveTask.onPostExecute() => "
										+ "failed rewriting JSON with media counts after packaging");
							}
							// If parsing failed, this is still the string received from the source
							// intent.
							intent.putExtra("LEGACY_CONTENT_JSON", json);
							intent.putExtra("INITIAL_SHARE_COUNT", shareCount);
							startActivity(intent);
							// complete!
							finish();
						}
					}
				}
			};
			packager.execute(request);
		}
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConf) {
		super.onConfigurationChanged(newConf);
		final int orientation = newConf.orientation;
		updateProgressText();
	}
	
	@Override 
	protected Dialog onCreateDialog(int code) {
		AlertDialog dialog = null;
		// Only code 0 builds a dialog; any other code returns null.
		switch(code) {
			case 0: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(App.getSanitizedString(R.string.tag_packaging_error_title))
						.setMessage(errorMessage)
						.setPositiveButton(R.string.tag_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				dialog = builder.create();
			} break;
		}
		return dialog;
	}
	
	@Override 
	protected void onPrepareDialog(int code, Dialog dialog) {
		super.onPrepareDialog(code, dialog);
		switch(code) {
			// onCreateDialog builds dialog 0 only once, so the message is refreshed here each time
			// the dialog is shown.
			case 0: ((AlertDialog) dialog).setMessage(errorMessage); break;
		}  
	} 
	
	private void updateProgressText() {
		// Formats the stored progress into the string resource template.
		String text = String.format(App.getSanitizedString(R.string.tag_presentation_status_download_progress), progress);
		TextView progressText = (TextView) findViewById(R.id.currentProgressInformation);
		progressText.setText(text);
	}
	
	private CharSequence getErrorMessage(PackagingResult result) {
		String message = null;
		// Only IO_ERROR maps to text; any other code leaves the dialog message null.
		switch(result.errorCode) {
			case IO_ERROR: message = App.getSanitizedString(R.string.tag_packaging_error_IO_error); break;
		}
		return message;
	}
	
	/** Load URIs from the intent */
	private ArrayList<Uri> getUrisFromIntent() {
		final Intent intent = getIntent();
		ArrayList<Uri> uris = null;
		final String action = intent.getAction();
		if(action == null) 
			uris = null;
		else {
			// The multiple-send actions carry a list of stream URIs in EXTRA_STREAM.
			if(action.equals(Intent.ACTION_SEND_MULTIPLE) || 
					action.equals("com.samsung.groupcast.SEND_MULTIPLE") || 
					action.equals("com.samsung.allshare.presenter.action.SEND_MULTIPLE")) {
				uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			} 
			else if(action.equals(Intent.ACTION_SEND) || 
					action.equals("com.samsung.groupcast.SEND_MULTIPLE") || 
					action.equals("com.samsung.allshare.presenter.action.SEND_MULTIPLE")) {
				// A single-send carries one URI, which is wrapped in a one-element list.
				final Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if(streamUri != null) {
					uris = new ArrayList<Uri>(1);
					uris.add(streamUri);
				}
			}
			// An empty list is turned into null so that the single null check in onCreate covers
			// it.
			if(uris != null && uris.isEmpty())
				uris = null;
		}
		return uris;
	}
}
