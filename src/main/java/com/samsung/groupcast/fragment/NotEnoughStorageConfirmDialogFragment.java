/*
 * Shows a storage-full alert in one of two modes. In mode 0 it offers OK and Cancel, where OK
 * notifies the delegate and opens the internal storage settings screen. In mode 1 it offers only a
 * go-to-storage button and cannot be dismissed with back or an outside touch. The mode passed to
 * newInstance decides both the cancelability set in onCreate and the buttons that
 * createAlertDialog adds.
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

public class NotEnoughStorageConfirmDialogFragment extends DialogFragment {
	
	public static final int MODE_NOT_ENOUGH_STORAGE_CONFIRM_WITH_CANCEL = 0;
	public static final int MODE_NOT_ENOUGH_STORAGE_CONFIRM_WITHOUT_CANCEL = 1;
	
	public interface NotEnoughStorageConfirmDialogFragmentDelegate {
		public void onNotEnoughStorageDialogDismissed(final NotEnoughStorageConfirmDialogFragment dialog, final boolean cancel);
	}
		
	private NotEnoughStorageConfirmDialogFragmentDelegate mDelegate;

	/**
	 * The mode is static, so it is shared by every instance. newInstance writes it before
	 * constructing the fragment, and onCreate and createAlertDialog read it later, so calling
	 * newInstance again with another mode changes what an existing instance reads next.
	 */
	private static int myType;
	public static NotEnoughStorageConfirmDialogFragment newInstance(final int type) {
		
		myType = type;
		NotEnoughStorageConfirmDialogFragment fragment = new NotEnoughStorageConfirmDialogFragment();
				
		return fragment;
		
	}

	public NotEnoughStorageConfirmDialogFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mDelegate and the mode-dependent state across activity
        // recreation; onDestroyView relies on this flag.
        setRetainInstance(true);
        
        /* if MODE_NOT_ENOUGH_STORAGE_CONFIRM_WITHOUT_CANCEL, disable cancelable */
        if(myType == MODE_NOT_ENOUGH_STORAGE_CONFIRM_WITHOUT_CANCEL) {
        	// This fragment-level setting blocks back-key and outside-touch dismissal;
        	// builder.setCancelable below does the same for the dialog itself.
        	setCancelable(false);
        }
    }

	public Dialog createAlertDialog(Activity act) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(act);

		builder.setTitle(R.string.storage_full);
		builder.setMessage(App.getSanitizedString(R.string.device_storage_full_delete_some_items));

		// A type other than 0 or 1 falls through both branches and yields a dialog with only a
		// title and a message.
		if (myType == MODE_NOT_ENOUGH_STORAGE_CONFIRM_WITH_CANCEL) {
			builder.setPositiveButton(R.string.tag_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int which) {
					if (mDelegate != null) {
		        		// The delegate gets true from this OK button and false from the
		        		// go-to-storage button in the other mode.
		        		mDelegate.onNotEnoughStorageDialogDismissed(NotEnoughStorageConfirmDialogFragment.this, true);
					}
					
					
		            // Request code 0; any result comes back to this fragment's onActivityResult.
		            startActivityForResult(new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS), 0);
				}
			});
			// A null listener means Cancel only dismisses the dialog; the delegate is not told.
			builder.setNegativeButton(R.string.tag_cancel, null);
		} else if (myType == MODE_NOT_ENOUGH_STORAGE_CONFIRM_WITHOUT_CANCEL) {
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.go_to_storage, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int which) {
					if (mDelegate != null) {
		        		mDelegate.onNotEnoughStorageDialogDismissed(NotEnoughStorageConfirmDialogFragment.this, false);
					}
				}
			});
		}
				

		return builder.create();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createAlertDialog(getActivity());
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		if (dialog != null) {
			if (getRetainInstance()) {
				// With a retained instance, the dialog's dismiss message would dismiss the
				// fragment while its view is torn down during recreation; clearing it keeps the
				// dialog up after, for example, a rotation.
				dialog.setDismissMessage(null);
			}
		}
		
		super.onDestroyView();
	}
	
	public void setDelegate(NotEnoughStorageConfirmDialogFragmentDelegate delegate) {
		mDelegate = delegate;
	}
}
