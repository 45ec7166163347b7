/*
 * Runs the join flow for one discovered session while showing a progress dialog. The scanner
 * reports sessions and the last one listed is taken. A PIN dialog is shown if that session is
 * protected and no NFC auto-connection is under way; otherwise doJoin fetches the session
 * manifest, reads it through a StorageAgent and builds an ongoing Session. The host activity must
 * implement JoinSessionDialogFragmentDelegate. It receives the Session, or null on failure or
 * dismissal, and it stores the PIN-accepted flag that the manifest callback checks. One shared
 * timeout runnable shows a toast and dismisses if a scan or fetch takes 15 seconds.
 */
package com.samsung.groupcast.application.start;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.application.fragment.MessageDialogFragment;
import com.samsung.groupcast.application.fragment.PinCodeInputDialogFragment;
import com.samsung.groupcast.application.fragment.ProgressDialogFragment;
import com.samsung.groupcast.legacy.gp2.session.controller.FetchFileListener;
import com.samsung.groupcast.legacy.gp2.session.controller.FetchFileRequest;
import com.samsung.groupcast.legacy.gp2.session.controller.FetchManifestRequest;
import com.samsung.groupcast.legacy.gp2.session.controller.ManifestFetcher;
import com.samsung.groupcast.legacy.gp2.session.controller.SessionScanner;
import com.samsung.groupcast.legacy.gp2.session.model.Manifest;
import com.samsung.groupcast.legacy.gp2.session.model.Session;
import com.samsung.groupcast.legacy.gp2.session.model.SessionSummary;
import com.samsung.groupcast.legacy.gp2.session.storage.ReadManifestListener;
import com.samsung.groupcast.legacy.gp2.session.storage.ReadManifestRequest;
import com.samsung.groupcast.legacy.gp2.session.storage.StorageAgent;
import com.samsung.groupcast.misc.requests.Result;
import com.samsung.groupcast.misc.utility.Verify;

import java.util.ArrayList;

public class JoinSessionDialogFragment extends ProgressDialogFragment implements SessionScanner.SessionScannerDelegate, MessageDialogFragment.MessageDialogFragmentDelegate {
    // ============================================================
    // CONSTANTS
    // ============================================================

    private static final int SEARCH_TIMEOUT                  = 15 * 1000;

    /**
     * The same tag finds the PIN dialog for both showing and hiding, so at most one copy is ever
     * attached.
     */
    public static final String TAG_PIN_INPUT_DIALOG          = "TAG_PIN_INPUT_DIALOG";
    private static final String TAG_JOIN_TIMEOUT             = "TAG_JOIN_TIMEOUT";
    private static final String TAG_VERSION_NOT_COMPATIBLE   = "TAG_VERSION_NOT_COMPATIBLE";
    private static final String TAG_JOINING_SESSION_SUMMARY  = "TAG_JOINING_SESSION_SUMMARY";

    /**
     * doJoin passes only JOIN_TO_HIGHER_VERSION, and both values end up with the same message id.
     */
    private enum VERSION_COLLISION_STATUS {
        UNDEFINED, JOIN_TO_HIGHER_VERSION, JOIN_TO_LOWER_VERSION,
    }


    private final ManifestFetcher mManifestFetcher;
    private SessionSummary mJoiningSessionSummary;

    private FetchManifestRequest mFetchManifestRequest;
    private ReadManifestRequest mReadManifestRequest;

    /**
     * Becomes true only after a manifest has been read successfully. It stops onDismiss from
     * sending a second, null result.
     */
    private boolean mFinished = false;
    private SessionScanner mScanner = null;
    private boolean mIsCheckedShowPasswordCheckBox;
    
    private String mSummittingPincode;
    
	private boolean mNfcAutoConnectionGoingOn = false;
	private String mPinFromBand;

    /**
     * Shared by scanning and by manifest fetching. The toast needs an attached activity, but the
     * dismissal runs either way.
     */
    private final Runnable searchTimeout = new Runnable() {

        @Override
        public void run() {
            if (getActivity() != null)
                Toast.makeText(getActivity(), R.string.connection_to_ap_failed, Toast.LENGTH_LONG).show();

            dismiss();
        }

    };

