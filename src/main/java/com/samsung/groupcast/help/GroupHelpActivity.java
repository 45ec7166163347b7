/*
 * Runs a guided copy of the start screen in which one highlighted button leads to a help-mode main
 * or join screen. showHelp reads the intent extras into the help state mHsm, inflates the layout,
 * picks the target and the disabled button, and places the tap hint and popup over the target once
 * layout is done. dispatchTouchEvent and dispatchKeyEvent check mHsm and show an invalid-action
 * toast for taps or Enter presses away from the allowed views. onResume starts the hint animations
 * and onPause clears them. In create mode a checked password box goes through a PIN dialog, whose
 * delegate callback continues to the same create screen.
 */
package com.samsung.groupcast.help;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.fragment.PinCodeInputDialogFragment;
import com.samsung.groupcast.join.JoinActivity;
import com.samsung.groupcast.main.MainActivityForHelp;
import com.samsung.groupcast.tablet.TabletMainActivityForHelp;
import com.samsung.groupcast.utility.FileTools;
import com.samsung.groupcast.utility.Verify;

public class GroupHelpActivity extends Activity implements PinCodeInputDialogFragment.PinCodeInputDialogFragmentDelegate {

	/**
	 * Key of an int extra holding one of the TYPE_ values below; showHelp reads it after the
	 * string extra, so it wins when both are present.
	 */
	public static final String GROUP_HELP_TYPE = "GroupHelpType";
	public static final int TYPE_UNDEFINED = -1;
	public static final int TYPE_JOIN_BUTTON = 0;
	public static final int TYPE_JOIN_IMAGE = 1;
	public static final int TYPE_CREATE = 2;
	
	/**
	 * Request code for the join screen; onActivityResult finishes this activity when that screen
	 * returns RESULT_OK.
	 */
	public static final int REQUEST_EXIT = 3;

	/**
	 * Key of a string extra whose values below map to help states in showHelp; note that
	 * HELP_STRING_EXTRA_SHARE selects JOIN_IMAGE.
	 */
	public static final String HELP_STRING_EXTRA = "help_screen";
	public static final String HELP_STRING_EXTRA_CREATE = "create_group";
	public static final String HELP_STRING_EXTRA_JOIN = "join_group";
	public static final String HELP_STRING_EXTRA_SHARE = "share_content";
	public static final String HELP_STRING_EXTRA_MUSIC = "music_live_share";
	public static final String HELP_HUB_APP_PKG_NAME = "com.samsung.helphub";

	/**
	 * Help State Machine Button
	 */
	private Button mMainButton = null;
	/**
	 * The start-screen button that is not the target: it is disabled and given an empty click
	 * listener.
	 */
	private Button mToastButton = null;
	private ImageView mTapView = null;
	private TextView mPopup = null;
	private ImageView mPopupPicker = null;
	private RelativeLayout mGroupHelpLayout = null;
	private RelativeLayout mHelpPopupSet = null;
	/* Password Verification UI */
	private CheckBox mPasswordCheck = null;

	/**
	 * Help state that decides the layout set-up, the touch and key filtering, and what the main
	 * button starts.
	 */
	private enum HELP_STATE_MACHINE {
		UNDEFINED, CREATE, JOIN_BUTTON, JOIN_IMAGE, SHARE_MUSIC
	}

	/**
	 * Stays UNDEFINED when no extra matches; showHelp then returns after setContentView without
	 * wiring any button.
	 */
	HELP_STATE_MACHINE mHsm = HELP_STATE_MACHINE.UNDEFINED;
	private GestureDetector mHelpGestureDetector;
	private Animation mHelpTapAnimation;
	private Animation mHelpPopupAnimation;
	private static final String PIN_CODE_INPUT_DIALOG_FRAGMENT_TAG = "TAG_PIN_DIALOG";

