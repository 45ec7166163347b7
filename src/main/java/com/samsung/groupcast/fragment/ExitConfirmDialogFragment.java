/*
 * Asks the user to confirm leaving the app and, on OK, tears down the running state and returns to
 * StartActivity with an EXIT extra. The fragment is retained across configuration changes, and
 * onDestroyView clears the dismiss message so the retained dialog survives view recreation. Cancel
 * simply closes the dialog.
 */
package com.samsung.groupcast.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.StatLog;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.service.GroupPlayService;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.start.StartActivity;
import com.samsung.groupcast.tablet.TabletMainActivity;
import com.samsung.groupcast.utility.Verify;

public class ExitConfirmDialogFragment extends DialogFragment {

    public static ExitConfirmDialogFragment newInstance() {
        final ExitConfirmDialogFragment retDialogFragment = new ExitConfirmDialogFragment();

        return retDialogFragment;
    }

    public ExitConfirmDialogFragment() {

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept alive across activity recreation so the open dialog is not lost on rotation.
        this.setRetainInstance(true);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The host must be the tablet or phone main activity; Verify performs the check that
        // matches the current device kind.
        if (App.isTablet()) {
            Verify.instanceOf(activity, TabletMainActivity.class);
        } else {
            Verify.instanceOf(activity, MainActivity.class);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        if (App.isLightStyle()) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        builder.setTitle(R.string.tag_app_name_groupplay_englishOnly);
        builder.setMessage(R.string.tag_exit_close);

        // Set up the buttons
        builder.setPositiveButton(R.string.tag_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Skipped once the fragment is detached, since every step below needs the
                // activity.
                if (getActivity() != null) {
                    // Steps run in this order: save stats, reset confirmations, stop the service,
                    // clear the session, launch StartActivity, and only then finish this activity.
                    StatLog.getInstance().saveData();

                    DisclaimerDialogFragment.clearConfirms();

                    GroupPlayService.StopNUnbindGroupPlayService(null);
                    Session.ClearLastSession();
                    exitApplicationClearingTask();

                    getActivity().finish();
                }
            }
        });

        builder.setNegativeButton(R.string.tag_cancel, null);

        return builder.create();

    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clearing the dismiss message stops the retained dialog from being dismissed when its
        // view is torn down during recreation.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /*
     * Brings StartActivity to the top with the 'EXIT' extra set.
    */
    private void exitApplicationClearingTask() {
        final Intent exitIntent = new Intent(this.getActivity().getApplicationContext(), StartActivity.class);
        // CLEAR_TOP removes activities above an existing StartActivity, and SINGLE_TOP hands the
        // intent to that instance through onNewIntent instead of creating a new one.
        exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        exitIntent.putExtra("EXIT", true);
        startActivity(exitIntent);
    }
}
