/*
 * Runs the join flow for one session: it scans for sessions, asks for a PIN when one is needed,
 * fetches the session's manifest over messaging, reads it from storage and hands the resulting
 * Session, or null on failure or cancel, to the host activity. onResume enables the scanner and
 * fetcher and arms the killSearch timeout. A discovered session either opens the PIN dialog or
 * goes straight to doJoin. doJoin leads to fetchManifestForSession, whose listener calls
 * onFetchManifestRequestComplete, which then starts the read that ends in
 * onReadManifestRequestComplete. mJoiningSessionSummary, the two pending request fields and
 * mFinished carry state between these steps.
 */
package com.samsung.groupcast.join;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.fragment.MessageDialogFragment;
import com.samsung.groupcast.fragment.PinCodeInputDialogFragment;
import com.samsung.groupcast.fragment.ProgressDialogFragment;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.session.controller.FetchFileListener;
import com.samsung.groupcast.session.controller.FetchFileRequest;
import com.samsung.groupcast.session.controller.FetchManifestRequest;
import com.samsung.groupcast.session.controller.ManifestFetcher;
import com.samsung.groupcast.session.controller.SessionScanner;
import com.samsung.groupcast.session.model.Manifest;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.session.model.SessionSummary;
import com.samsung.groupcast.session.storage.ReadManifestListener;
import com.samsung.groupcast.session.storage.ReadManifestRequest;
import com.samsung.groupcast.session.storage.StorageAgent;
import com.samsung.groupcast.utility.Verify;

import java.util.ArrayList;

