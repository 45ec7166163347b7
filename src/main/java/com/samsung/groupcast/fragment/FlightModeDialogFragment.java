/*
 * The dialog takes its message from a string resource and its type from arguments set by
 * newInstance, which onCreate reads back. The yes and no buttons record the answer in mWasAgreed
 * and dismiss; onDismiss then reports it to the delegate together with the type. Cancelling with
 * back or an outside tap reports false. The delegate is the one set explicitly, or otherwise the
 * host activity when it implements the interface.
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

/**
 * Yes/no dialog whose answer is reported to a FlightModeDialogFragmentDelegate.
 */
public class FlightModeDialogFragment extends DialogFragment {

    /**
     * Type codes passed through to the delegate. Only the first two select a title; any other type
     * shows the message without one.
     */
    public static final int TYPE_CREATE_GROUP = 0;
    public static final int TYPE_JOIN_GROUP = 1;
    public static final int TYPE_PINCODE_DIALOG_CREATE = 2;

    /**
     * Written by the buttons before they dismiss and read in onDismiss. It starts false, so a
     * dismissal by any other means reports no.
     */
    private boolean mWasAgreed;
    private boolean mWasCancelled;
    private FlightModeDialogFragmentDelegate mFlightModeDialogFragmentDelegate;
    private static final String KEY_TEXT_RESOURCE_ID = "TEXT_RESOURCE_ID";
    private static final String KEY_TYPE_OF_BTN = "BTN_TYPE";
    private int mTextResourceId;
    private int mType;

    public interface FlightModeDialogFragmentDelegate {
        void onFlightModeDialogDismissed(final FlightModeDialogFragment thisDialog, boolean agreed, int type);
    }

    /**
     * The values go into the arguments bundle so they are restored if the fragment is recreated.
     */
    public static FlightModeDialogFragment newInstance(int resourceId, int type) {
        final FlightModeDialogFragment retDialogFragment = new FlightModeDialogFragment();

        final Bundle args = new Bundle();
        args.putInt(KEY_TEXT_RESOURCE_ID, resourceId);
        args.putInt(KEY_TYPE_OF_BTN, type);
        retDialogFragment.setArguments(args);

        return retDialogFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTextResourceId = getArguments().getInt(KEY_TEXT_RESOURCE_ID);
        mType = getArguments().getInt(KEY_TYPE_OF_BTN);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        if (App.isLightStyle()) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        if (mType == TYPE_CREATE_GROUP) {
            builder.setTitle(R.string.start_screen_create_group);
        } else if (mType == TYPE_JOIN_GROUP) {
            builder.setTitle(R.string.start_screen_join);
        }
        builder.setMessage(App.getSanitizedString(mTextResourceId));

        // Set up the buttons
        builder.setPositiveButton(R.string.tag_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Must be set before dismiss, because dismissing runs onDismiss, which reads the
                // flag.
                mWasAgreed = true;
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.tag_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                mWasAgreed = false;
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();

        return dialog;
    }

    /**
     * On the back key or an outside tap, the answer is forced to no and reported at once.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        mWasAgreed = false;
        mWasCancelled = true;
        if (getDelegate() != null) {
            getDelegate().onFlightModeDialogDismissed(this, false, mType);
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Nothing is reported once the fragment is detached from its activity.
        if (!(getActivity() == null) && !mWasCancelled) {
            if (!mWasAgreed && getDelegate() != null) {
                getDelegate().onFlightModeDialogDismissed(this, false, mType);
            } else if (mWasAgreed && getDelegate() != null) {
                getDelegate().onFlightModeDialogDismissed(this, true, mType);
            }
        }

    }

    public void setDelegate(final FlightModeDialogFragmentDelegate delegate) {
        mFlightModeDialogFragmentDelegate = delegate;
    }

    /**
     * An explicit delegate wins; otherwise the host activity is used if it passes the instanceOf
     * check. Any exception from the check or the cast is swallowed and null is returned, which
     * callers treat as having no delegate.
     */
    private FlightModeDialogFragmentDelegate getDelegate() {
        if (mFlightModeDialogFragmentDelegate != null) {
            return mFlightModeDialogFragmentDelegate;
        }
        FlightModeDialogFragmentDelegate retVal = null;
        try {
            Verify.instanceOf(getActivity(), FlightModeDialogFragmentDelegate.class);
            retVal = (FlightModeDialogFragmentDelegate) getActivity();
        } catch (Exception e) {
        }
        return retVal;
    }
}