	/**
	 * Shows the invalid-action toast on a single tap and returns false, so the event still reaches
	 * the views through super.dispatchTouchEvent.
	 */
	private final GestureDetector.OnGestureListener mHelpGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Toast.makeText(GroupHelpActivity.this, getString(R.string.help_main_screen_invalid_action), Toast.LENGTH_SHORT).show();
			return false;
		};
	};

	public static boolean isHelpHubInstalled() {
		return FileTools.isInstalledApplication(HELP_HUB_APP_PKG_NAME);
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Forces portrait unless landscape is enabled; the orientation check skips a redundant
		// request when portrait is already set.
		if (!App.isLandscapeEnabled() && ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != this.getRequestedOrientation()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		App.enableNotificationBarWhileFullScreen(this);

		// Must run before setContentView, which happens inside showHelp, so it comes before that
		// call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		showHelp(intent);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so getIntent matches it, then rebuilds the whole screen for the
		// new help state.
		setIntent(intent);
		showHelp(intent);
		super.onNewIntent(intent);
	}
	
	private void showHelp(Intent intent) {
		
		// An unrecognised value leaves mHsm unchanged, so on onNewIntent the previous state is
		// kept.
		String h = intent.getStringExtra(HELP_STRING_EXTRA);
		if (h != null) {
			Logger.i("HELP", "h:"+h);
			if (h.equals(HELP_STRING_EXTRA_CREATE)) {
				mHsm = HELP_STATE_MACHINE.CREATE;
			} else if (h.equals(HELP_STRING_EXTRA_JOIN)) {
				mHsm = HELP_STATE_MACHINE.JOIN_BUTTON;
			} else if (h.equals(HELP_STRING_EXTRA_SHARE)) {
				mHsm = HELP_STATE_MACHINE.JOIN_IMAGE;
			} else if (h.equals(HELP_STRING_EXTRA_MUSIC)) {
				mHsm = HELP_STATE_MACHINE.SHARE_MUSIC;
			}
		};
		
		// Checked second so it overrides the string extra; e.g. help_screen=create_group with
		// GroupHelpType=0 ends as JOIN_BUTTON.
		int activityValue = intent.getIntExtra(GROUP_HELP_TYPE, TYPE_UNDEFINED);
		
		if (activityValue == TYPE_JOIN_BUTTON){
			mHsm = HELP_STATE_MACHINE.JOIN_BUTTON;
		}
		else if (activityValue == TYPE_JOIN_IMAGE){
			mHsm = HELP_STATE_MACHINE.JOIN_IMAGE;
		}
		else if (activityValue == TYPE_CREATE){
			mHsm = HELP_STATE_MACHINE.CREATE;
		}

		// Re-inflates on every call, which is why every view field is looked up again below.
		setContentView(R.layout.group_help);

		mGroupHelpLayout = (RelativeLayout) findViewById(R.id.group_help);
		mGroupHelpLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// In JOIN_IMAGE the layout takes every touch, and each release posts its own
				// finish one second later.
				if (mHsm == HELP_STATE_MACHINE.JOIN_IMAGE) {

					if (event.getAction() == MotionEvent.ACTION_UP) {
						MainQueue.postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 1000);
					}
					return true;

				} else {
					return false;
				}

			}
		});

		mTapView = (ImageView) findViewById(R.id.help_tap);
		mPopup = (TextView) findViewById(R.id.help_popup);
		mPopupPicker = (ImageView) findViewById(R.id.help_popup_picker);
		mHelpPopupSet = (RelativeLayout) findViewById(R.id.help_text_set);

		// The checkbox is looked up inside the start-screen view rather than the whole layout.
		mPasswordCheck = (CheckBox) findViewById(R.id.help_start_screen).findViewById(R.id.start_screen_password_checkbox);
		mPasswordCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// Only CREATE and JOIN_BUTTON reach the button set-up below. The other states return early
		// without assigning mMainButton, which the dispatch methods guard against.
		switch (mHsm) {
		case CREATE:
			mMainButton = (Button) findViewById(R.id.start_screen_button_create_group);
			mToastButton = (Button) findViewById(R.id.start_screen_button_join);
			mToastButton.setEnabled(false);
			mPopup.setText(getString(R.string.help_create_group_popup));
			break;
		case JOIN_BUTTON:
			mMainButton = (Button) findViewById(R.id.start_screen_button_join);
			mToastButton = (Button) findViewById(R.id.start_screen_button_create_group);
			mToastButton.setEnabled(false);
			mPopup.setText(getString(R.string.help_join_group_popup));
			mPasswordCheck.setEnabled(false);
			break;
			
		case JOIN_IMAGE:
			return;
			
		// Music help is forwarded straight to the help main screen with HELP=2, and this activity
		// closes.
		case SHARE_MUSIC:
			Intent musicHelpintent;
			if(App.isTablet())
			{
				musicHelpintent = new Intent(getApplicationContext(), TabletMainActivityForHelp.class);
			}
			else
			{
				musicHelpintent = new Intent(getApplicationContext(), MainActivityForHelp.class);
			}
			musicHelpintent.putExtra("HELP", 2);
			startActivity(musicHelpintent);
			finish();
			return;
			
		default:
			return;
		};
		

		// Posted so it runs after layout, when getLocationOnScreen and the view sizes hold real
		// values rather than zero.
		mMainButton.post(new Runnable() {
		      public void run() {
					int[] topc = new int[2];
					int[] butc = new int[2];
					mGroupHelpLayout.getLocationOnScreen(topc);
					mMainButton.getLocationOnScreen(butc);
					RelativeLayout.LayoutParams tapParams = new RelativeLayout.LayoutParams(mTapView.getLayoutParams().width,
							mTapView.getLayoutParams().height);
					// Centres the tap image on the button; e.g. a button at x=100 with width 200
					// and a tap image 60 wide gives 100+100-30=170.
					tapParams.leftMargin = butc[0] + mMainButton.getWidth() / 2 - mTapView.getWidth() / 2;
					// Button top relative to the layout plus half the height difference; e.g.
					// butc[1]=400, topc[1]=50, button 80 high and tap 60 high gives 350+10=360.
					tapParams.topMargin = (butc[1] - topc[1]) + (mMainButton.getHeight() - mTapView.getHeight()) / 2;
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						tapParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					}
					mTapView.setLayoutParams(tapParams);

					RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(mPopup.getLayoutParams().width,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					// Puts the popup set just above the button with a 5-pixel gap; e.g. 350 minus
					// a 120-pixel-high popup minus 5 gives 225.
					popupParams.topMargin = butc[1] - topc[1] - mHelpPopupSet.getHeight() - 5;
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						// In landscape the popup is centred over the button; in portrait it is
						// centred in the layout instead.
						popupParams.leftMargin = butc[0] + (mMainButton.getWidth() - mHelpPopupSet.getWidth()) / 2;
					} else {
						popupParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					}
					;
					mHelpPopupSet.setLayoutParams(popupParams);
		      }
		 });
		
		mMainButton.requestFocus();

		// Touching the tap hint acts as the main button: pressed on down, released and clicked on
		// up. Returning true consumes every event.
		mTapView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, final MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mMainButton.setPressed(true);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mMainButton.setPressed(false);
					mMainButton.performClick();
				}

				return true;

			}

		});

		mMainButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				switch (mHsm) {
				case CREATE:

					// A checked password box opens the PIN dialog first; onPinSubmitted then
					// starts the same create screen.
					if (mPasswordCheck.isChecked()) {
						showPasswordInputDialog();
					} else {
						
						Intent create_intent;

						if(App.isTablet())
						{
							create_intent =	new Intent(GroupHelpActivity.this.getApplicationContext(), TabletMainActivityForHelp.class);
						}
						else
						{
							create_intent =	new Intent(GroupHelpActivity.this.getApplicationContext(), MainActivityForHelp.class);
						}
						// HELP=1 is used for the create and join steps, and HELP=2 for the music
						// step above.
						create_intent.putExtra("HELP", 1);
						startActivity(create_intent);
						finish();
					}
					break;
					
				case JOIN_BUTTON:
						Intent join_intent = new Intent(GroupHelpActivity.this.getApplicationContext(), JoinActivity.class);
						join_intent.putExtra("HELP", 1);
						// On phones this activity finishes at once, so only on tablets does it
						// stay to receive the result in onActivityResult.
						startActivityForResult(join_intent, REQUEST_EXIT);
						if (App.isTablet() == false) {
							finish();
						}
					break;
				case SHARE_MUSIC:
				case JOIN_IMAGE:
				case UNDEFINED:
					Logger.logCallerInfo("This should not happen");
					finish();
					break;
				}
			}
		});
		
		mToastButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			};
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
		{
			case REQUEST_EXIT:
				if(resultCode == Activity.RESULT_OK)
				{
					finish();
				}
				break;
		} 
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// JOIN_IMAGE skips all filtering so the layout's touch listener sees every event.
		if (HELP_STATE_MACHINE.JOIN_IMAGE == mHsm) {
			return super.dispatchTouchEvent(ev);
		}

		// Created once on first touch and reused.
		if (mHelpGestureDetector == null) {
			mHelpGestureDetector = new GestureDetector(this, mHelpGestureListener);
		}

		if (mHsm == HELP_STATE_MACHINE.CREATE) {

			// In CREATE both the main button and the password box count as valid. Only touches
			// outside them reach the detector, whose tap callback shows the toast.
			if ((mMainButton != null)
					&& ((Verify.isViewAreaTouch(ev, mMainButton)) || (Verify.isViewAreaTouch(ev, mPasswordCheck)))) {
				Logger.i(getLocalClassName(), "correct touch");
			} else {
				if (mHelpGestureDetector.onTouchEvent(ev)) {
					return true;
				}
			}
		} else if (mHsm == HELP_STATE_MACHINE.JOIN_BUTTON) {

			if (mMainButton != null && Verify.isViewAreaTouch(ev, mMainButton)) {
				Logger.i(getLocalClassName(), "correct touch");
			} else {
				if (mHelpGestureDetector.onTouchEvent(ev)) {
					return true;
				}
			}
		}

		return super.dispatchTouchEvent(ev);
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Key counterpart of the touch filtering: on Enter or D-pad centre, a focus outside the
		// allowed views shows the toast. The event is passed to super in every case.
		if(event.getAction() == KeyEvent.ACTION_DOWN
				&& (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
		{
			if(mMainButton != null && mPasswordCheck != null)
			{
				if(mHsm == HELP_STATE_MACHINE.CREATE)
				{
					if(getCurrentFocus() == mMainButton || getCurrentFocus() == mPasswordCheck)
					{
						Logger.i(getLocalClassName(), "correct touch");						
					}
					else
					{
						Toast.makeText(this, getString(R.string.help_main_screen_invalid_action), Toast.LENGTH_SHORT).show();
					}
				}
				else if(mHsm == HELP_STATE_MACHINE.JOIN_BUTTON)
				{
					if(getCurrentFocus() == mMainButton)
					{
						Logger.i(getLocalClassName(), "correct touch");
					}
					else
					{
						Toast.makeText(this, getString(R.string.help_main_screen_invalid_action), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * The tap hint starts at once; the popup starts after the 500 ms offset set in startAnimation.
	 */
	private void startHelpAnimation() {
		startAnimation(R.anim.help_tap_fadeinout);
		startAnimation(R.anim.help_popup_padein);
	}

	/**
	 * Dispatches on the animation resource id. Each animation is loaded once, cached in its field
	 * and reused, and any running animation is cleared so the new one starts from the beginning.
	 */
	private void startAnimation(int id) {
		switch (id) {
		case R.anim.help_tap_fadeinout:
			ImageView vTapView = (ImageView) findViewById(R.id.help_tap);
			if (vTapView != null) {
				if (vTapView.getAnimation() != null) {
					vTapView.clearAnimation();
				}
				if (mHelpTapAnimation == null)
					mHelpTapAnimation = AnimationUtils.loadAnimation(App.getInstance().getApplicationContext(), id);
				vTapView.startAnimation(mHelpTapAnimation);
			}
			break;

		case R.anim.help_popup_padein:
			View vPopup = findViewById(R.id.help_text_set);
			if (vPopup != null) {
				if (vPopup.getAnimation() != null) {
					vPopup.clearAnimation();
				}
				if (mHelpPopupAnimation == null)
					mHelpPopupAnimation = AnimationUtils.loadAnimation(App.getInstance().getApplicationContext(), id);
				mHelpPopupAnimation.setStartOffset(500);
				vPopup.startAnimation(mHelpPopupAnimation);
			}
			break;
		}
	}

	private void clearHelpAnimation() {

		ImageView vTapView = (ImageView) findViewById(R.id.help_tap);
		if (vTapView != null && vTapView.getAnimation() != null) {
			vTapView.clearAnimation();
		}
		View vPopup = findViewById(R.id.help_text_set);
		if (vPopup != null && vPopup.getAnimation() != null) {
			vPopup.clearAnimation();
		}
	}

	@Override
	protected void onPause() {
		// Stopped here so that onResume restarts both animations from the start.
		clearHelpAnimation();
		super.onPause();
	}

	@Override
	protected void onResume() {
		startHelpAnimation();
		if (mPasswordCheck != null) {
			// Resets the checkbox label on every resume.
			mPasswordCheck.setText(R.string.password_input_title);
		}
		super.onResume();
	}

	// Password Verification Related
	private void showPasswordInputDialog() {
		// Returns when finishing or when a dialog with this tag already exists, so at most one PIN
		// dialog is shown.
		if (isFinishing() || (getFragmentManager() != null && getFragmentManager().findFragmentByTag(PIN_CODE_INPUT_DIALOG_FRAGMENT_TAG) != null)) 
			return;

		try {
			PinCodeInputDialogFragment pinCodeInputDialogFragment = PinCodeInputDialogFragment.newInstance(0);
			pinCodeInputDialogFragment.setDelegate(this);
			pinCodeInputDialogFragment.setHelpState(true);
			pinCodeInputDialogFragment.show(getFragmentManager(), PIN_CODE_INPUT_DIALOG_FRAGMENT_TAG);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hidePinCodeInputDialog() {
		// Removal uses commitAllowingStateLoss so it does not fail after state is saved; it does
		// nothing when the dialog is absent or the activity is finishing.
		if (isFinishing() || (getFragmentManager() == null) || (getFragmentManager().findFragmentByTag(PIN_CODE_INPUT_DIALOG_FRAGMENT_TAG) == null))
			return;
			try {
				getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(PIN_CODE_INPUT_DIALOG_FRAGMENT_TAG)).commitAllowingStateLoss();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void onPinSubmitted(PinCodeInputDialogFragment dialogFragment, String pin, boolean cancel) {
		
		Intent create_intent;

		if(App.isTablet())
		{
			create_intent =	new Intent(GroupHelpActivity.this.getApplicationContext(), TabletMainActivityForHelp.class);
		}
		else
		{
			create_intent =	new Intent(GroupHelpActivity.this.getApplicationContext(), MainActivityForHelp.class);
		}
		create_intent.putExtra("HELP", 1);
		startActivity(create_intent);
		// Must run before finish(), because hidePinCodeInputDialog returns early once isFinishing
		// is true.
		hidePinCodeInputDialog();
		finish();
	}
}
