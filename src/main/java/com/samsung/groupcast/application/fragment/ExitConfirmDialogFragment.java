/*
 * Shows one of two dialogs, chosen by a mode that onCreate reads from the arguments into myType: a
 * prompt asking whether to quit, or a notice that the network connection was lost. In quit mode,
 * OK runs the whole shutdown: it logs the exit, saves statistics, clears disclaimer confirmations,
 * stops the service and clears the last session. It then signals termination, relaunches the start
 * screen with an exit flag and finishes the host. In network-lost mode, the Close listener and
 * then onDismiss each save statistics, clear confirmations and finish the host, and onDismiss also
 * clears the last session.
 */
package com.samsung.groupcast.application.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.StatBigDataLog;
import com.samsung.groupcast.application.StatLog;
import com.samsung.groupcast.application.main.MainActivity;
import com.samsung.groupcast.application.start.StartActivity;
import com.samsung.groupcast.application.start.StartActivityForGame;
import com.samsung.groupcast.legacy.gp2.session.model.Session;
import com.samsung.groupcast.misc.utility.Verify;
import com.samsung.groupcast.service.GroupPlayService;
import com.samsung.groupplay.sdk.GroupPlaySessionClosingHandler;

/**
 * Shows one of two exit dialogs chosen by a mode, either a confirm-before-quit prompt or a
 * non-cancelable notice that the network connection was lost.
 */
public class ExitConfirmDialogFragment extends DialogFragment{
	/**
	 * Mode values for newInstance. Any other value builds a dialog with no title, message or
	 * buttons, because neither branch of createAlertDialog matches it.
	 */
	public static final int MODE_EXIT_CONFIRM_ALL = 0;
	public static final int MODE_EXIT_CONFIRM_ON_WIFI = 1;
	/**
	 * Per instance, and kept in the arguments so a dialog rebuilt later shows the same mode.
	 */
	private int myType = 0;
	private static final String ARG_TYPE = "type";
	
	public static ExitConfirmDialogFragment newInstance(int type) {
		ExitConfirmDialogFragment exitConfirmDialog = new ExitConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TYPE, type);
		exitConfirmDialog.setArguments(args);
		return exitConfirmDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// If you have a dialog interface that exists only in your fragment, you must explicitly call setRetainInstance(true) so it persists.
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Missing arguments or a missing key fall back to quit mode, value 0.
			myType = args.getInt(ARG_TYPE, MODE_EXIT_CONFIRM_ALL);
		}
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try
		{
			// Checks the host against MainActivity. A ClassCastException from the check is only
			// printed, and attaching goes on.
			Verify.instanceOf(activity, MainActivity.class);
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}
	}

	public Dialog createAlertDialog(Activity activity)
	{
		// A final copy lets the anonymous listeners capture the activity this dialog was built
		// for.
		final Activity act = activity;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		if (myType == MODE_EXIT_CONFIRM_ALL) {
			builder.setTitle(R.string.tag_app_name_groupplay_englishOnly);
			builder.setMessage(R.string.tag_exit_close);
			builder.setPositiveButton(R.string.tag_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					StatBigDataLog.getInstance().pushLog(StatBigDataLog.BigDataMenu.END);
					if (act != null)
					{
						StatLog.getInstance().saveData();
						DisclaimerDialogFragment.clearConfirms();
						// Statistics are saved and confirmations cleared before the service stops
						// and the session is cleared. Termination is signalled only after that,
						// and only then is the start screen launched and this activity finished.
						GroupPlayService.StopNUnbindGroupPlayService(null);
						Session.ClearLastSession();
						GroupPlaySessionClosingHandler.notifyTermination();
						ExitConfirmDialogFragment.this.exitApplicationClearingTask();
						act.finish();
					}
				}
			});	
			// A null listener makes Cancel just dismiss, and in quit mode onDismiss adds nothing.
			builder.setNegativeButton(R.string.tag_cancel, null);
		} else if (myType == MODE_EXIT_CONFIRM_ON_WIFI){
			builder.setTitle(R.string.tag_app_name_groupplay_englishOnly);
			builder.setMessage(App.getSanitizedString(R.string.disconnected_from_the_network));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.tag_close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					StatBigDataLog.getInstance().pushLog(StatBigDataLog.BigDataMenu.END);
					StatLog.getInstance().saveData();
					DisclaimerDialogFragment.clearConfirms();
					act.finish();
				}
				
			});
		}
		
		return builder.create();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Runs again for each rebuild of the retained dialog, so the listeners always capture the
		// current host.
		return createAlertDialog(getActivity());
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismissal in network-lost mode, including one through Close, whose
		// listener has already done part of this work. The activity is finished only while it is
		// still attached.
		if (myType == MODE_EXIT_CONFIRM_ON_WIFI) {
			StatLog.getInstance().saveData();
			DisclaimerDialogFragment.clearConfirms();
			Session.ClearLastSession();
			
			if (getActivity() != null)
				getActivity().finish();
		}
		
		super.onDismiss(dialog);
	}
	
	@Override
	public void onDestroyView() {
		// Keeps the retained dialog from being dismissed when its view is destroyed.
		Dialog dialog = getDialog();
		if (dialog != null && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}
		
		super.onDestroyView();
	}
	
	private void exitApplicationClearingTask() {
		if (getActivity() != null)
		{
			Intent intent;
			
			// Starts StartActivityForGame when the host was launched with this extra set to true,
			// and StartActivity otherwise.
			if (getActivity().getIntent().getBooleanExtra("APPLICATION_INTERFACE_IS_START_FROM_GPSDK", false))
				intent = new Intent(getActivity().getApplicationContext(), StartActivityForGame.class);
			else
				intent = new Intent(getActivity().getApplicationContext(), StartActivity.class);
			
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); // clears the activities above the start screen
			// Marks the relaunch as an exit request for the start screen.
			intent.putExtra("EXIT", true);
			
			// Needs the fragment to be attached. With no activity, nothing is launched, and the OK
			// listener still finishes its own captured activity.
			startActivity(intent);
		}	
	}
}
