/*
 * Lets the user pick a nearby hotspot whose SSID carries a fixed prefix, connect to it, and then
 * join the session it hosts. Scan results come from WifiUtils through a weak-reference handler and
 * are filtered into JoinAPAdapter items. A tap, or a single match, then runs through
 * onWiFiSelected, a WifiConnectDialogFragment, onWifiConnectionFinished and a
 * JoinSessionDialogFragment, whose onJoinSessionFinished starts the main screen. A non-zero "HELP"
 * extra switches to a tutorial mode that shows three fixed fake entries and skips the Wi-Fi,
 * dialog and state-saving steps. The flags mActive, mIsSearchOngoing and mIsConnectOngoing are
 * shared across the lifecycle callbacks and gate each of these steps.
 */
package com.samsung.groupcast.join;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.ObjectStore;
import com.samsung.groupcast.fragment.PinCodeInputDialogFragment;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.net.wifi.RvfManager;
import com.samsung.groupcast.net.wifi.WifiUtils;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.tablet.TabletMainActivity;
import com.samsung.groupcast.utility.WeakReferenceHandler;
import com.samsung.groupcast.viewer.ViewerActivityForHelp;
import com.sec.android.band.BandActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The connect dialog, the join dialog and the PIN dialog report their results back through the
 * delegate methods implemented here.
 */
