/*
 * Runs the tablet main screen as a guided help walkthrough on top of TabletMainActivity. onCreate
 * reads the help state and builds two click listeners for that mode: one ends the tutorial and one
 * shows an invalid-action toast. onResume runs after onCreate, attaches those listeners to the
 * four inherited menu fragments, and activates only the card the help points at. In group-creation
 * help, back returns to the create-group page of GroupHelpActivity.
 */
package com.samsung.groupcast.tablet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.help.GroupHelpActivity;

public class TabletMainActivityForHelp extends TabletMainActivity {
	private View.OnClickListener mDismissOnClick = null;
	private View.OnClickListener mToastOnClick = null;
	/**
	 * Help mode from getHelpState: 0 makes onCreate throw, 2 is sharing and any other value takes
	 * the group-creation branch. onResume then accepts only 1 or 2 and throws for anything else.
	 */
	private int mHelpState = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelpState = getHelpState();
		Logger.logCallerInfo("Help state : " + mHelpState);
		if (0 == mHelpState) {
			throw new RuntimeException("Imporper class called, should be MainActivity");
		}
		if (2 == mHelpState) { // for sharing case
			// Tab index 0 is the one onResume's switch treats as music.
			selectTab(0);
			mDismissOnClick = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// If no activity handles this intent action, startActivity throws and an error
					// toast is shown instead. Either way the help screen finishes.
					try {
						Intent intent = new Intent("com.sec.musicliveshare.serverhelper");
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(getToastContext(),
								getString(R.string.help_main_screen_mls_error), Toast.LENGTH_SHORT).show();
					}
					finish();
				}
			};
			mToastOnClick = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Toast.makeText(getToastContext(),
							getString(R.string.help_main_screen_invalid_action), Toast.LENGTH_LONG).show();
				}					
			};
		} else { // for group creation case
			// Tab index 1 is the photo card in onResume's switch.
			selectTab(1);
			mDismissOnClick = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Finishing is posted 1000 ms later on the main queue while the completion
					// toast, shown next, appears. Toasts display independently of the activity.
					MainQueue.postDelayed(new Runnable(){
						@Override
						public void run() {
							finish();
						}
					}, 1000);	
					Toast.makeText(getToastContext(),
						getString(R.string.help_tutorial_complete), Toast.LENGTH_LONG).show();	
				}
			};
			mToastOnClick = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Toast.makeText(getToastContext(),
							getString(R.string.help_main_screen_invalid_action), Toast.LENGTH_LONG).show();
				}
			};
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// In group-creation help every card ends the tutorial. Listeners are set before activate()
		// because activate hands the stored listener to each enter button; deactivated cards drop
		// theirs.
		if (1 == mHelpState) {
			mMusicMenuFragment.setOnClickListener(mDismissOnClick);
			mDocumentMenuFragment.setOnClickListener(mDismissOnClick);
			mGameMenuFragment.setOnClickListener(mDismissOnClick);
			mPictureMenuFragment.setOnClickListener(mDismissOnClick);			
			// mSelectedTab comes from the base class; any value outside 0..3 throws.
			switch(mSelectedTab) {
			case 0: // music
				mMusicMenuFragment.setHelpVisibility(true);
				mMusicMenuFragment.activate();
			
				mPictureMenuFragment.setHelpVisibility(false);
				mPictureMenuFragment.deactivate();
				mDocumentMenuFragment.setHelpVisibility(false);
				mDocumentMenuFragment.deactivate();
				mGameMenuFragment.setHelpVisibility(false);
				mGameMenuFragment.deactivate();
				break;
			case 1: // photo
				mPictureMenuFragment.setHelpVisibility(true);
				mPictureMenuFragment.activate();
				
				mMusicMenuFragment.setHelpVisibility(false);
				mMusicMenuFragment.deactivate();
				mDocumentMenuFragment.setHelpVisibility(false);
				mDocumentMenuFragment.deactivate();
				mGameMenuFragment.setHelpVisibility(false);
				mGameMenuFragment.deactivate();				

				break;
			case 2: // document
				mDocumentMenuFragment.setHelpVisibility(true);
				mDocumentMenuFragment.activate();
				
				mPictureMenuFragment.setHelpVisibility(false);
				mPictureMenuFragment.deactivate();
				mMusicMenuFragment.setHelpVisibility(false);
				mMusicMenuFragment.deactivate();
				mGameMenuFragment.setHelpVisibility(false);
				mGameMenuFragment.deactivate();				

				break;
			case 3: // game
				mGameMenuFragment.setHelpVisibility(true);
				mGameMenuFragment.activate();

				mPictureMenuFragment.setHelpVisibility(false);
				mPictureMenuFragment.deactivate();
				mMusicMenuFragment.setHelpVisibility(false);
				mMusicMenuFragment.deactivate();
				mDocumentMenuFragment.setHelpVisibility(false);
				mDocumentMenuFragment.deactivate();				

				break;
			default:
				throw new RuntimeException("Unknown window state :" + mSelectedTab);
			}
		} else if (2 == mHelpState){ //Sharing
			// In sharing help only the music card leads on, launching the music helper; the other
			// three cards toast that the action is invalid.
			mMusicMenuFragment.setOnClickListener(mDismissOnClick);
			mDocumentMenuFragment.setOnClickListener(mToastOnClick);
			mGameMenuFragment.setOnClickListener(mToastOnClick);
			mPictureMenuFragment.setOnClickListener(mToastOnClick);			
			mGameMenuFragment.setHelpVisibility(false);
			mDocumentMenuFragment.setHelpVisibility(false);
			mMusicMenuFragment.setHelpVisibility(true);
			mPictureMenuFragment.setHelpVisibility(false);
			mMusicMenuFragment.setHelpText(R.string.help_share_music_popup);
			mMusicMenuFragment.activate();
			mPictureMenuFragment.deactivate();
			mDocumentMenuFragment.deactivate();
			mGameMenuFragment.deactivate();

		} else {
			throw new RuntimeException("Unknown help state");
		}
	}
	
	/**
	 * Skips the base class menu setup; returning true with nothing added leaves the options menu
	 * empty during help.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	
	@Override
	public void onBackPressed() {
		// Only group-creation help redirects back to the help page; every other state uses the
		// normal back behaviour.
		if (1 == mHelpState) {
			Intent previousIntent = new Intent(getApplicationContext(), GroupHelpActivity.class);
			previousIntent.putExtra("help_screen", "create_group");
			startActivity(previousIntent);
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
	private Context getToastContext() {
		if (this == null) {
			return App.getInstance().getApplicationContext();
		} else {
			return this;
		}
	}	
}
