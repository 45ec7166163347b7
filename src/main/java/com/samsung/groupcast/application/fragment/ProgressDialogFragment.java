/*
 * Shows a progress dialog with an optional title and a text line that callers update, either
 * directly or as a formatted download percentage. For a non-cancelable dialog, onStart arms a
 * timeout on MainQueue (15000 ms unless setTimeout changed it); when it fires, it shows a failure
 * toast and dismisses the dialog. Any dismissal cancels the timeout and tells a delegate whether
 * the user cancelled. The delegate is one set explicitly or else the host activity. Title, text
 * and percentage are saved with the instance state and read back when the view is recreated.
 */
package com.samsung.groupcast.application.fragment;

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

public class ProgressDialogFragment extends DialogFragment {
    public interface ProgressDelegate {
        public void onProgressDialogDismissed(ProgressDialogFragment fragment, boolean isCancelled);
    }

    private static final String TAG = Logger.getTag(ProgressDialogFragment.class);
    private int mProgressPercentage;
    private String mTitle;
    private static final String KEY_PROGRESS_PERCENTAGE = "PROGRESS_PERCENTAGE";
    private static final String KEY_TITLE = "TITLE";
    private static final String KEY_TEXT = "TEXT";

    private TextView mProgressTextView;
    private String mText;
    private ProgressDelegate mProgressDelegate;

    private Runnable mTimeoutRunnable;
    private int mTimeoutDuration = 15000;
    /**
     * Set only by onCancel, which runs before dismissal, so onDismiss can tell a user cancel apart
     * from a timeout or a programmatic dismiss.
     */
    private boolean mCancelled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The runnable is created once per instance and then kept, so the cancel calls in onStart,
        // onDismiss and stopTimer all target the same posted object.
        if (mTimeoutRunnable == null) {
            mTimeoutRunnable = new Runnable() {

                @Override
                public void run() {
                    Logger.logCallerInfo("Timed out with duration :" + mTimeoutDuration);
                    if (ProgressDialogFragment.this.getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.session_creator_create_session_failure, Toast.LENGTH_LONG).show();
                    }
                    ProgressDialogFragment.this.dismissAllowingStateLoss();
                }
            };
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        Log.d(TAG, "[onCreateView]");

        // Restore progress percentage / title / text
        if (savedInstanceState != null) {
            // Saved values replace whatever the setters stored before recreation.
            mProgressPercentage = savedInstanceState.getInt(KEY_PROGRESS_PERCENTAGE);
            mTitle = savedInstanceState.getString(KEY_TITLE);
            mText = savedInstanceState.getString(KEY_TEXT);
        }
        // Without a title, the title bar is removed; this has to happen here, before the dialog's
        // content view is set.
        if (mTitle != null) {
            getDialog().setTitle(mTitle);
        } else {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        final View v = inflater.inflate(R.layout.tag_fragment_progress_dialog, container, true);
        mProgressTextView = (TextView) v.findViewById(R.id.progress_text_view);
        if (mText != null) {
            mProgressTextView.setText(mText);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "[onActivityCreated]");
        super.onActivityCreated(savedInstanceState);
        mProgressTextView = (TextView) getView().findViewById(R.id.progress_text_view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.d(TAG, "[onSaveInstanceState]");
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PROGRESS_PERCENTAGE, mProgressPercentage);
        outState.putString(KEY_TITLE, mTitle);
        outState.putString(KEY_TEXT, mText);

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.d(TAG, "[onCancel]");
        super.onCancel(dialog);
        mCancelled = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.d(TAG, "[onDismiss]");
        super.onDismiss(dialog);
        if (mTimeoutRunnable != null) {
            MainQueue.cancel(mTimeoutRunnable);
        }
        if (getProgressDelegate() != null) {
            getProgressDelegate().onProgressDialogDismissed(this, mCancelled);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start timeout counter only for non-cancelable progress dialogs
        if (!isCancelable()) {
            // Cancelling first means a restart re-arms a single timeout from zero instead of
            // stacking a second one. For example, stopping at 10 s and starting again gives a
            // fresh 15 s. Cancelable dialogs never get a timeout, and setTimeout only affects the
            // next start.
            MainQueue.cancel(mTimeoutRunnable);
            MainQueue.postDelayed(mTimeoutRunnable, mTimeoutDuration);
        }
    }

    public void stopTimer() {
        if (mTimeoutRunnable != null) {
            MainQueue.cancel(mTimeoutRunnable);
        }
    }

    public void setProgressDelegate(final ProgressDelegate delegate) {
        mProgressDelegate = delegate;
    }

    /**
     * Any exception from the check or cast is swallowed, so an activity that does not implement
     * ProgressDelegate simply means no callback.
     */
    private ProgressDelegate getProgressDelegate() {
        if (mProgressDelegate != null) {
            return mProgressDelegate;
        }
        try {
            Verify.instanceOf(getActivity(), ProgressDelegate.class);
            return (ProgressDelegate) getActivity();
        } catch (final Exception e) {

        }
        return null;
    }

    /**
     * @param progressPercentage Set the progress percentage
     */
    public void setProgressPercentage(final int progressPercentage) {
        mProgressPercentage = progressPercentage;
        updateViews();
    }

    /**
     * @param title Set the title of the dialog
     */
    public void setTitle(final String title) {
        Log.d(TAG, "[setTitle]");
        mTitle = title;
        if (getDialog() != null)
            getDialog().setTitle(title);
    }

    /**
     * @param text Set the text in this dialog
     */
    public void setText(final String text) {
        Log.d(TAG, "[setText]");
        mText = text;
        if (mProgressTextView != null)
            mProgressTextView.setText(text);
    }

    public void setTimeout(final int duration) {
        mTimeoutDuration = duration;
    }

    /**
     * The formatted percentage goes only to the view, not to mText. A recreated dialog therefore
     * shows mText again, and the restored percentage is not displayed until the next
     * setProgressPercentage call.
     */
    private void updateViews() {
        if (mProgressTextView != null) {
            final String text = String.format(getString(R.string.tag_presentation_status_download_progress), mProgressPercentage);
            mProgressTextView.setText(text);
        }
    }

    /**
     * Runs the timeout action at once on the calling thread: the failure toast (when attached) and
     * a dismiss that tolerates state loss. Before onCreate there is no runnable, so it only logs
     * and nothing is dismissed.
     */
    public void forceDismiss() {
        if (mTimeoutRunnable == null) {
            Logger.d(TAG, "[forceDismiss] Timeout threa");
        } else {
            mTimeoutRunnable.run();
        }
    }
}