public class JoinSessionDialogFragment extends ProgressDialogFragment implements
		SessionScanner.SessionScannerDelegate, MessageDialogFragment.MessageDialogFragmentDelegate {
	/**
	 * Chooses the message for the version dialog; doJoin only ever passes JOIN_TO_HIGHER_VERSION.
	 */
	private static enum VERSION_COLLISION_STATUS {
		UNDEFINED, JOIN_TO_HIGHER_VERSION, JOIN_TO_LOWER_VERSION
	}

	/* Interface with the controller layer */
	private FetchManifestRequest mFetchManifestRequest;
	/**
	 * Cleared on completion, so it is non-null only while the storage read is pending.
	 */
	private ReadManifestRequest mReadManifestRequest;
	/**
	 * Created once in the constructor for a fixed lobby channel; enabled on resume and when a
	 * fetch starts, disabled on pause.
	 */
	private final ManifestFetcher mManifestFetcher;
	/**
	 * The session being joined, kept so the PIN step and a recreated fragment can resume the join
	 * through doJoin.
	 */
	private SessionSummary mJoiningSessionSummary;
	public static final String TAG_PIN_INPUT_DIALOG = "TAG_PIN_INPUT_DIALOG";
	/**
	 * PIN passed to doJoin instead of user input while an NFC auto connection is going on.
	 */
	private String mPinFromBand;
	/**
	 * Prefilled into the PIN dialog only when it is non-null and non-empty.
	 */
	private String mSummittingPincode;
	private boolean mIsCheckedShowPasswordCheckBox;
	/**
	 * Set once the manifest read succeeds, so onDismiss does not also report a null session to the
	 * delegate.
	 */
	private boolean mFinished = false;// this flag is to prevent pressing back
										// to cancel join when join is in
										// progress

	public interface JoinSessionDialogFragmentDelegate {
		/**
		 * Receives the joined Session, or null when the join fails, times out or is cancelled.
		 */
		public void onJoinSessionFinished(Session session);

		/**
		 * The PIN result is stored by the host and read back through getPinOk in the fetch
		 * listener to gate joins of PIN-protected sessions.
		 */
		public void setPinOK(boolean pinOK);

		public boolean getPinOk();
	}

	/* The scanner service client. */
	private SessionScanner mScanner = null;

	/**
	 * In milliseconds, so both scanning and the manifest fetch get 15 seconds before killSearch
	 * runs.
	 */
	private static final int SEARCH_TIMEOUT = 15000;

	private static final String TAG_JOINING_SESSION_SUMMARY = "TAG_JOINING_SESSION_SUMMARY";
	private static final String TAG_JOIN_TIMEOUT = "TAG_JOIN_TIMEOUT";
	private static final String TAG_VERSION_NOT_COMPATIBLE = "TAG_VERSION_NOT_COMPATIBLE";
	/**
	 * Both collaborators are built here on the app's messaging client, so they exist before
	 * onResume or a restored onCreate uses them.
	 */
	public JoinSessionDialogFragment() {
		super();
		Logger.logCallerInfo("---");
		mScanner = new SessionScanner(App.getMessagingClient());
		mManifestFetcher = new ManifestFetcher(App.getMessagingClient(), "com.samsung.groupcast.Lobby_V1");
		Logger.logCallerInfo("===");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logCallerInfo("---");
		// A restored summary skips scanning and restarts the join with no PIN.
		if (savedInstanceState != null) {
			mJoiningSessionSummary = (SessionSummary) savedInstanceState
					.getParcelable(TAG_JOINING_SESSION_SUMMARY);
			if (mJoiningSessionSummary != null) {
				doJoin(mJoiningSessionSummary, null);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only during a configuration change, so only a rotation-style recreation resumes
		// the join.
		if (mJoiningSessionSummary != null
				&& getActivity().isChangingConfigurations()) {
			outState.putSerializable(TAG_JOINING_SESSION_SUMMARY,
					mJoiningSessionSummary);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setText(getActivity().getString(R.string.searching_session));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Teardown runs before the fragment is paused, so the timeout cannot fire and no scanner
		// callback reaches a paused fragment.
		hidePinCodeInputDialog();
		MainQueue.cancel(killSearch);
		mManifestFetcher.disable();
		mScanner.disable();
		mScanner.setDelegate(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		mManifestFetcher.enable();
		mScanner.enable();
		mScanner.setDelegate(this);
		// Every resume arms the search timeout again; it is cancelled on pause, when a session is
		// discovered or when the manifest read finishes.
		MainQueue.postDelayed(killSearch, SEARCH_TIMEOUT);

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Logger.logCallerInfo("---");
		// mFinished stays false on cancel, timeout, version mismatch and fetch errors, so these
		// paths report null here.
		if (!mFinished && getDelegate() != null) {
			getDelegate().onJoinSessionFinished(null);
		}
		/* Clean up */
		safe_dismiss();
	}

	/**
	 * Casts the host activity to the delegate type; returns null when the check or the cast
	 * throws, for example when detached.
	 */
	private JoinSessionDialogFragmentDelegate getDelegate() {
		JoinSessionDialogFragmentDelegate res;
		try {
			Verify.instanceOf(getActivity(),
					JoinSessionDialogFragmentDelegate.class);

			res = (JoinSessionDialogFragmentDelegate) getActivity();
		} catch (Exception e) {
			res = null;
		}
		return res;
	}

	@Override
	public void onDiscoveredSessionsChanged(SessionScanner scanner) {

		Logger.logCallerInfo("---");
		ArrayList<SessionSummary> sessions = scanner.getDiscoveredSessions();
		Logger.logCallerInfo("sessions size = " + sessions.size());
		// With no sessions yet, the search continues and the armed timeout stays in force.
		if (sessions.size() < 1) {
			return;
		}
		// The timeout is cancelled once a session appears; fetchManifestForSession arms it again
		// for the fetch.
		MainQueue.cancel(killSearch);
		/* Using latest session found */
		SessionSummary summ = sessions.get(sessions.size() - 1);
		Logger.logCallerInfo("PIN:" + summ.isPinProtected() + ",NFC:"
				+ isNfcAutoConnectionGoingOn());

		// A PIN-protected session outside an NFC auto connection waits for user input; the join
		// resumes through doJoinAfterPasswordInput, which needs mJoiningSessionSummary set here.
		if ((summ.isPinProtected()) && (!isNfcAutoConnectionGoingOn())) {
			showPinCodeInputDialog();
			mJoiningSessionSummary = summ;
			stopSearch();
		} else {
			setText(getResources().getString(R.string.session_found));
			/* Start join */
			doJoin(summ, isNfcAutoConnectionGoingOn() ? mPinFromBand : null);
		}
	}

	private void showPinCodeInputDialog() {
		// Skips showing when the activity is finishing or a PIN dialog is already present, so
		// repeated discovery callbacks open only one.
		if ((getActivity() != null && getActivity().isFinishing())
				|| (getFragmentManager() != null && getFragmentManager()
						.findFragmentByTag(TAG_PIN_INPUT_DIALOG) != null)) {
			return;
		}
		PinCodeInputDialogFragment f = PinCodeInputDialogFragment
				.newInstance(1);
		// The host activity must implement the PIN dialog delegate, or this cast throws.
		f.setDelegate((PinCodeInputDialogFragment.PinCodeInputDialogFragmentDelegate) getActivity());
		if (mSummittingPincode != null && !mSummittingPincode.equals("")) {
			f.setSummittingPincode(mSummittingPincode);
		}
		f.setCheckedShowPasswordCheckBox(mIsCheckedShowPasswordCheckBox);
		f.show(getFragmentManager(), TAG_PIN_INPUT_DIALOG);
	}

	private void hidePinCodeInputDialog() {
		// commitAllowingStateLoss lets this run from onPause, after state may already be saved;
		// any failure is only logged.
		if ((getActivity() != null && getActivity().isFinishing())
				|| getFragmentManager() == null) {
			return;
		}
		if (getFragmentManager().findFragmentByTag(TAG_PIN_INPUT_DIALOG) != null) {
			try {
				getFragmentManager()
						.beginTransaction()
						.remove(getFragmentManager().findFragmentByTag(
								TAG_PIN_INPUT_DIALOG)).commitAllowingStateLoss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void stopSearch() {
		Logger.logCallerInfo("---");
		if (mScanner != null) {
			mScanner.disable();
			mScanner.setDelegate(null);
		}
	}

	/**
	 * Version check example: version 2 shows the incompatible dialog and dismisses, while version
	 * 1 or 0 continues to the fetch.
	 */
	public void doJoin(SessionSummary summ, String pincode) {
		Logger.logCallerInfo("doJoin");
		/* Sessions of a higher version than this app cannot be joined */
		if(1 < summ.getVersion()){
			showVersionIncompatibleDialog(VERSION_COLLISION_STATUS.JOIN_TO_HIGHER_VERSION);
			dismiss();
		}else{
		if(1 > summ.getVersion()){
		// lower session versions are joined as usual
		}

		// Stored before scanning stops, so onSaveInstanceState can keep it if a recreation
		// follows.
		mJoiningSessionSummary = summ;
		stopSearch();
		fetchManifestForSession(summ, pincode);
		}
	}

	public void fetchManifestForSession(final SessionSummary summary,
			final String pincode) {
		Logger.logCallerInfo("---");
		if (getActivity() != null) {
			setText(getActivity().getString(R.string.main_joining));
		}

		// Re-arms the 15 second timeout, now covering the manifest fetch.
		MainQueue.postDelayed(killSearch, SEARCH_TIMEOUT);

		// Enabled here because doJoin may run from onCreate, before onResume has enabled the
		// fetcher.
		mManifestFetcher.enable();
		mFetchManifestRequest = mManifestFetcher.createFetchManifestRequest(
				summary.getSessionId(), summary.getManifestId());

		mFetchManifestRequest
				.addListener(new FetchFileListener() {
					@Override
					public void onComplete(final FetchFileRequest request,
							final Result result, final String manifestId) {
						// For a PIN-protected session the result is used only if the delegate
						// reports the PIN as accepted or an NFC auto connection is going on;
						// otherwise nothing else happens and the armed timeout dismisses the
						// dialog.
						if (summary != null) {
							Logger.logCallerInfo("summary:"
									+ String.valueOf(summary));
							if (summary.isPinProtected()) {
								Logger.logCallerInfo("PIN:"
										+ summary.isPinProtected() + ",d:"
										+ getDelegate() + ",P:"
										+ ((getDelegate() != null) ? getDelegate().getPinOk() : 0));
								if (getDelegate() != null
										&& (getDelegate().getPinOk() || mNfcAutoConnectionGoingOn)) {
									Logger.logCallerInfo("joining...");
									onFetchManifestRequestComplete(summary,
											pincode, request, result,
											manifestId);
								} else {
									Logger.logCallerInfo("joining rejected");

								}
							} else {
								Logger.logCallerInfo("joining... no pin");
								onFetchManifestRequestComplete(summary,
										pincode, request, result, manifestId);
							}
						}
					}
				});
		mFetchManifestRequest.start();
	}

	private void onFetchManifestRequestComplete(final SessionSummary summary,
			final String pincode, FetchFileRequest request,
			final Result result, final String manifestId) {
		Logger.logCallerInfo("---");
		// A null request means this completion was already handled, so later completions return
		// here.
		if (mFetchManifestRequest == null) {
			Logger.dx(this.getClass(), "onFetchManifestRequestComplete",
					"mFetchManifestRequest is null");
			return;
		}
		// The ids are read before the field is cleared, and clearing the field marks the request
		// as handled.
		String sessionId = mFetchManifestRequest.getSessionId();
		String mId = mFetchManifestRequest.getManifestId();
		final long timestamp = summary.getManifestTimestamp();
		mFetchManifestRequest = null;

		// Handle external errors
		if (result.isTimeout()) {
			Logger.dx(this.getClass(), "onFetchManifestRequestComplete",
					"timeout while fetching manifest");
			showJoinTimeoutDialog();
			dismiss();
			return;
		} else if (result.isError()) {
			Logger.dx(this.getClass(), "onFetchManifestRequestComplete",
					"failure (not timeout) while fetching manifest");
			showJoinTimeoutDialog();
			dismiss();
			return;
		}

		// The manifest is read from this session's storage, using the manifest id from the request
		// and the timestamp from the summary.
		final StorageAgent storage = new StorageAgent(sessionId);

		// Read the manifest
		mReadManifestRequest = storage.createReadManifestRequest(mId,
				timestamp);
		mReadManifestRequest
				.addListener(new ReadManifestListener() {
					@Override
					public void onComplete(final ReadManifestRequest request,
							final Result result, final Manifest manifest) {
						onReadManifestRequestComplete(request, result,
								manifest, summary, pincode);
					}
				});
		mReadManifestRequest.start();
	}

	private void onReadManifestRequestComplete(ReadManifestRequest request,
			Result result, Manifest manifest,

			SessionSummary summary, String pincode) {
		mReadManifestRequest = null;
		Logger.logCallerInfo("---");
		if (result.isError()) {
			Logger.dx(this.getClass(), "onReadManifestRequestComplete",
					"failure while reading manifest");
			// Cancelling first keeps the timeout toast from showing on top of the failure dialog.
			MainQueue.cancel(killSearch);
			showJoinTimeoutDialog();
			// onDismiss runs only after dismiss() has detached this fragment, when no delegate can
			// be reached, so the failure is reported here.
			if (getDelegate() != null) {
				getDelegate().onJoinSessionFinished(null);
			}
			dismiss();
			return;
		}
		// Set before the delegate call and dismiss, so onDismiss does not report a null session as
		// well.
		mFinished = true;

		Session session = Session.createOngoingSession(summary, pincode,
				manifest);
		Logger.dx(this.getClass(), "onReadManifestComplete",
				"manifest retrieved session=" + session);
		if (getDelegate() != null) {
			getDelegate().onJoinSessionFinished(session);
		} else {
			Logger.logCallerInfo("No activity waiting for response?! WTF?");
		}
		// dismiss runs only while attached.
		if (getActivity() != null) {
			dismiss();
		}
		MainQueue.cancel(killSearch);
	}

	/**
	 * Runs on the main queue after SEARCH_TIMEOUT: it shows a failure toast if still attached and
	 * always dismisses.
	 */
	private final Runnable killSearch = new Runnable() {
		@Override
		public void run() {
			if (getActivity() != null) {
				Toast.makeText(getActivity(),
						R.string.connection_to_ap_failed, Toast.LENGTH_LONG)
						.show();
			}
			dismiss();
		}
	};

	@Override
	public void dismiss() {
		Logger.logCallerInfo("---");
		safe_dismiss();
	}

	private void showJoinTimeoutDialog() {
		Logger.logCallerInfo("---");
		// Does nothing when detached or when the timeout dialog is already shown; show can still
		// throw IllegalStateException after state is saved, which is caught and logged.
		if (getFragmentManager() == null
				|| getFragmentManager().findFragmentByTag(TAG_JOIN_TIMEOUT) != null) {
			return;
		}

		MessageDialogFragment f = MessageDialogFragment
				.newInstance(R.string.main_join_timeout);
		try {
			f.setDelegate(null);
			f.show(getFragmentManager(), TAG_JOIN_TIMEOUT);
		} catch (IllegalStateException e) {
			Logger.logCallerInfo("Unable to show timeout dialog :-)");
			e.printStackTrace();
		}
	}
	
	private void showVersionIncompatibleDialog(VERSION_COLLISION_STATUS versionCollison) {
		Logger.logCallerInfo("---");
		// Same guards as the timeout dialog, keyed on its own tag.
		if (getFragmentManager() == null
				|| getFragmentManager().findFragmentByTag(TAG_VERSION_NOT_COMPATIBLE) != null) {
			return;
		}
		int dialogInfoMsg = R.string.tag_join_incompatible_session;
		if(versionCollison.equals(VERSION_COLLISION_STATUS.JOIN_TO_HIGHER_VERSION)){
			dialogInfoMsg = R.string.tag_join_incompatible_session;
		}
		else if(versionCollison.equals(VERSION_COLLISION_STATUS.JOIN_TO_LOWER_VERSION)){
		}
		MessageDialogFragment f = MessageDialogFragment
				.newInstance(dialogInfoMsg);
		try {
			f.setDelegate(null);
			f.show(getFragmentManager(), TAG_VERSION_NOT_COMPATIBLE);
		} catch (IllegalStateException e) {
			Logger.logCallerInfo("Unable to show version incompatible dialog :-)");
			e.printStackTrace();
		}
	}


	/**
	 * Removes this fragment with commitAllowingStateLoss so it can run after state is saved; it
	 * does nothing when there is no fragment manager.
	 */
	private void safe_dismiss() {
		Logger.logCallerInfo("---");
		if ((getFragmentManager() != null)) {
			getFragmentManager().beginTransaction().remove(this)
					.commitAllowingStateLoss();
		}

	}

	@Override
	public void onMessageDialogDismissed(MessageDialogFragment f,
			boolean retry_connection) {

	}
	
	/**
	 * Called by the host once the user enters a PIN; it does nothing if no session is pending.
	 */
	public void doJoinAfterPasswordInput(String pincode) {
		if (mJoiningSessionSummary != null) {
			// A valid PIN sets the delegate's PIN flag that the fetch listener checks, closes the
			// dialog and joins with that PIN.
			if (mJoiningSessionSummary.isPinValid(pincode)) {
				if (getDelegate() != null) {
					getDelegate().setPinOK(true);
				}
				hidePinCodeInputDialog();
				doJoin(mJoiningSessionSummary, pincode);
			} else {
				// An invalid PIN clears the flag and leaves the PIN dialog open for another try.
				Toast.makeText(getActivity(),
						R.string.password_invalid_on_join, Toast.LENGTH_LONG)
						.show();
				if (getDelegate() != null) {
					getDelegate().setPinOK(false);
				}
				return;
			}
		}

	}

	public boolean isNfcAutoConnectionGoingOn() {
		return mNfcAutoConnectionGoingOn;
	}

	private boolean mNfcAutoConnectionGoingOn = false;

	/**
	 * Set by the host before scanning finds a session; while it is true, PIN-protected sessions
	 * join with pinFromBand and skip the PIN dialog.
	 */
	public void setNfcAutoConnectionInfo(
			boolean isNfcAutoConnectionGoingOn, String pinFromBand) {
		mNfcAutoConnectionGoingOn = isNfcAutoConnectionGoingOn;
		mPinFromBand = pinFromBand;
	}

	public void setSummittingPincode(String pinCode) {
		mSummittingPincode = pinCode;
	}

	public void setCheckedShowPasswordCheckBox(boolean isChecked) {
		mIsCheckedShowPasswordCheckBox = isChecked;
	}
}
