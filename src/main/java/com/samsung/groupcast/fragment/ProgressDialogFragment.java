/*
 * Shows a progress dialog with a text line and an optional title, and keeps those values across
 * recreation through saved state. A non-cancelable dialog starts a timeout in onStart (15000 ms
 * unless setTimeout changes it). When the timeout fires, it shows a failure toast and dismisses
 * the dialog. Every dismissal stops the timer and reports to a delegate, whether set explicitly or
 * taken from the activity, along with whether the user cancelled.
 */
package com.samsung.groupcast.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.utility.Verify;

/**
 * A standard progress dialog.
 */
public class ProgressDialogFragment extends DialogFragment {

	private static final String TAG = Logger.getTag(ProgressDialogFragment.class);

    private static final String KEY_PROGRESS_PERCENTAGE = "PROGRESS_PERCENTAGE";
    private static final String KEY_TITLE = "TITLE";
    private static final String KEY_TEXT = "TEXT";
    private static final String KEY_TITLE_ID = "TITLE_ID";

    private int mProgressPercentage;
    private String mTitle;
    private int mTitleId;
    private TextView mProgressTextView;
    private String mText;
    private ProgressDelegate mProgressDelegate;
    private boolean mCancelled;
	private int mTimeoutDuration = 15000;
	private Runnable mTimeoutRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The timeout task is created only once, so that MainQueue.cancel always refers to the
    	// same Runnable that was posted.
    	if (mTimeoutRunnable == null) {
			mTimeoutRunnable = new Runnable() {
				@Override
				public void run() {
					Logger.logCallerInfo("Timed out with duration :" + mTimeoutDuration);
					Toast.makeText(getActivity(), R.string.session_creator_create_session_failure, Toast.LENGTH_LONG).show();
					dismissAllowingStateLoss();
				}
			};
    	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	Log.d(TAG, "[onCreateView]");

        // Restored values replace whatever the setters stored before recreation.
        if (savedInstanceState != null) {
            mProgressPercentage = savedInstanceState.getInt(KEY_PROGRESS_PERCENTAGE);
            mTitle = savedInstanceState.getString(KEY_TITLE);
            mText = savedInstanceState.getString(KEY_TEXT);
            mTitleId = savedInstanceState.getInt(KEY_TITLE_ID);
        }

        // A string title takes precedence over a resource id; with neither, the title bar is
        // removed before any content is set.
        if (mTitle != null) {
            getDialog().setTitle(mTitle);
        } else if (mTitleId != 0) {
            getDialog().setTitle(mTitleId);

        } else {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        View v = inflater.inflate(R.layout.tag_fragment_progress_dialog, container, true);
        mProgressTextView = (TextView)v.findViewById(R.id.progress_text_view);

        if (mText != null) {
            mProgressTextView.setText(mText);
        }

        return v;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		Log.d(TAG, "[onActivityCreated]");
		super.onActivityCreated(savedInstanceState);
		mProgressTextView = (TextView)getView().findViewById(R.id.progress_text_view);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {

    	Logger.d(TAG, "[onSaveInstanceState]");

        super.onSaveInstanceState(outState);

        outState.putInt(KEY_PROGRESS_PERCENTAGE, mProgressPercentage);
        outState.putString(KEY_TITLE, mTitle);
        outState.putString(KEY_TEXT, mText);
        outState.putInt(KEY_TITLE_ID, mTitleId);
    }

	@Override
	public void onCancel(DialogInterface dialog) {
    	Logger.d(TAG, "[onCancel]");
		super.onCancel(dialog);
		// Set only by a user cancel, so onDismiss can tell a cancel apart from a programmatic
		// dismiss.
		mCancelled = true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
    	Logger.d(TAG, "[onDismiss]");
    	super.onDismiss(dialog);
		// Stops any pending timeout, so it cannot fire after the dialog is gone.
		if (mTimeoutRunnable != null) {
			MainQueue.cancel(mTimeoutRunnable);
		}
    	if (getProgressDelegate() != null) {
    		getProgressDelegate().onProgressDialogDismissed(this, mCancelled);
    	}
    }

	@Override
	public void onStart(){
		super.onStart();
		// If dialog is dismiss able, dont start time out runnable. Dialog has to decide when to dismiss by itself.
		if (!isCancelable()) {
			// Cancelling before posting keeps at most one timeout pending when onStart runs again.
			MainQueue.cancel(mTimeoutRunnable);
			MainQueue.postDelayed(mTimeoutRunnable, mTimeoutDuration);
		}
	}

	public void stopTimer() {
		if (mTimeoutRunnable != null) {
			MainQueue.cancel(mTimeoutRunnable);
		}
	}

    public void setProgressDelegate(ProgressDelegate delegate) {
    	mProgressDelegate = delegate;
    }

    /**
     * The explicit delegate wins; otherwise the activity is used if it passes Verify, and any
     * exception yields null.
     */
    @SuppressWarnings("deprecation")
	private ProgressDelegate getProgressDelegate() {
    	if (mProgressDelegate != null) {
    		return mProgressDelegate;
    	} else {
    		try {
    			Verify.instanceOf(getActivity(), ProgressDelegate.class);
    			return (ProgressDelegate)getActivity();
    		} catch (Exception e) {
    			return null;
    		}
    	}
    }

    /**
     * The percentage shows only once the text view exists, formatted through the download-progress
     * string, and it replaces any text set by setText.
     */
    public void setProgressPercentage(int progress) {
        mProgressPercentage = progress;
        updateViews();
    }

	public void setTitle(String title) {

		Log.d(TAG, "[setTitle]");

		mTitle = title;

		if (getDialog() != null) {
			getDialog().setTitle(title);
		}
	}

	public void setTitle(int id) {

		Log.d(TAG, "[setTitle]");

		mTitleId = id;

		if (getDialog() != null) {
			getDialog().setTitle(id);
		}
	}

	public void setText(String text) {

		Log.d(TAG, "[setText]");

		mText = text;
		if (mProgressTextView != null) {
			mProgressTextView.setText(text);
		}
	}

	/**
	 * Read when onStart posts the timer, so a change made after onStart has no effect until the
	 * next start.
	 */
	public void setTimeout(int duration) {
		mTimeoutDuration = duration;
	}

    private void updateViews() {
        if (mProgressTextView != null) {

            String text = String.format(getString(R.string.tag_presentation_status_download_progress), mProgressPercentage);

            mProgressTextView.setText(text);
        }
    }

    public interface ProgressDelegate {
    	public void onProgressDialogDismissed(ProgressDialogFragment dialog, boolean isCanceled);
    }

	/**
	 * Runs the timeout task directly, so it shows the same failure toast and dismisses; before
	 * onCreate has built the task it does nothing.
	 */
	public void forceDismiss() {
		if (mTimeoutRunnable == null) {
			Logger.d(TAG, "[forceDismiss] Timeout threa");
			return;
		}

		mTimeoutRunnable.run();
	}
}