public class JoinActivity extends BandActivity implements WifiConnectDialogFragment.WifiConnectDialogFragmentDelegate,
		JoinSessionDialogFragment.JoinSessionDialogFragmentDelegate,
		PinCodeInputDialogFragment.PinCodeInputDialogFragmentDelegate, AdapterView.OnItemClickListener {
	private static final String TAG = Logger.getTag(JoinActivity.class);

	private static final String TAG_IS_JOINING = "TAG_IS_JOINING";
	private static final String TAG_JOIN_SESSION_DIALOG_FRAGMENT = "TAG_JOIN_SESSION_DIALOG_FRAGMENT";
	/**
	 * These are bundle keys and fragment tags; the PIN dialog tag and the SSID and scan-result
	 * keys are written as literals where they are used.
	 */
	private static final String TAG_IS_CONNECT_ONGOING = "IS_CONNECT_ONGOING";
	private static final String TAG_PROGRESS_DIALOG_FRAGMENT = "JOIN_AP_PROGRESS_DIALOG_FRAGMENT";
	private static final String TAG_IS_SEARCH_ONGOING = "TAG_IS_SEARCH_ONGOING";
	private static final String TAG_IS_PIN_OK = "IS_PIN_OK";

	private final WifiUtils mWifiUtils = WifiUtils.getInstance();

	private JoinAPAdapter mMobileAPAdapter;
	private ListView mMobileAPListView;
	private TextView mStartStop;

	/**
	 * Set to true when the connect dialog is shown and cleared in onWifiConnectionFinished; while
	 * it is true, handleScanResults does not auto-connect and onResume leaves the connect dialog
	 * open.
	 */
	private boolean mIsConnectOngoing = false;
	/**
	 * Drives the scan/stop button label and the scanning view, and decides whether the button
	 * starts or stops a search.
	 */
	private boolean mIsSearchOngoing = false;
	private boolean mIsStartFromGPSDK;
	private String mGPSDKNextAction;
	private int mGPSDKType;
	private LinearLayout mScanningView;
	private RelativeLayout mEmptyView;
	/**
	 * True only from the end of onResume until onPause or onSaveInstanceState; onWiFiSelected and
	 * onWifiAPConnectCompleted return early when it is false, so no dialog is opened on an
	 * inactive activity.
	 */
	private boolean mActive = false;
	private boolean mPinOK = false;
	/**
	 * Comes from the "HELP" intent extra; 0 means normal mode, 1 and 2 mean tutorial mode, and
	 * onCreate rejects any other value.
	 */
	private int mHelpState = 0;
	/**
	 * mWiFiInfoItems holds only the prefixed networks shown in the list, while mScanResult keeps
	 * every raw result so it can be saved and filtered again after the activity is recreated.
	 */
	public ArrayList<JoinAPAdapter.WiFiInfoItem> mWiFiInfoItems = new ArrayList<JoinAPAdapter.WiFiInfoItem>();
	public List<ScanResult> mScanResult = new ArrayList<ScanResult>();

	/**
	 * Copied from the PIN dialog in onPause and handed to the next JoinSessionDialogFragment, so
	 * typed input survives the dialog being dismissed.
	 */
	private String mSummittingPincode;
	private boolean mIsCheckedShowPasswordCheckBox;
	private WifiManager mWifiManager;

	/**
	 * A non-empty mSSID at onResume triggers an immediate reconnect; only the SSID is saved in the
	 * bundle, so after recreation mBssID is back to "".
	 */
	private String mSSID = "";
	private String mBssID = "";

	private Animation mHelpTapAnimation;
	private Animation mHelpPopupAnimation;

	/**
	 * startSearch posts this runnable with SEARCH_TIMEOUT_MS so that a search ends by itself after
	 * 10 seconds.
	 */
	Runnable startStop = new Runnable() {
		@Override
		public void run() {
			stopSearch();
		}
	};

	/**
	 * Holds the activity weakly; WifiUtils sends scan results here once
	 * registerForScanningResultsAvailable has been called, and a message with a non-zero what must
	 * carry a List<ScanResult> in obj.
	 */
	private static class WHandler extends WeakReferenceHandler<JoinActivity> {
		public WHandler(JoinActivity activity) {
			super(activity);
		}
		@Override
		public void handleMessage(JoinActivity activity, Message msg) {
			if(msg.what != 0) {
				activity.handleScanResults((List<ScanResult>) msg.obj);
			}
		}
	}
	
	private static final int SEARCH_TIMEOUT_MS = 10000;

	/**
	 * The same handler also runs the search-timeout runnable, which is why startSearch removes it
	 * before posting it again.
	 */
	private final WHandler mHandler = new WHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.w(TAG, "[onCreate] version:" + App.getVersionName());

		// Forces portrait unless the app allows landscape, and skips the call when portrait is
		// already requested.
		if (!App.isLandscapeEnabled() && (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != getRequestedOrientation())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Any value other than 0, 1 or 2 throws a RuntimeException, which fails the launch.
		mHelpState = getIntent().getIntExtra("HELP", 0);
		switch (mHelpState) {
			case 0:
			case 1:
			case 2:
				break;
			default:
				throw new RuntimeException("Invalid help state");
		}

		setContentView(R.layout.join);

		setFinishOnTouchOutside(false);
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.tag_group_play_mobile_aps));
		}

		mMobileAPListView = (ListView) findViewById(R.id.mobileAP);

		mStartStop = (TextView) findViewById(R.id.scan_stop);
		mScanningView = (LinearLayout) findViewById(R.id.scanning_layout);
		mEmptyView = (RelativeLayout) findViewById(R.id.empty_mobile_layout);

		mWiFiInfoItems.clear();


		mMobileAPAdapter = new JoinAPAdapter(this);
		// The layout may provide either empty-view id; the list shows that view whenever the
		// adapter has no items.
		if (mEmptyView != null) {
			mMobileAPListView.setEmptyView(findViewById(R.id.empty_mobile_layout));
		} else {
			mMobileAPListView.setEmptyView(findViewById(R.id.empty_mobile_ap));
		}

		mMobileAPAdapter.setListView(mMobileAPListView);
		mMobileAPListView.setOnItemClickListener(this);

		// In tutorial mode the button only shows a toast and mWifiManager is never fetched, so it
		// stays null and no real scanning ever starts.
		if ((mHelpState != 0)) {
			mStartStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(getApplicationContext(),getString(R.string.help_main_screen_invalid_action),
							Toast.LENGTH_SHORT).show();
				}
			});

		} else {
			mWifiManager = mWifiUtils.getWifiManager();

			if (savedInstanceState != null) {

				mIsConnectOngoing = savedInstanceState.getBoolean(TAG_IS_CONNECT_ONGOING, false);
				mIsSearchOngoing = savedInstanceState.getBoolean(TAG_IS_SEARCH_ONGOING, false);
				mPinOK = savedInstanceState.getBoolean(TAG_IS_PIN_OK, false);

				if (savedInstanceState.containsKey("TAG_SSID")) {
					mSSID = savedInstanceState.getString("TAG_SSID");
				}

				// Rebuilds the adapter from the saved raw results using the same prefix filter as
				// handleScanResults; calculateSignalLevel with 5 levels maps the RSSI to a bar
				// count from 0 to 4.
				if(savedInstanceState.containsKey("TAG_SCAN_RESULT")) {
					mScanResult = savedInstanceState.getParcelableArrayList("TAG_SCAN_RESULT");
					for (ScanResult result : mScanResult) {
						if (result.SSID != null) {
							if (result.SSID.startsWith("GroupPlay-")) {
								JoinAPAdapter.WiFiInfoItem itm = new JoinAPAdapter.WiFiInfoItem(result.SSID, result.BSSID, WifiManager.calculateSignalLevel(result.level, 5), result.capabilities != null);
								mWiFiInfoItems.add(itm);
							}
							mMobileAPAdapter.setItems(mWiFiInfoItems);
						}
					}
				}
			}

			mStartStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mIsSearchOngoing) {
						stopSearch();
					} else {
						startSearch();
					}
				}
			});

			// These SDK launch extras are kept here and forwarded to the main screen in
			// onJoinSessionFinished.
			mIsStartFromGPSDK = this.getIntent().getBooleanExtra("APPLICATION_INTERFACE_IS_START_FROM_GPSDK", false);
			mGPSDKNextAction = this.getIntent().getStringExtra("APPLICATION_INTERFACE_NEXT_ACTION");
			mGPSDKType = this.getIntent().getIntExtra("APPLICATION_INTERFACE_TYPE", 0);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ((mHelpState != 0)) {

			View helpTap = (View) findViewById(R.id.help_tap_join);
			TextView popupTap = (TextView) findViewById(R.id.help_popup_join);

			View view = (View) findViewById(R.id.help_popup_set_join);
			view.setVisibility(View.VISIBLE);
			if(view == null) {
                Logger.e("lhs", "view nulll");
            }

			// The three fake entries get signal levels 4, 3 and 2. startSearch then only flips the
			// button label and posts the timeout, because the scan request and the scanning view
			// are both skipped in tutorial mode.
			mWiFiInfoItems.clear();
			JoinAPAdapter.WiFiInfoItem itm;
			itm = new JoinAPAdapter.WiFiInfoItem(
					getString(R.string.help_access_point) + "1", "", 4, false);
			mWiFiInfoItems.add(itm);
			itm = new JoinAPAdapter.WiFiInfoItem(
					getString(R.string.help_access_point) + "2", "", 3, false);
			mWiFiInfoItems.add(itm);
			itm = new JoinAPAdapter.WiFiInfoItem(
					getString(R.string.help_access_point) + "3", "", 2, false);
			mWiFiInfoItems.add(itm);
			mMobileAPAdapter.setItems(mWiFiInfoItems);

			startSearch();

			helpTap.setVisibility(View.VISIBLE);
			popupTap.setVisibility(View.VISIBLE);

			startHelpAnimation();

		} else {

			if (mMobileAPListView != null)
				mMobileAPListView.requestFocus();

			// Turns Wi-Fi on if it is off, shows the search state, registers for results and
			// requests a scan. A connect dialog left over from before is dismissed unless a
			// connection is still in progress.
			if (mWifiManager != null) {

				if (!mWifiManager.isWifiEnabled()) {
					mWifiManager.setWifiEnabled(true);
				}

				startSearch();

				mWifiUtils.registerForScanningResultsAvailable(mHandler);
				mWifiUtils.startScan(false, true);

				if ((!mIsConnectOngoing) && (getFragmentManager() != null)) {
					hideWifiConnectingDialog(); // connect dialog hide.
				}
			}

			// mActive must be set before the reconnect below, because onWiFiSelected returns early
			// while it is false.
			mActive = true;

			// A previously selected SSID, for example one restored from the bundle, ends the
			// search and is connected to again right away.
			if ((mSSID != null) && (!mSSID.equals(""))) {
				stopSearch();
				onWiFiSelected(mSSID, mBssID);
			}
		}
	}

	/**
	 * Exceptions from the fragment lookup or from dismiss are caught and printed, so the calling
	 * lifecycle method still runs to the end.
	 */
	private void hideWifiConnectingDialog() {
		try {
			final WifiConnectDialogFragment connectDialog = (WifiConnectDialogFragment) getFragmentManager()
					.findFragmentByTag(TAG_PROGRESS_DIALOG_FRAGMENT);
			if (connectDialog != null) {
				connectDialog.dismiss();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private void hideJoiningDialog() {
		try {
			final JoinSessionDialogFragment joinDialog = (JoinSessionDialogFragment) getFragmentManager()
					.findFragmentByTag(TAG_JOIN_SESSION_DIALOG_FRAGMENT);
			if (joinDialog != null) {
				joinDialog.dismiss();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		Logger.d(TAG, "onPause");
		super.onPause();

		if ((mHelpState != 0)) {
			clearHelpAnimation();

		} else {

			hideWifiConnectingDialog();
			hideJoiningDialog();

			// Unregistering the handler stops scan results from arriving, and possibly
			// auto-connecting, while the activity is paused.
			mActive = false;
			mWifiUtils.unregisterFromScanningResultsAvailable(mHandler);

			stopSearch();

			if (getFragmentManager() != null) {
				// Captures the PIN text and checkbox state before the pause so that
				// showJoinSessionDialog can restore them.
				final PinCodeInputDialogFragment pinCodeInputDialogFragment = (PinCodeInputDialogFragment) getFragmentManager().findFragmentByTag(
						"TAG_PIN_INPUT_DIALOG");
				if ((pinCodeInputDialogFragment != null) && (pinCodeInputDialogFragment.isAdded())) {
					mSummittingPincode = pinCodeInputDialogFragment.getSummittingPincode();
					mIsCheckedShowPasswordCheckBox = pinCodeInputDialogFragment.isCheckedShowPasswordCheckBox();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		Logger.d(TAG, "onStop");
		super.onStop();

		// In tutorial mode the connect flag is cleared here, because onWifiConnectionFinished
		// ignores every callback in that mode.
		if ((mHelpState != 0)) {
			mIsConnectOngoing = false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.d(TAG, "onSaveInstanceState isChangingConfigurations="
				+ isChangingConfigurations());

		// State is written only in normal mode, and mActive is cleared so that nothing opens a
		// dialog after the state has been saved.
		if (mHelpState == 0) {

			outState.putBoolean(TAG_IS_CONNECT_ONGOING, mIsConnectOngoing);
			outState.putBoolean(TAG_IS_SEARCH_ONGOING, mIsSearchOngoing);
			outState.putBoolean(TAG_IS_PIN_OK, mPinOK);
			outState.putString("TAG_SSID", mSSID);
			outState.putParcelableArrayList("TAG_SCAN_RESULT", (ArrayList)mScanResult);

			mActive = false;
			super.onSaveInstanceState(outState);
		}
	}

	private void showScanningView() {
		if (mHelpState == 0) {
			mScanningView.setVisibility(View.VISIBLE);
			// Fades in over 300 ms, and fill-after keeps the view fully opaque once the animation
			// ends.
			final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(300);
			animation.setFillEnabled(true);
			animation.setFillAfter(true);
			mScanningView.setClipChildren(true);
			mScanningView.startAnimation(animation);
		}
	}

	private void hideScanningView() {

		if (mHelpState == 0) {
			// Fades out over 300 ms; the view is set to GONE only when the animation ends, so it
			// stays on screen during the fade.
			final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(300);
			animation.setAnimationListener(new AlphaAnimation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mScanningView.setVisibility(View.GONE);
						}
					});
			animation.setFillBefore(true);
			mScanningView.startAnimation(animation);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if ((mHelpState != 0)) {
			// Only the third fake entry moves the tutorial forward. It reuses this intent, which
			// still carries the HELP extra, retargets it to the help viewer and finishes with
			// RESULT_OK.
			if (position == 2) { // tap
				Intent i = getIntent();
				i.setClass(getApplicationContext(),
						ViewerActivityForHelp.class);
				startActivity(i);
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.help_main_screen_invalid_action),
						Toast.LENGTH_SHORT).show();
			}
		} else {

			// Stopping the search first keeps the scanning view from staying up while the connect
			// dialog is shown.
			if (mIsSearchOngoing) {
				stopSearch();
			}
			final JoinAPAdapter adapter = (JoinAPAdapter) parent.getAdapter();

			JoinAPAdapter.WiFiInfoItem itm = (JoinAPAdapter.WiFiInfoItem) mMobileAPAdapter.getItem(position);
			if (itm != null) {
				// 전역 변수에 저장해 둠.
				mSSID= itm.getWiFiName();
				mBssID = itm.mBssid;
				onWiFiSelected(mSSID, mBssID);
			}
		}
	}

	/**
	 * Returns without doing anything while the activity is inactive.
	 */
	private void onWiFiSelected(String SSID, String bssid) {
		Logger.logCallerInfo("---");

		if ((mHelpState == 0)) {
			if (!mActive) {
				Logger.logCallerInfo("activity paused");
				return;
			}

			// If the device is already on this SSID, the connect step is skipped and the join
			// dialog opens directly. Otherwise the connect dialog connects using a fixed
			// passphrase, and its result comes back in onWifiConnectionFinished.
			if (SSID.equals(mWifiUtils.getWifiSSID())) {
				onWifiAPConnectCompleted();
			} else {
				final WifiConnectDialogFragment connectDialog = new WifiConnectDialogFragment();
				connectDialog.show(getFragmentManager(),
						TAG_PROGRESS_DIALOG_FRAGMENT);
				final String PASS = "GroupCast";
				connectDialog.connect(SSID,bssid, PASS);
				mIsConnectOngoing = true;
			}
		}
	}

	private void onWifiAPConnectCompleted() {
		Logger.logCallerInfo("---");
		if ((mHelpState == 0)) {
			if (!mActive) {
				Logger.logCallerInfo("activity paused");
				return;
			}
			showJoinSessionDialog();
		}
	}

	/**
	 * Passes a saved PIN only when it is non-empty; the show-password checkbox state is always
	 * passed.
	 */
	private void showJoinSessionDialog() {
		final JoinSessionDialogFragment joinDialog = new JoinSessionDialogFragment();
		if ((mSummittingPincode != null) && (!mSummittingPincode.equals(""))) {
			joinDialog.setSummittingPincode(mSummittingPincode);
		}
		joinDialog.setCheckedShowPasswordCheckBox(mIsCheckedShowPasswordCheckBox);

		joinDialog.show(getFragmentManager(), TAG_JOIN_SESSION_DIALOG_FRAGMENT);
	}

	public void handleScanResults(List<ScanResult> scanResult) {
		if ((mHelpState == 0)) {

			// Runs under the adapter's lock. It replaces the stored raw results and rebuilds the
			// filtered items from scratch, so networks that have disappeared drop out of the list.
			synchronized (mMobileAPAdapter) {

				mWiFiInfoItems.clear();
				mScanResult.clear();
				mScanResult.addAll(scanResult);

				for (ScanResult result : scanResult) {
					if (result.SSID != null) {
						if (result.SSID.startsWith("GroupPlay-")) {
							JoinAPAdapter.WiFiInfoItem itm = new JoinAPAdapter.WiFiInfoItem(result.SSID, result.BSSID, WifiManager.calculateSignalLevel(result.level, 5), result.capabilities != null);
							mWiFiInfoItems.add(itm);
						}
						mMobileAPAdapter.setItems(mWiFiInfoItems);
					}
				}

				// Auto-selection happens only when no join dialog is open and no connection is in
				// progress. For example, a scan with three networks of which one carries the
				// prefix leaves one item, so that item is selected. The search is stopped whether
				// or not anything was selected.
				if ((getFragmentManager() == null)
						|| ((getFragmentManager().findFragmentByTag(TAG_JOIN_SESSION_DIALOG_FRAGMENT) == null) && (!mIsConnectOngoing))) {

					// Connect automatically when exactly one access point was found
					if (mMobileAPAdapter.getCount() == 1) {
						final JoinAPAdapter.WiFiInfoItem info = (JoinAPAdapter.WiFiInfoItem) mMobileAPAdapter.getItem(0);
						if (info != null) {
							mSSID= info.getWiFiName();
							mBssID = info.mBssid;
							onWiFiSelected(mSSID, mBssID);
						}
					}

					stopSearch();
				}
			}
		}
	}

	private void startSearch() {
		// Outside a configuration change the flag is reset so every call starts a fresh search;
		// during a change, a search restored as ongoing is left running.
		if (!isChangingConfigurations()) {
			mIsSearchOngoing = false;
		}

		if (!mIsSearchOngoing) {
			mIsSearchOngoing = true;
			showScanningView();
			mStartStop.setText(getResources().getString(R.string.stop_scan));

			// Removing the runnable first ensures only one timeout is pending, so a restarted
			// search gets the full 10 seconds.
			mHandler.removeCallbacks(startStop);
			mHandler.postDelayed(startStop, SEARCH_TIMEOUT_MS);

			if (mHelpState == 0) {
				mWifiUtils.startScan(false, true);
			}
		}
	}

	private void stopSearch() {
		// Does nothing in tutorial mode or when no search is running, so a timeout firing after a
		// manual stop has no effect.
		if (mHelpState == 0) {
			if (mIsSearchOngoing) {
				hideScanningView();
				mIsSearchOngoing = false;
				mStartStop.setText(getResources().getString(
						R.string.start_scan));
			}
		}
	}

	@Override
	public void onWifiConnectionFinished(final boolean connected, final String SSID,
			final WifiUtils.WifiConnectToFail fail_reason) {
		// On failure the saved PIN is emptied so the next join dialog starts blank, and the
		// failure reason is logged.
		if ((mHelpState == 0)) {
			mIsConnectOngoing = false;
			if (connected) {
				onWifiAPConnectCompleted();
			} else {
				Toast.makeText(this, getResources().getString(R.string.connection_to_ap_failed), Toast.LENGTH_LONG).show();
				if (mSummittingPincode != null) {
					mSummittingPincode = "";
				}

				Logger.d(TAG, fail_reason.toString());
			}
		}
	}

	/**
	 * A null session means the join failed and only a toast is shown.
	 */
	@Override
	public void onJoinSessionFinished(Session session) {
		if ((mHelpState == 0)) {
			if (session == null) {
				final Toast toast = Toast.makeText(this,R.string.connection_to_ap_failed, Toast.LENGTH_LONG);
				toast.show();
			} else {

				Intent intent;
				// The tablet or phone main screen receives the session as an ObjectStore retain
				// token plus the store hash, not as the object itself.
				if( App.isTablet() ) {
					intent = new Intent(this, TabletMainActivity.class);
				} else {
					intent = new Intent(this, MainActivity.class);
				}

				intent.putExtra("GROUP_NAME", session.getTitle());
				intent.putExtra("SessionExtra", ObjectStore.retain(session));
				intent.putExtra("ObjectStoreHash", ObjectStore.getHash());
				if (getIntent()!= null) {
					// SDK launch extras take precedence over externally shared URIs, while the
					// DJ-mode flag is forwarded in either case. The activity finishes after
					// starting the main screen.
					if (mIsStartFromGPSDK) { // intent from GPSDK
						intent.putExtra(
								"APPLICATION_INTERFACE_IS_START_FROM_GPSDK",
								true);
						intent.putExtra(
								"APPLICATION_INTERFACE_NEXT_ACTION",
								mGPSDKNextAction);
						intent.putExtra("APPLICATION_INTERFACE_TYPE",
								mGPSDKType);
					} else if (getIntent().hasExtra("URIS_TO_SHARE_FROM_EXTERNAL")) {
							/* MainActivity with shared content into Group Play(BandActivity mode)*/
						intent.putParcelableArrayListExtra("URIS_TO_SHARE_FROM_EXTERNAL",
								 getIntent().getParcelableArrayListExtra("URIS_TO_SHARE_FROM_EXTERNAL"));
						 intent.putExtra("ExternalAppContentType",
								 getIntent().getIntExtra("ExternalAppContentType",0));
					 }

					//Checking from Music Player If The Attempt Of Join Is Launch The Dj Mode Automatically
					if(getIntent().hasExtra("DJ_MODE_VIA_GROUP_PLAY_FROM_MUSIC_PLAYER"))
					{
						intent.putExtra("DJ_MODE_VIA_GROUP_PLAY_FROM_MUSIC_PLAYER", getIntent()
								.getBooleanExtra("DJ_MODE_VIA_GROUP_PLAY_FROM_MUSIC_PLAYER",false));
					}
				}
				JoinActivity.this.startActivity(intent);
				JoinActivity.this.finish();
			}
		}
	}

	@Override
	public void onPinSubmitted(final PinCodeInputDialogFragment dialogFragment,final String pin, boolean cancel) {
		if (getFragmentManager() != null) {
			final JoinSessionDialogFragment joinDialog = (JoinSessionDialogFragment) getFragmentManager()
					.findFragmentByTag(TAG_JOIN_SESSION_DIALOG_FRAGMENT);
			if (joinDialog != null) {
				if (cancel) {
					joinDialog.dismiss();

					if (RvfManager.getInstance().isRvfHotspotEnabled()) {
						RvfManager.getInstance().releaseRvfHotspot();
					} else if (WifiUtils.getInstance().isWifiEnabled()
							&& WifiUtils
									.getInstance()
									.getWifiSSID()
									.startsWith(
											"GroupPlay-")) {
						WifiUtils.getInstance().disconnectFromCurrentAP();
					}
				} else {
					joinDialog.doJoinAfterPasswordInput(pin);
				}
			}
		}
	}

	// --- Animation Handling ---
	private void startHelpAnimation() {
		// Starts the tap-icon animation and the popup animation, which begins 500 ms later.
		startAnimation(R.anim.help_tap_fadeinout);
		startAnimation(R.anim.help_popup_padein);
	}

	private void startAnimation(int id) {
		switch (id) {
		case R.anim.help_tap_fadeinout: {

			ImageView vTapView = (ImageView) findViewById(R.id.help_tap_join);

			if (vTapView != null) {
				// The tap icon is drawn at 70% opacity. Each animation is loaded once and then
				// reused, and any running animation is cleared first so that restarting begins
				// from the start.
				vTapView.setAlpha(0.7f);

				if (vTapView.getAnimation() != null) {
					vTapView.clearAnimation();
				}

				if (mHelpTapAnimation == null) {
					mHelpTapAnimation = AnimationUtils.loadAnimation(
							App.getInstance().getApplicationContext(), id);
				}

				vTapView.startAnimation(mHelpTapAnimation);
			}
		}

			break;
		case R.anim.help_popup_padein: {
			View vPopup = findViewById(R.id.help_popup_set_join);

			if (vPopup != null) {
				if (vPopup.getAnimation() != null) {
					vPopup.clearAnimation();
				}

				if (mHelpPopupAnimation == null) {
					mHelpPopupAnimation = AnimationUtils.loadAnimation(App.getInstance().getApplicationContext(), id);
				}

				mHelpPopupAnimation.setStartOffset(500);
				vPopup.startAnimation(mHelpPopupAnimation);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Called from onPause in tutorial mode so that the animations do not keep running on a hidden
	 * activity.
	 */
	private void clearHelpAnimation() {

		ImageView vTapView = (ImageView) findViewById(R.id.help_tap_join);

		if (vTapView != null) {
			if (vTapView.getAnimation() != null)
				vTapView.clearAnimation();

		}

		View vPopup = findViewById(R.id.help_popup_set_join);

		if (vPopup != null) {
			if (vPopup.getAnimation() != null)
				vPopup.clearAnimation();
		}
	}

	/**
	 * The PIN-accepted flag is shared with the dialogs through the delegate interface and is kept
	 * across recreation through TAG_IS_PIN_OK.
	 */
	@Override
	public void setPinOK(boolean bOk) {
		mPinOK = bOk;
	}

	@Override
	public boolean getPinOk() {
		return mPinOK;
	}

}