    /**
     * The scanner and fetcher are created here but stay idle until onResume enables them.
     */
    public JoinSessionDialogFragment() {
        Logger.logCallerInfo("---");
        mScanner = new SessionScanner(App.getMessagingClient());
        mManifestFetcher = new ManifestFetcher(App.getMessagingClient(), "com.samsung.groupcast.Lobby_V1");
        Logger.logCallerInfo("===");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logCallerInfo("---");

        // A summary saved across a configuration change restarts the join at once, with no PIN.
        // For a protected session, the manifest callback then relies on the activity's stored PIN
        // flag.
        if (savedInstanceState != null) {
            mJoiningSessionSummary = (SessionSummary) savedInstanceState.getParcelable(TAG_JOINING_SESSION_SUMMARY);

            if (mJoiningSessionSummary != null)
                doJoin(mJoiningSessionSummary, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The summary is saved only when the activity is changing configuration, so a real finish
        // does not resume a join later.
        if (mJoiningSessionSummary != null && getActivity().isChangingConfigurations()) {
            outState.putSerializable(TAG_JOINING_SESSION_SUMMARY, mJoiningSessionSummary);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setText(getActivity().getString(R.string.searching_session));
    }

    /**
     * Hides the PIN dialog, cancels the timeout and detaches the scanner delegate, so no callback
     * or timeout fires against a paused fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        hidePinCodeInputDialog();
        MainQueue.cancel(searchTimeout);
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
        // Each resume restarts the full 15000 ms window from zero.
        MainQueue.postDelayed(searchTimeout, SEARCH_TIMEOUT);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.logCallerInfo("---");
        // Any exit before a successful read is reported to the host as a null session, as long as
        // the host is still reachable.
        if (!mFinished && getDelegate() != null) {
            // This is to inform the activity that receives the
            // result that we've finished with a null result.
            getDelegate().onJoinSessionFinished(null);
        }

        safe_dismiss();
    }

    // ============================================================
    // DELEGATE
    // ============================================================
    private JoinSessionDialogFragmentDelegate getDelegate() {
        // Returns null when there is no activity, or when the check or the cast throws. Callers
        // therefore test for null before every use.
        JoinSessionDialogFragmentDelegate delegate = null;
        try {
            Verify.instanceOf(getActivity(), JoinSessionDialogFragmentDelegate.class);
            delegate = (JoinSessionDialogFragmentDelegate) getActivity();
        } catch (Exception e) {
            // Should never happen.
            // The Verify should guarantee that, by the
            // time we request the delegate, we have a "right" one (or none).
        }
        return delegate;
    }

    /**
     * PIN acceptance lives in the activity. doJoinAfterPasswordInput writes it, and the manifest
     * fetch callback reads it.
     */
    public interface JoinSessionDialogFragmentDelegate {
        public void onJoinSessionFinished(Session session);
		public boolean getPinOk();
		public void setPinOK(boolean bValue);
    }

    // ============================================================
    // SESSION SCANNER OBSERVER METHODS
    // ============================================================

    @Override
    public void onDiscoveredSessionsChanged(SessionScanner scanner) {
        Logger.logCallerInfo("---");

        ArrayList<SessionSummary> sessions = scanner.getDiscoveredSessions();
        Logger.logCallerInfo("sessions size = " + sessions.size());

        // When several sessions are found, the last one is used; with three sessions, that is
        // index 2. An empty list changes nothing, and the timeout keeps running.
        if (sessions.size() >= 1) {
            MainQueue.cancel(searchTimeout);
            SessionSummary summary = sessions.get(sessions.size() - 1);
            Logger.logCallerInfo("PIN:"+summary.isPinProtected()+",NFC:"+isNfcAutoConnectionGoingOn());
            // The summary is stored for doJoinAfterPasswordInput, and scanning stops so later scan
            // results cannot open another dialog. During NFC auto-connection the PIN received with
            // the connection info is used instead.
            if (summary.isPinProtected()&&!isNfcAutoConnectionGoingOn()) {
                showPinCodeInputDialog();
                mJoiningSessionSummary = summary;
                stopSearch();
            } else {
                setText(getResources().getString(R.string.session_found));
                doJoin(summary, (isNfcAutoConnectionGoingOn())?mPinFromBand:null);
            }
        }

    }

    // ============================================================
    // INTERNALS : METHODS
    // ============================================================
    
    
    private void showPinCodeInputDialog() {
        // Shown only if the activity is not finishing and no dialog with this tag exists yet. The
        // activity must implement PinCodeInputDialogFragmentDelegate, or the cast fails.
        if ((getActivity() == null || !getActivity().isFinishing())&&(getFragmentManager()==null||getFragmentManager().findFragmentByTag(TAG_PIN_INPUT_DIALOG) == null)) {
            PinCodeInputDialogFragment fragment = PinCodeInputDialogFragment.newInstance(1);
            fragment.setDelegate((PinCodeInputDialogFragment.PinCodeInputDialogFragmentDelegate) getActivity());
            
            // Carries over a previously typed PIN and the show-password checkbox state; an empty
            // or null PIN is not carried.
            if(!(mSummittingPincode == null || mSummittingPincode.equals(""))) {
            	fragment.setSummittingPincode(mSummittingPincode);
            }
            
            fragment.setCheckedShowPasswordCheckBox(mIsCheckedShowPasswordCheckBox);
            
            fragment.show(getFragmentManager(), TAG_PIN_INPUT_DIALOG);
        }
    }

    
    private void hidePinCodeInputDialog() {
    	if((getActivity() == null || !getActivity().isFinishing()) && getFragmentManager() != null && getFragmentManager().findFragmentByTag(TAG_PIN_INPUT_DIALOG) != null) {
			try {
	   			// Allowing state loss lets the removal go through even after the activity's state
	   			// has been saved. Any exception is printed and swallowed.
	   			getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(TAG_PIN_INPUT_DIALOG)).commitAllowingStateLoss();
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

    public void doJoin(SessionSummary summary, String pin) {
    	Logger.logCallerInfo("doJoin");
    	// A session version above 1 gets the incompatible dialog and is dismissed; version 2, for
    	// example, stops here. Versions of 1 or lower all continue to the fetch.
    	if(1 < summary.getVersion()) {
    		showVersionIncompatibleDialog(VERSION_COLLISION_STATUS.JOIN_TO_HIGHER_VERSION);
    		dismiss();
    	} else {
    		if(1 > summary.getVersion()) {
    		}
    		mJoiningSessionSummary = summary;
    		stopSearch();
    		fetchManifestForSession(summary, pin);
    	}
    }
    
    /**
     * Reposts the timeout for the fetch and fetches over the "com.samsung.groupcast.Lobby_V1"
     * channel. The completion callback lets a protected session continue only when the activity
     * reports the PIN accepted or NFC is under way. A rejected callback leaves the dialog up until
     * searchTimeout dismisses it.
     */
    public void fetchManifestForSession(final SessionSummary summary, final String pin) {
        Logger.logCallerInfo("---");

        if (getActivity() != null)
            setText(getActivity().getString(R.string.main_joining));
        MainQueue.postDelayed(searchTimeout, SEARCH_TIMEOUT);

        mManifestFetcher.enable();

        mFetchManifestRequest = mManifestFetcher.createFetchManifestRequest(summary.getSessionId(), summary.getManifestId());

        mFetchManifestRequest.addListener(new FetchFileListener() {
            @Override
            public void onComplete(FetchFileRequest request, Result result, String contentData) {
            	if(summary != null) {
            		Logger.logCallerInfo("summary:"+String.valueOf(summary));
            		if(summary.isPinProtected()) {
            			Logger.logCallerInfo("PIN:"+summary.isPinProtected()+",d:"+getDelegate()+",P:"+(getDelegate()!=null?getDelegate().getPinOk():0));
            			if(getDelegate() != null && (getDelegate().getPinOk() || mNfcAutoConnectionGoingOn)) {
            				Logger.logCallerInfo("joining...");
            				onFetchManifestRequestComplete(summary, pin, request, result, contentData);
            			} else {
            				Logger.logCallerInfo("joining rejected");
            			}
            		} else {
            			Logger.logCallerInfo("joining... no pin");
            			onFetchManifestRequestComplete(summary, pin, request, result, contentData);
            		}
            	}
            }
        });

        mFetchManifestRequest.start();
    }

    private void onFetchManifestRequestComplete(final SessionSummary summary, final String pin, FetchFileRequest request, Result result, String contentData) {
        Logger.logCallerInfo("---");

        // Guards against running twice: once the request field has been cleared below, any later
        // call returns here.
        if (mFetchManifestRequest == null) {
            Logger.dx(getClass(), "onFetchManifestRequestComplete", "mFetchManifestRequest is null");
            return;
        }

        String sessionId = mFetchManifestRequest.getSessionId();
        String manifestId = mFetchManifestRequest.getManifestId();
        long manifestTimestamp = summary.getManifestTimestamp();

        // Cleared before the result is checked, so every path below ends with no fetch
        // outstanding.
        mFetchManifestRequest = null;

        // A timeout and any other error lead to the same outcome: the join-timeout dialog, then
        // dismissal.
        if (result.isTimeout()) {
            Logger.dx(getClass(), "onFetchManifestRequestComplete", "timeout while fetching manifest");
            showJoinTimeoutDialog();
            dismiss();
            return;
        }

        if (result.isError()) {
            Logger.dx(getClass(), "onFetchManifestRequestComplete", "failure (not timeout) while fetching manifest");
            showJoinTimeoutDialog();
            dismiss();
            return;
        }


        // The stored manifest is looked up by session id, manifest id and the timestamp taken from
        // the summary.
        StorageAgent storageAgent = new StorageAgent(sessionId);

        mReadManifestRequest = storageAgent.createReadManifestRequest(manifestId, manifestTimestamp);

        mReadManifestRequest.addListener(new ReadManifestListener() {
            @Override
            public void onComplete(ReadManifestRequest request, Result result, Manifest manifest) {
                onReadManifestRequestComplete(request, result, manifest, summary, pin);
            }
        });

        mReadManifestRequest.start();
    }

    /**
     * Called once the manifest read finishes. On failure the host gets null; on success it gets a
     * Session built from the summary, the PIN and the manifest.
     */
    private void onReadManifestRequestComplete(ReadManifestRequest request, Result result, Manifest manifest, SessionSummary summary, String pin) {
        mReadManifestRequest = null;
        Logger.logCallerInfo("---");
        if (result.isError()) {
            Logger.dx(getClass(), "onReadManifestRequestComplete", "failure while reading manifest");
            showJoinTimeoutDialog();
            // onDismiss runs only after dismiss() has detached this fragment, when no delegate can
            // be reached, so the failure is reported here.
            if (getDelegate() != null) {
                getDelegate().onJoinSessionFinished(null);
            }
            dismiss();
            return;
        }
        
        // Set only after a successful read; a failed read has reported its null session above.
        mFinished = true;
        // pin is the typed PIN, the PIN supplied with the NFC connection info, or null for open
        // sessions and for a join restored after a configuration change.
        Session session = Session.createOngoingSession(summary, pin, manifest);
        
        Logger.dx(getClass(), "onReadManifestComplete", "manifest retrieved session=" + session);
        if (getDelegate() != null) {
            getDelegate().onJoinSessionFinished(session);
        } else {
			Logger.logCallerInfo("No activity waiting for response?! WTF?");
        }

        if (getActivity() != null)
            dismiss();

        // The timeout is cancelled only on this success path, so it cannot fire after the Session
        // has been handed over.
        MainQueue.cancel(searchTimeout);
    }

    /**
     * Every dismissal, including the ones from the timeout and the version check, goes through the
     * transaction-based removal.
     */
    public void dismiss() {
        Logger.logCallerInfo("---");

        safe_dismiss();
    }

    private void showJoinTimeoutDialog() {
        Logger.logCallerInfo("---");

        // Shown at most once per tag. An IllegalStateException from showing after state loss is
        // logged rather than thrown.
        if (getFragmentManager()!=null && getFragmentManager().findFragmentByTag(TAG_JOIN_TIMEOUT) == null) {
            MessageDialogFragment fragment = MessageDialogFragment.newInstance(R.string.main_join_timeout);
            try {
                fragment.setDelegate(null);
                fragment.show(getFragmentManager(), TAG_JOIN_TIMEOUT);
            } catch (IllegalStateException e) {
                Logger.logCallerInfo("Unable to show timeout dialog :-)");
                e.printStackTrace();
            }
        }
    }
    
    private void showVersionIncompatibleDialog(VERSION_COLLISION_STATUS versionCollison) {
        Logger.logCallerInfo("---");

        if (getFragmentManager()!=null && getFragmentManager().findFragmentByTag(TAG_VERSION_NOT_COMPATIBLE) == null) {
			// Both branches end with this message id, so every collision status shows the same
			// text.
			int msgId = R.string.tag_join_incompatible_session;
            if (versionCollison.equals(VERSION_COLLISION_STATUS.JOIN_TO_HIGHER_VERSION)) {
                msgId = R.string.tag_join_incompatible_session;
			} else if (versionCollison.equals(VERSION_COLLISION_STATUS.JOIN_TO_LOWER_VERSION)) {
				
			}
			MessageDialogFragment fragment = MessageDialogFragment.newInstance(msgId);
			try{
	            fragment.setDelegate(null);
	            fragment.show(getFragmentManager(), TAG_VERSION_NOT_COMPATIBLE);
			} catch (IllegalStateException e) {
				Logger.logCallerInfo("Unable to show version incompatible dialog :-)");
				e.printStackTrace();
			}
        }
    }

    private void safe_dismiss() {
        Logger.logCallerInfo("---");
        // Does nothing once the fragment has no manager. This also keeps a repeat call from
        // onDismiss harmless.
        if (getFragmentManager() != null)
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    // ============================================================
    // MESSAGE DIALOG FRAGMENT DELEGATION
    // ============================================================

    @Override
    public void onMessageDialogDismissed(MessageDialogFragment fragment, boolean byOkButton) {
    	
    }

    /**
     * Called with the typed PIN. A valid PIN sets the activity's flag before doJoin, so the
     * manifest callback lets the join through. An invalid PIN shows a toast, clears the flag and
     * leaves the PIN dialog open. With no pending summary the call does nothing.
     */
    public void doJoinAfterPasswordInput(String pinCode) {
    	if (mJoiningSessionSummary != null) {
            if (mJoiningSessionSummary.isPinValid(pinCode)) {
            	if(getDelegate()!=null)
            		getDelegate().setPinOK(true);
            	hidePinCodeInputDialog();
                doJoin(mJoiningSessionSummary, pinCode);
            } else {
                Toast.makeText(getActivity(), R.string.password_invalid_on_join, Toast.LENGTH_LONG).show();
                if (getDelegate() != null)
					getDelegate().setPinOK(false);
            }
    	}
	}

	public boolean isNfcAutoConnectionGoingOn() {
		return mNfcAutoConnectionGoingOn;
	}

	/**
	 * For the scanner to skip the PIN dialog, this must be called before it reports a session. The
	 * given PIN is then passed into doJoin, and the manifest callback stops checking the
	 * activity's flag.
	 */
	public void setNfcAutoConnectionInfo(boolean nfcAutoConnectionGoingOn, String pin) {
		mNfcAutoConnectionGoingOn = nfcAutoConnectionGoingOn;
		mPinFromBand = pin;
	}

	/**
	 * Stored only. It is passed to the PIN dialog the next time showPinCodeInputDialog creates
	 * one.
	 */
	public void setSummittingPincode(String submittingPincode) {
		this.mSummittingPincode = submittingPincode;
	}
	public void setCheckedShowPasswordCheckBox(boolean isChecked) {
		this.mIsCheckedShowPasswordCheckBox = isChecked;
	}
}
