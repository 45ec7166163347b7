/*
 * Shows a full-screen-width dialog holding one image loaded from a file path, rotated to match its
 * EXIF orientation and scaled to fit the display. ShowNewInstance passes the path through the
 * fragment arguments, and onCreateView builds the image view. The static mDialogFragment field
 * lets only one popup be open at a time, and onDestroyView clears it so the next call can open
 * another.
 */
package com.samsung.groupcast.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.graphics.BitmapLoadResult;
import com.samsung.groupcast.graphics.BitmapTools;
import com.samsung.groupcast.graphics.ExifData;

public class LocalImagePopupViewDialog extends DialogFragment implements View.OnTouchListener {
	Context mContext = null;
	ExifData mExifData;

	String mPath = null;
	ImageView mImageView = null;

	static final String IMG_PATH = "IMGPATH";
	static final String IMG_BITMAP = "IMGBITMAP";
	static DialogFragment mDialogFragment = null;

	/**
	 * Does nothing while a popup is already showing, so repeated calls do not stack dialogs. The
	 * path goes into the arguments Bundle, so a recreated fragment can read it back in
	 * onCreateView.
	 */
	public static void ShowNewInstance(Activity act, String path, boolean bLarge) {
		if(mDialogFragment == null) {
			mDialogFragment = new LocalImagePopupViewDialog();
			android.app.FragmentManager fm = act.getFragmentManager();
			Bundle args = new Bundle();

			args.putString(IMG_BITMAP, path);

			mDialogFragment.setArguments(args);
			mDialogFragment.show(fm, "popupImage");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		float rotationF = 0;
		ViewGroup.LayoutParams rootLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout root = new LinearLayout(getActivity());
		root.setLayoutParams(rootLp);

		String path = getArguments().getString(IMG_BITMAP);

		// The decode is bounded by the display size, so the bitmap is no larger than needed for a
		// full-screen view.
		BitmapLoadResult bitmapResult = BitmapTools.decodeBitmapFromPath(path, Environment.getDisplayWidth(), Environment.getDisplayHeight());

		Bitmap bm = null;
		if (bitmapResult != null) {
			bm = bitmapResult.getBitmap();
		}

		if(bitmapResult != null) {
			mExifData = bitmapResult.getExifData();
			// Any orientation other than the three rotate cases leaves rotationF at 0, so the
			// bitmap is copied unrotated.
			switch (mExifData.getOrientation()) {
		        case ExifInterface.ORIENTATION_ROTATE_90:
		          rotationF = 90;
		          break;
		        case ExifInterface.ORIENTATION_ROTATE_180:
		          rotationF = 180;
		          break;
		        case ExifInterface.ORIENTATION_ROTATE_270:
		          rotationF = 270;
		          break;
		    }
			Matrix m = new Matrix();
			m.postRotate(rotationF);
			Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
			bm = rotatedBitmap;
		}
		if (bm != null) {
			// Generate new layout params to center the imageView vertically
			float xr = (float)Environment.getDisplayWidth() / (float)bm.getWidth();
			float yr = (float)Environment.getDisplayHeight() / (float)bm.getHeight();
			// The smaller of the two ratios is used, so the image fits inside the display with its
			// aspect ratio kept. For example, with a 1080x1920 display and a 540x1200 bitmap, xr
			// is 2.0 and yr is 1.6. The ratio is 1.6, which gives a 864x1920 view.
			float ratio = xr;
			if(xr < yr) ratio = xr;
			else		ratio = yr;
			int w = (int)((float)bm.getWidth() * ratio);
			int h = (int)((float)bm.getHeight() * ratio);
			LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(w, h);

			root.setGravity(Gravity.CENTER_VERTICAL);
			mImageView = new ImageView(getActivity());
			mImageView.setLayoutParams(lParam);
			mImageView.setImageBitmap(bm);
			mImageView.setAdjustViewBounds(true);
			mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Tapping the image closes the popup. If no bitmap was loaded, the empty layout has no
			// such handler.
			mImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			root.addView(mImageView);
		}
		return root;
	}

	@Override
	public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(4, 4);
		// Width MATCH_PARENT and height WRAP_CONTENT let the window span the screen while keeping
		// the height of the centered image.
		dialog.getWindow().getAttributes().width= ViewGroup.LayoutParams.MATCH_PARENT;
		dialog.getWindow().getAttributes().height= ViewGroup.LayoutParams.WRAP_CONTENT;
		return dialog;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the static reference here re-enables ShowNewInstance once this popup is gone.
		mDialogFragment = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so touches are never consumed here.
		return false;
	}
}
