/*
 * Progress dialog that runs a Wi-Fi access point scan and passes the results to its host activity.
 * onResume sets the scanning text, registers the handler with the scanner that
 * MessagingClient.DefaultInterface selects, and starts a scan. onPause removes the registration.
 * The first handler message with a nonzero what hands its list to handleScanResults, which
 * unregisters, calls the delegate, marks the fragment finished and removes it. Any other dismissal
 * outside a configuration change reports null results to the delegate instead. The delegate is the
 * host activity, but only if it implements WifiScanDialogFragmentDelegate.
 */
package com.samsung.groupcast.join;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Message;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.fragment.ProgressDialogFragment;
import com.samsung.groupcast.messaging.MessagingClient;
import com.samsung.groupcast.net.wifi.WifiP2PUtils;
import com.samsung.groupcast.net.wifi.WifiUtils;
import com.samsung.groupcast.utility.Verify;
import com.samsung.groupcast.utility.WeakReferenceHandler;

import java.util.List;

/**
 * Dialog for scanning for access points
 * Shows a spinner and fires wifi manager scan, returning result to activity implementing WifiScanDialogFragmentDelegate
 */
public class WifiScanDialogFragment extends ProgressDialogFragment {

	/*
	 * @formatter:off
	 * ************************************************************************************************************ Members 
	 * @formatter:on
	 */

	private Activity mActivity = null;
	private final WifiUtils mWifiUtils = WifiUtils.getInstance();
	/**
	 * Set once real results have been delivered, so onDismiss does not also send a null result
	 * afterwards.
	 */
	private boolean mFinished = false;

	/*
	 * @formatter:off
	 * ************************************************************************************************************ Lifecycle
	 * @formatter:on
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			Logger.logCallerInfo("savedInstanceState not null");
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for string lookup in onResume and as the delegate candidate in getDelegate.
		mActivity = activity;
	}

	@Override
	public void onResume() {
		super.onResume();

		setText(mActivity.getString(R.string.tag_scanning_ing));
		// 1 scans over Wi-Fi P2P, 0 and 2 over the plain Wi-Fi manager
		switch (MessagingClient.DefaultInterface.value()) {
		case 1:
			WifiP2PUtils.getInstance().registerForScanningResultsAvailable(mHandler);
			WifiP2PUtils.getInstance().startScan(true, true);
			break;
		case 0:
		case 2:
			mWifiUtils.registerForScanningResultsAvailable(mHandler);
			mWifiUtils.startScan(true, true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must pick the same scanner branch as onResume so that the handler registered there is
		// the one removed.
		switch (MessagingClient.DefaultInterface.value()) {
		case 1:
			WifiP2PUtils.getInstance().unregisterFromScanningResultsAvailable(mHandler);
			break;
		case 0:
		case 2:
			mWifiUtils.unregisterFromScanningResultsAvailable(mHandler);
			break;
		default:
			break;
		}

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Nothing is reported when detached or after handleScanResults has already delivered
		// results.
		if (getActivity() == null || mFinished) {
			return;
		}

		// A configuration change recreates the dialog, so the null "cancelled" result is sent only
		// for a real dismissal.
		if ((getDelegate() != null) && !getActivity().isChangingConfigurations()) {
			getDelegate().onWifiScanResults(null);
		}
	}

	/*
	 * @formatter:off
	 * ************************************************************************************************************ Interfaces
	 * @formatter:on
	 */

	public interface WifiScanDialogFragmentDelegate {
		public void onWifiScanResults(List<ScanResult> scans);
	}

	/*
	 * @formatter:off
	 * ***********************************************************************************************************
	 * visible methods
	 * @formatter:on
	 */

	public void handleScanResults(List<ScanResult> scanResult) {
		// The handler is unregistered first, so a later scan batch cannot call handleScanResults
		// again.
		switch (MessagingClient.DefaultInterface.value()) {
		case 1:
			WifiP2PUtils.getInstance().unregisterFromScanningResultsAvailable(mHandler);
			break;
		case 0:
		case 2:
			mWifiUtils.unregisterFromScanningResultsAvailable(mHandler);
			break;
		default:
			break;
		}

		// If the activity is not a delegate, the results are dropped but the fragment still
		// finishes and removes itself.
		if (getDelegate() != null) {
			getDelegate().onWifiScanResults(scanResult);
		}
		// Set before dismiss so that any onDismiss triggered by the removal sees that results were
		// already delivered.
		mFinished = true;
		dismiss();
	}

	/*
	 * @formatter:off
	 * ***********************************************************************************************************override
	 * @formatter:on
	 */

	@Override
	public void dismiss() {
		// Every dismissal goes through the fragment transaction in safe_dismiss.
		safe_dismiss();
	}

	/*
	 * @formatter:off
	 * ***********************************************************************************************************
	 * helpers
	 * @formatter:on
	 */

	// Removes the fragment through a transaction that tolerates a saved state instead of dismissing directly.
	private void safe_dismiss() {

		// There is no fragment manager to remove from once the fragment is detached.
		if (getFragmentManager() == null) {
			return;
		}

		// commitAllowingStateLoss does not throw after the activity has saved its state, but the
		// removal may be lost if that state is restored.
		getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
	}

	private WifiScanDialogFragmentDelegate getDelegate() {
		// Any exception from the type check or the cast leaves delegate null, and callers treat
		// null as "no delegate".
		WifiScanDialogFragmentDelegate delegate = null;
		try {
			Verify.instanceOf(mActivity, WifiScanDialogFragmentDelegate.class);
			delegate = (WifiScanDialogFragmentDelegate) mActivity;
		} catch (Exception e) {}

		return delegate;
	}

	/*
	 * @formatter:off
	 * ***********************************************************************************************************
	 * static inner classes
	 * @formatter:on
	 */

	private static class WHandler extends WeakReferenceHandler<WifiScanDialogFragment> {

		public WHandler(WifiScanDialogFragment fragment) {
			super(fragment);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(WifiScanDialogFragment fragment, Message msg) {

			// what == 0 carries no scan results
			if (msg.what == 0) {
				return;
			}

			Logger.logCallerInfo("");
			// msg.obj is cast without a check; the scanners are expected to post a List of
			// ScanResult with a nonzero what.
			fragment.handleScanResults((List<ScanResult>) msg.obj);
		}

	};

	/*
	 * @formatter:off
	 * ***********************************************************************************************************handler
	 * @formatter:on
	 */
	private WHandler mHandler = new WHandler(this);

}
