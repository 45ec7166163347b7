/*
 * Shows a confirmation dialog that finishes the ViewerActivity host, in one of two modes. With
 * cancel, OK sets the activity's isConfirmedContentsReset flag before finishing and Cancel just
 * closes the dialog. Without cancel, a single Close button finishes the activity and the dialog
 * cannot be dismissed otherwise. The mode and the collection name travel in the fragment
 * arguments, and onCreate copies them back into the statics that createAlertDialog reads. The
 * instance is retained across configuration changes, and onDestroyView keeps that retained dialog
 * from being dismissed when its view is torn down.
 */
package com.samsung.groupcast.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.utility.Verify;
import com.samsung.groupcast.viewer.ViewerActivity;

public class ContentsResetConfirmDialogFragment extends DialogFragment {
	private static int myType = 0;
	public static final int MODE_CONTENTS_RESET_CONFIRM_WITH_CANCEL = 0;
	public static final int MODE_CONTENTS_RESET_CONFIRM_WITHOUT_CANCEL = 1;
	private static String mCollectionName;

	/**
	 * Type and source are kept in statics, restored from arguments on create, so a second
	 * newInstance call changes any live instance too.
	 */
	public static ContentsResetConfirmDialogFragment newInstance(int type, String dataSource) {

    	myType = type;
    	mCollectionName = dataSource;
    	ContentsResetConfirmDialogFragment fragment =
    			new ContentsResetConfirmDialogFragment();
    	Bundle args = new Bundle();
    	args.putInt("type", type);
    	args.putString("collection_name", dataSource);
    	fragment.setArguments(args);

    	return fragment;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Keeps the current static value when the argument is missing.
			myType = args.getInt("type", myType);
			mCollectionName = args.getString("collection_name");
		}
		this.setRetainInstance(true);
		// Without-cancel mode blocks back-press and outside-touch dismissal at the fragment level;
		// createAlertDialog also sets it on the builder.
		if(myType==MODE_CONTENTS_RESET_CONFIRM_WITHOUT_CANCEL)
			this.setCancelable(false);
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Verify.instanceOf(activity, ViewerActivity.class);
    }

	public Dialog createAlertDialog(Activity activity) {
		  final Activity act = activity;
		  AlertDialog.Builder dialogBuilder;
		  if(App.isLightStyle())
			  dialogBuilder = new AlertDialog.Builder(act, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		  else
			  dialogBuilder = new AlertDialog.Builder(act);
		  // Only "MyImages" and "MyDocumentPages" get a title and message; any other name leaves
		  // both unset. mCollectionName must be non-null here, because equals is called on it.
		  if(mCollectionName.equals("MyImages")){
			  dialogBuilder.setTitle(R.string.tag_starting_share_image);
			  dialogBuilder.setMessage(App.getSanitizedString(R.string.tag_stop_being_shared_images));
		  }else if(mCollectionName.equals("MyDocumentPages")){
			  dialogBuilder.setTitle(R.string.tag_starting_share_doc);
			  dialogBuilder.setMessage(App.getSanitizedString(R.string.tag_stop_being_shared_documents));
		  }

		  if(myType==MODE_CONTENTS_RESET_CONFIRM_WITH_CANCEL) {
			  dialogBuilder.setPositiveButton(R.string.tag_ok,
					  new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int which) {
					  ((ViewerActivity)act).isConfirmedContentsReset = true;
					  act.finish();

				  }
			  });

			  dialogBuilder.setNegativeButton(R.string.tag_cancel, null);
		  }else if(myType==MODE_CONTENTS_RESET_CONFIRM_WITHOUT_CANCEL){
			  dialogBuilder.setCancelable(false);
			  dialogBuilder.setPositiveButton(R.string.tag_close,
					  new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int which) {
					  act.finish();
				  }
			  });
		  }
		  return dialogBuilder.create();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createAlertDialog(getActivity());
	}

	@Override
	public void onDestroyView() {
	    Dialog dialog = getDialog();

	    // Clearing the dismiss message on a retained instance stops the dialog from dismissing the
	    // fragment when the view is destroyed on a configuration change.
	    if (dialog != null && getRetainInstance()) {
	            dialog.setDismissMessage(null);
	    }

	    super.onDestroyView();
	}
}
