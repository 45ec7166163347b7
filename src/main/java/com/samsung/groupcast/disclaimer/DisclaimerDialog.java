/*
 * Builds an alert holding the security advice title and text, notes whether the user chose Cancel
 * or cancelled the dialog, and reports that flag to the host activity when the dialog is
 * dismissed. OK has no click listener, so it only closes the dialog and leaves the flag false,
 * which the activity reads as acceptance.
 */
package com.samsung.groupcast.disclaimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;

/**
 * The security advice shown before a presentation is started; the host activity hears through
 * DisclaimerDialogListener whether the user accepted it or cancelled it.
 */
public class DisclaimerDialog extends DialogFragment {

    private static final String DISCLAIMER_DIALOG_TAG = "DisclaimerDialog";

    /**
     * Set by the Cancel button or by onCancel (back press or outside touch); it is read only in
     * onDismiss, which runs after either path.
     */
    private boolean mWasCancelled;

    public interface DisclaimerDialogListener {
        void onDisclaimerDialogDismissed(DisclaimerDialog dialog, boolean wasCancelled);
    }

    public static void show(Activity activity) {
        // The tag names this fragment in the activity's fragment manager.
        new DisclaimerDialog().show(activity.getFragmentManager(), DISCLAIMER_DIALOG_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(App.getSanitizedString(R.string.tag_presentation_security_advice_title));
        builder.setMessage(App.getSanitizedString(R.string.tag_presentation_security_advice));
        builder.setPositiveButton(R.string.tag_ok, null);
        builder.setNegativeButton(R.string.tag_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mWasCancelled = true;
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mWasCancelled = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // An activity that does not implement DisclaimerDialogListener gets no report, and the
        // choice is lost.
        if (getActivity() instanceof DisclaimerDialogListener) {
            ((DisclaimerDialogListener) getActivity()).onDisclaimerDialogDismissed(this, mWasCancelled);
        }
    }
}
