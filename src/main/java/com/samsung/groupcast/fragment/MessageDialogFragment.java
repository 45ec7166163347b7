/*
 * Shows a titled alert dialog whose message is a string resource, with an optional OK button, and
 * reports how it was closed to a delegate. The text id and button flag travel in the fragment
 * arguments, so they survive recreation and are read back in onCreate. onCancel reports a cancel,
 * and onDismiss reports a plain dismissal only when no cancel came first. The delegate is the one
 * set with setDelegate, or else the host activity if it implements the interface.
 */
package com.samsung.groupcast.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.utility.Verify;

public class MessageDialogFragment extends DialogFragment {
    /*
     * Constants
     */
    private static final String KEY_TEXT_RESOURCE_ID = "TEXT_RESOURCE_ID";
    private static final String KEY_BUTTON_PRESENT = "BUTTON_PRESENT";

    /*
     * Members
     */
    private int mTextResourceId;
    private boolean mButtonPresent;
    private boolean mWasCancelled;
    private MessageDialogFragmentDelegate mMessageDialogFragmentDelegate;

    /**
     * Always includes the OK button.
     */
    public static MessageDialogFragment newInstance(int textResourceId) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TEXT_RESOURCE_ID, textResourceId);
        args.putBoolean(KEY_BUTTON_PRESENT, true);
        fragment.setArguments(args);

        return fragment;
    }

    public static MessageDialogFragment newInstance(int textResourceId, boolean buttonPresent) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TEXT_RESOURCE_ID, textResourceId);
        args.putBoolean(KEY_BUTTON_PRESENT, buttonPresent);
        fragment.setArguments(args);

        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTextResourceId = getArguments().getInt(KEY_TEXT_RESOURCE_ID);
        mButtonPresent = getArguments().getBoolean(KEY_BUTTON_PRESENT);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = null;
        if (App.isLightStyle()) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle(getString(R.string.tag_app_name_groupplay_englishOnly));
        builder.setMessage(App.getSanitizedString(mTextResourceId));
        // Without the button, the dialog can only be closed by cancelling it or from code. The
        // neutral button's null listener still dismisses the dialog, which then goes through
        // onDismiss as not cancelled.
        if (mButtonPresent) {
            builder.setNeutralButton(R.string.tag_ok, null);
        }
        AlertDialog allertDialog = builder.create();
        return allertDialog;
    }

    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The flag stops onDismiss, which follows a cancel, from reporting the same close a second
        // time as a plain dismissal.
        mWasCancelled = true;
        if (getDelegate() != null) {
            getDelegate().onMessageDialogDismissed(this, true);
        }
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
 	   // A detached fragment reports nothing here, so the delegate is not called after the
 	   // activity is gone.
 	   if (getActivity() != null) {
 	        if (!mWasCancelled && getDelegate() != null) {
 	            getDelegate().onMessageDialogDismissed(this, false);
 	        }
 	   }
    }

    public void setDelegate(MessageDialogFragmentDelegate delegate) {
        mMessageDialogFragmentDelegate = delegate;
    }

    /**
     * An explicit delegate takes priority over the activity. If the activity check throws, the
     * exception is swallowed and null is returned, so callers must handle a missing delegate.
     */
    private MessageDialogFragmentDelegate getDelegate() {
        MessageDialogFragmentDelegate delegate = null;
        if (mMessageDialogFragmentDelegate != null) {
            delegate = mMessageDialogFragmentDelegate;
        } else {
            try {
                Verify.instanceOf(getActivity(), MessageDialogFragmentDelegate.class);
                delegate = (MessageDialogFragmentDelegate) getActivity();
            } catch (Exception e) {

            }
        }
        return delegate;
    }

    /**
     * The cancelled flag is true for a back-press or outside-touch cancel, and false for the OK
     * button or a programmatic dismiss.
     */
    public static interface MessageDialogFragmentDelegate {
        void onMessageDialogDismissed(MessageDialogFragment messageDialogFragment, boolean cancelled);
    }
}
