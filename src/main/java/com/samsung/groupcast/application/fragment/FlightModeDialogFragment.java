package com.samsung.groupcast.application.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.utility.Verify;

/**
 * Yes/no prompt whose answer goes to the delegate together with the caller type so one handler can
 * serve all the callers.
 */
public class FlightModeDialogFragment extends DialogFragment{
	private static final String KEY_TEXT_RESOURCE_ID = "TEXT_RESOURCE_ID";
	private static final String KEY_TYPE_OF_BTN = "BTN_TYPE";//Distinguish who called.(Create group / Join group)
	public static final int TYPE_CREATE_GROUP = 0;
	public static final int TYPE_JOIN_GROUP = 1;
	public static final int TYPE_PINCODE_DIALOG_CREATE = 2;

	/** Message text resource and caller type passed in on creation. */
	private int mTextResourceId;
	private int mType;

	/** Flag for indicating if the interaction was a successful agreement or not on dismiss. */
	private boolean mWasAgreed;

	/** Set when the dialog was cancelled, whose result has already been reported by onCancel. */
	private boolean mWasCancelled;

	private FlightModeDialogFragmentDelegate mFlightModeDialogFragmentDelegate;

	/**
	 * Factory method that stores the arguments in the fragment's bundle.
	 * 
	 * @return A new instance of this object.
	 */
	public static FlightModeDialogFragment newInstance(int textResourceId, int type)
	{
		FlightModeDialogFragment flightModeDialog = new FlightModeDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_TEXT_RESOURCE_ID, textResourceId);
		bundle.putInt(KEY_TYPE_OF_BTN, type);
		flightModeDialog.setArguments(bundle);
		
		return flightModeDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the arguments from newInstance; getArguments() is null for a fragment that was
		// built directly.
		mTextResourceId = getArguments().getInt(KEY_TEXT_RESOURCE_ID);
		mType = getArguments().getInt(KEY_TYPE_OF_BTN);
	}

	/**
	 * Builds the yes / no dialog, titled by the caller type.
	 * 
	 * @param savedInstanceState A possibly null object reference representing the saved state
	 * or null if there is no previous state.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// TYPE_PINCODE_DIALOG_CREATE and unknown types get no title.
		if(mType == TYPE_CREATE_GROUP) builder.setTitle(R.string.start_screen_create_group);
		else if(mType == TYPE_JOIN_GROUP) builder.setTitle(R.string.start_screen_join);
		
		builder.setMessage(App.getSanitizedString(mTextResourceId));
		// Set up the buttons
		builder.setPositiveButton(R.string.tag_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mWasAgreed = true;
				// The answer is stored before dismiss because onDismiss reads mWasAgreed to report
				// the result.
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(R.string.tag_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mWasAgreed = false;
				dialog.dismiss();
			}
		});
		
		return builder.create();
	}
	
	/** 
	 * Notifies the delegate that the user did not agree.
	 * 
	 * @param dialog The object representing this fragment's associated {@link Dialog} object.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mWasAgreed = false; // implicitly set as a default value
		// Cancelling is also followed by onDismiss, which skips reporting once mWasCancelled is set.
		mWasCancelled = true;
		if(getDelegate() != null) getDelegate().onFlightModeDialogDismissed(this, false, mType);
	}
	
	/**
	 * Notifies the delegate whether the user agreed.
	 * @param dialog The object representing this fragment's associated {@link Dialog} object.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// With no activity attached, the delegate is not notified.
		if (getActivity() != null && !mWasCancelled)
		{
			if (!mWasAgreed && getDelegate() != null){
				getDelegate().onFlightModeDialogDismissed(this, false, mType);
			}
			else if(mWasAgreed && getDelegate() != null){
				getDelegate().onFlightModeDialogDismissed(this, true, mType);
				
			}
		}
	}
	
	
	/** Set the delegate */
	public void setDelegate(FlightModeDialogFragmentDelegate delegate)
	{
		this.mFlightModeDialogFragmentDelegate = delegate;
	}
	
	/** Returns the set delegate, else the activity if it implements the interface, else null. */
	private FlightModeDialogFragmentDelegate getDelegate()
	{
		// An explicitly set delegate wins; otherwise the host activity is used if it implements
		// the interface.
		if (mFlightModeDialogFragmentDelegate != null)
			return mFlightModeDialogFragmentDelegate;
		else
		{
			FlightModeDialogFragmentDelegate delegate = null;

			try {
				Verify.instanceOf(getActivity(), FlightModeDialogFragmentDelegate.class);
				delegate = (FlightModeDialogFragmentDelegate)getActivity();
			}
			catch (Exception e) {}

			return delegate;
		}
		
	}

	/**
	 * The delegate for signaling a dismiss along with whether the user agreed on the dialog. 
	 */
	public interface FlightModeDialogFragmentDelegate {
		public void onFlightModeDialogDismissed(FlightModeDialogFragment fragment, boolean agreed, int type);
	}

}
