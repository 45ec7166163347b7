/*
 * Shows a one-message upgrade dialog and reports to the hosting activity when it closes. The
 * update code given to newInstance is stored in the fragment arguments, so it is still there after
 * the fragment is recreated. onDismiss passes that code to the activity's Delegate, together with
 * whether the user cancelled. onAttach rejects any host activity that does not implement Delegate,
 * which lets getDelegate cast without checking.
 */
package com.samsung.groupcast.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;

public class UpdateDialogFragment extends DialogFragment {

	private static final String TAG = Logger.getTag(UpdateDialogFragment.class);
	private static final String UPDATE_APPSTORE_RESULT_KEY = "UPDATE_APPSTORE_RESULT";
	
	/**
	 * The UPDATE_* code read back from the arguments in onCreate and passed on unchanged to the
	 * Delegate.
	 */
	private int mUpgradeRequired;
	/**
	 * Set by the Cancel button or by a back or outside-touch cancel; OK leaves it false. It is not
	 * saved in onSaveInstanceState, so it starts false again after recreation.
	 */
	private boolean mWasCancelled;

	public static UpdateDialogFragment newInstance(int forcedUpgradeRequired) {		
		UpdateDialogFragment fragment = new UpdateDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt(UPDATE_APPSTORE_RESULT_KEY, forcedUpgradeRequired);
		fragment.setArguments(args);

		Logger.d(TAG, "####" + "UpdateDialogFragment" + " ## : " + UPDATE_APPSTORE_RESULT_KEY);
		
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Verify that the host activity implements the callback interface
		if (!(activity instanceof Delegate)) {
			// Throw an exception to tell the developer they forgot to
			// implement the interface.
			throw new ClassCastException(activity.toString() + " must implement " + Delegate.class);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// pull parameters from arguments
		mUpgradeRequired = getArguments().getInt(UPDATE_APPSTORE_RESULT_KEY);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Logger.d(TAG, "[onCreateDialog]");

		// create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(App.getSanitizedString(R.string.tag_presentation_security_advice_title));
		builder.setMessage(App.getSanitizedString(R.string.dialog_forced_upgrade_message));
		
		// OK has no listener. The dialog simply dismisses, and onDismiss reports wasCancelled as
		// false unless it was set earlier.
		builder.setPositiveButton(R.string.tag_ok, null);
		
		// Cancel button
		builder.setNeutralButton(R.string.tag_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mWasCancelled = true;				
			}
		});
		
		final AlertDialog dialog = builder.create();

		// return dialog
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.d(TAG, "[onSaveInstanceState]");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Logger.d(TAG, "[onCancel]");
		super.onCancel(dialog);
		
		mWasCancelled = true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Logger.d(TAG, "[onDismiss]");
		super.onDismiss(dialog);

		// While the fragment is detached there is no activity to notify, so the callback is
		// skipped.
		if (getActivity() != null) {
			getDelegate().onUpdateDialogDismissed(this, mWasCancelled, mUpgradeRequired);
		}
	}

	private Delegate getDelegate() {
		return (Delegate) getActivity();
	}
	
	public static interface Delegate {
		/**
		 * appUpdateService receives the code originally passed to newInstance.
		 */
		void onUpdateDialogDismissed(UpdateDialogFragment dialog, boolean wasCancelled, int appUpdateService);
	}
}
