/*
 * Shows progress while WifiUtils connects to one network and reports the outcome to the host
 * activity. connect stores the SSID and password, registers the shared static handler for that
 * SSID and starts connectTo. WifiUtils status messages reach handleMessage through that handler,
 * which updates the text or finishes with a result and dismisses. After recreation onCreate
 * restores the SSID and password and starts the connection again. mFinished keeps onDismiss from
 * also reporting a user cancel once a result has been sent.
 */
package com.samsung.groupcast.join;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.fragment.MessageDialogFragment;
import com.samsung.groupcast.fragment.ProgressDialogFragment;
import com.samsung.groupcast.net.wifi.WifiUtils;
import com.samsung.groupcast.utility.Verify;

public class WifiConnectDialogFragment extends ProgressDialogFragment {
	private static final String TAG_POOR_CONNECTION_DIALOG_FRAGMENT = "TAG_POOR_CONNECTION_DIALOG_FRAGMENT";
	private static final String KEY_SSID = "KEY_SSID";
	private static final String KEY_PASS = "KEY_PASS";
	
	private Activity mActivity = null;
	private WifiUtils mWifiUtils = WifiUtils.getInstance();
	/**
	 * Static, so one handler serves every instance; its delegate points at the current instance
	 * from onAttach or connect and is cleared in onDismiss.
	 */
	private static WifiConnectDialogStaticHandler mStaticHandler = new WifiConnectDialogStaticHandler();
	/**
	 * Set just before a result is delivered, so onDismiss will not report USER_REQUEST as well.
	 */
	private boolean mFinished = false;
	/**
	 * True between onSaveInstanceState and the next onCreate or onResume; while it is set,
	 * handleMessage ignores events so no UI changes or transactions run after state is saved.
	 */
	private boolean mSavedInstanceStateCalled = false;
	private String mSSID = null;
	private String mPASS = null;

	public interface WifiConnectDialogFragmentDelegate {
		public void onWifiConnectionFinished(boolean success, String SSID,
				WifiUtils.WifiConnectToFail reason);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		outState.putString(KEY_SSID, mSSID);
		// The SSID and password are kept so onCreate can restart the connection after the fragment
		// is recreated.
		outState.putString(KEY_PASS, mPASS);
		
		mSavedInstanceStateCalled = true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSavedInstanceStateCalled = false;
		
		if (savedInstanceState != null){
			Logger.logCallerInfo("savedInstanceState not null");
			
			mSSID = savedInstanceState.getString(KEY_SSID, null);
			mPASS = savedInstanceState.getString(KEY_PASS, null);
			if (mSSID != null) {
				mWifiUtils.getConnectToEventHandler().registerListener(mStaticHandler,
						null, mSSID);
				setText(App.getInstance().getString(R.string.wifi_connecting));
				// mActivity is already set here because onAttach runs before onCreate.
				mWifiUtils.connectTo(mActivity, null, mSSID, mPASS);
			}
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		mSavedInstanceStateCalled = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Only a fresh creation sets this text; a restored one keeps the text set in onCreate.
		if (savedInstanceState == null) {
			setText(App.getInstance().getString(R.string.tag_presentation_status_connecting));
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		mStaticHandler.setDelegate(this);
		// On the first attach mSSID is still null; connect registers again with the real SSID.
		mWifiUtils.getConnectToEventHandler().registerListener(mStaticHandler,
				null, mSSID);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		mWifiUtils.getConnectToEventHandler().unregisterListener(mStaticHandler);
		mStaticHandler.setDelegate(null);
		
		// Reports a user cancel only when no result was sent and the activity is not just being
		// recreated.
		if (getActivity() != null && !mFinished && getDelegate() != null) {
			if (!getActivity().isChangingConfigurations()) {
				getDelegate().onWifiConnectionFinished(false, null,
						WifiUtils.WifiConnectToFail.USER_REQUEST);
			}
		}
	}

	public void handleMessage(Handler caller, Message msg) {
		if (mSavedInstanceStateCalled){
			Logger.logCallerInfo("Ignoring due to savedInstanceState");
			return;
		}
		
		// Message layout: obj holds the SSID, what is a WifiConnectStatus ordinal and arg1 is a
		// WifiConnectToFail ordinal, e.g. what 0 maps to the first status constant.
		String SSID = (String) msg.obj;
		WifiUtils.WifiConnectStatus status = WifiUtils.WifiConnectStatus.values()[msg.what];
		WifiUtils.WifiConnectToFail reason = WifiUtils.WifiConnectToFail.values()[msg.arg1];
		Logger.logCallerInfo("Connect status: " + status);

		// Detached: the handler stops listening and the event is dropped.
		if (getFragmentManager() == null) {
			/* Silently unregister and ignore connection events */
			WifiUtils.getInstance().getConnectToEventHandler()
					.unregisterListener(caller);
			return;
		}

		switch (status) {
		case NOT_ENABLED:
			// Only this state makes the dialog cancelable.
			setCancelable(true);
			setText(App.getInstance().getString(R.string.wifi_enabling_waiting));
			break;
		case CONNECTING:
			setText(App.getInstance()
					.getString(R.string.wifi_connecting_dots));
			break;
		case AUTHENTICATING:
			setText(App.getInstance().getString(
					R.string.tag_presentation_status_connecting));
			break;
		case FAILED:
			if (reason == WifiUtils.WifiConnectToFail.POOR_CONNECTION) {
				// The poor connection guide appears at most once, found by its tag.
				if (getFragmentManager().findFragmentByTag(
						TAG_POOR_CONNECTION_DIALOG_FRAGMENT) == null) {
					MessageDialogFragment poorConnectionFragment = MessageDialogFragment
							.newInstance(R.string.poor_connection_ap_guide_description);
					
					if (!mSavedInstanceStateCalled){
						poorConnectionFragment.show(getFragmentManager(),
								TAG_POOR_CONNECTION_DIALOG_FRAGMENT);
					}
				}
			}
			// Set before the delegate call and dismiss so onDismiss does not report again.
			mFinished = true;
			if (getDelegate() != null)
				getDelegate().onWifiConnectionFinished(false, SSID, reason);
			dismiss();
			break;
		case CONNECTED:
			mFinished = true;
			if (getDelegate() != null)
				getDelegate().onWifiConnectionFinished(true, SSID, null);
			dismiss();
			break;
		case ENABLING:
			setText(App.getInstance().getString(R.string.tag_scanning_ing));
			break;
		default:
			break;
		}
	}

	public void connect(String SSID, String bssid, String PASS) {
		Logger.logCallerInfo("Requesting connect to " + SSID);
		mSSID = SSID;
		mPASS = PASS;
		mStaticHandler.setDelegate(this);
		mWifiUtils.getConnectToEventHandler().registerListener(mStaticHandler,
				null, SSID);
		mWifiUtils.connectTo(mActivity, bssid, SSID, PASS);
	}

	/**
	 * Returns the attached activity as the delegate, or null when the check or cast throws.
	 */
	private WifiConnectDialogFragmentDelegate getDelegate() {
		WifiConnectDialogFragmentDelegate res;
		try {
			Verify.instanceOf(mActivity,
					WifiConnectDialogFragmentDelegate.class);
			res = (WifiConnectDialogFragmentDelegate) mActivity;
		} catch (Exception e) {
			res = null;
		}
		return res;
	}

	@Override
	public void dismiss() {
		safe_dismiss();
	}

	private void safe_dismiss() {
		if ((getFragmentManager() != null)) {
			getFragmentManager().beginTransaction().remove(this)
					.commitAllowingStateLoss();
		}
	}
}
