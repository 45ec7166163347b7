/*
 * Launches external pickers for images, documents, notes and the camera, and turns what they
 * return into lists of content URIs for a delegate. Nothing is started directly: each intent goes
 * to the delegate, which must launch it and later pass the result back through onActivityResult.
 * That method sends the result to a handler chosen by request code, and each handler builds URIs
 * and calls onContentPicked with a title the delegate supplies. Documents first go through an
 * asynchronous DRM check, and the start folder they come from is stored as a preference. The
 * camera flow keeps the expected photo path between the launch and the result.
 */
package com.samsung.groupcast.picker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.RequestCode;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.IntentTools;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.Preferences;
import com.samsung.groupcast.document.DocumentEngine;
import com.samsung.groupcast.document.DrmCheckListener;
import com.samsung.groupcast.document.DrmCheckRequest;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.utility.PhotoCameraHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PickerManager
{
	// Request codes of the pickers started through the delegate
	private static final int PICK_FILE = RequestCode.DOCUMENT_PICKER;
	/**
	 * The three image request codes match the fallback chain in startImagePicker, so a result can
	 * be traced back to the picker that produced it.
	 */
	private static final int PICK_IMAGE_ONE = RequestCode.FIRST_PREFERENCE_IMAGE_PICKER;
	private static final int PICK_IMAGE_TWO = RequestCode.SECOND_PREFERENCE_IMAGE_PICKER;
	private static final int PICK_IMAGE_MYFILES_MULTIPLE = RequestCode.LAST_PREFERENCE_IMAGE_PICKER;
	private static final int PICK_GET_SNOTE_CONTENTS = RequestCode.SNOTE_PICKER;
	private static final int PICK_TAKING_PHOTO = RequestCode.TAKING_PHOTO_PICKER;

	// Extra holding the paths returned by the camera
	private static final String CAMERA_RESULT_FILE_PATH_LIST_KEY = "filepathlist";

	private PickerManagerDelegate mDelegate;
	/**
	 * Set just before the camera is launched and read when the camera returns no data; the public
	 * setter and getter let the owner read or replace it between launch and result.
	 */
	private String mCameraPhotoPath = null;
	/**
	 * Only startDocumentPicker sets this, and it is used only for the "processing" toast after a
	 * document is picked; it stays null until a document picker has been started.
	 */
	private Context mContext = null;

	/**
	 * Seeded from the stored preference, reloaded on every document-picker start and updated after
	 * a document passes the DRM check.
	 */
	private String mDocumentPickerStartFolder = Preferences.getDefaultDocumentPickerFolderPreference();

	/**
	 * Worked out once, when the object is built, so App.getInstance() must already be usable at
	 * that point; null means neither gallery package is installed.
	 */
	private final String mGalleryPackage = getInstalledGalleryPackageName();

	// ------------------------------------------------------------------------
	// Abstract contracts
	// ------------------------------------------------------------------------

	public interface PickerManagerDelegate
	{
		/**
		 * Receives every intent this class builds, with its request code; the same code must come
		 * back into onActivityResult or the result is not handled.
		 */
		void onStartActivityForResult(PickerManager manager, Intent intent, int requestCode);
		/**
		 * The returned name is passed as the title argument of onContentPicked for that picker.
		 */
		String getCollectionNameForPicker(int requestCode);
		/**
		 * Its return value becomes the return value of onActivityResult whenever a result is not a
		 * success.
		 */
		boolean onContentPickCanceled(int requestCode, int resultCode, Intent data);
		void onContentPicked(PickerManager source, ArrayList<Uri> uris, String title);
		void onTooManyDocumentPages();
	}

	public void setDelegate(PickerManagerDelegate delegate)
	{
		mDelegate = delegate;
	}

	public void setCameraPhotoPath(String cameraPhotoPath)
	{
		mCameraPhotoPath = cameraPhotoPath;
	}

	public String getCameraPhotoPath()
	{
		return mCameraPhotoPath;
	}

	// ------------------------------------------------------------------------
	// Image picking
	// ------------------------------------------------------------------------

	public void startImagePicker()
	{
		// Short-circuit evaluation tries the pickers in order: the second runs only if the first
		// could not resolve, and the last one runs only if both failed, so exactly one picker is
		// started.
		if (!startFirstPreferenceImagePicker() && !startSecondPreferenceImagePicker())
		{
			startLastPreferenceImagePicker();
		}
	}

	private boolean startFirstPreferenceImagePicker()
	{
		boolean success = false;

		Intent intent = IntentTools.getFirstImagePickerIntent();
		// Pinning the package means resolveActivity finds an activity only inside the gallery app
		// found at construction.
		intent.setPackage(mGalleryPackage);
		ComponentName componentName = intent.resolveActivity(App.getInstance().getPackageManager());
		// Both an installed gallery package and a resolvable activity within it are required. The
		// intent is pinned to that package, so other apps that answer the same action are not offered.
		if (componentName != null && mGalleryPackage != null)
		{
			if (mDelegate != null)
			{
				mDelegate.onStartActivityForResult(this, intent, PICK_IMAGE_ONE);
			}

			// Success depends only on the intent resolving, not on a delegate being present, so a
			// null delegate still stops the fallback chain.
			success = true;
		}

		return success;
	}

	private boolean startSecondPreferenceImagePicker()
	{
		boolean success = false;

		Intent intent = IntentTools.getSecondImagePickerIntent();
		intent.setPackage(mGalleryPackage);
		ComponentName componentName = intent.resolveActivity(App.getInstance().getPackageManager());
		if (componentName != null && mGalleryPackage != null)
		{
			if (mDelegate != null)
			{
				mDelegate.onStartActivityForResult(this, intent, PICK_IMAGE_TWO);
			}

			success = true;
		}

		return success;
	}

	private boolean startLastPreferenceImagePicker()
	{
		Intent intent = new Intent("com.sec.android.app.myfiles.PICK_DATA_MULTIPLE");
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("CONTENT_TYPE", "image/*");
		intent.putExtra("FOLDERPATH", IntentTools.EXTRA_MYFILES_INITIAL_FOLDER);

		if (mDelegate != null)
		{
			mDelegate.onStartActivityForResult(this, intent, PICK_IMAGE_MYFILES_MULTIPLE);
		}

		// Unlike the first two pickers, this one is not checked with resolveActivity and always
		// reports success, which makes it the end of the chain.
		return true;
	}

	public void startDocumentPicker(Context ctx)
	{
		mContext = ctx;

		Intent intent = new Intent();
		intent.setAction("com.sec.android.app.myfiles.PICK_DATA");
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Several MIME types are joined with semicolons into one extra: Word, PowerPoint (both old
		// and Open XML formats) and PDF.
		intent.putExtra("CONTENT_TYPE", "application/msword;" + "application/vnd.openxmlformats-officedocument.wordprocessingml.document;" + "application/vnd.ms-powerpoint;" + "application/vnd.openxmlformats-officedocument.presentationml.presentation;" + "application/pdf");

		// Reloaded here so that a folder saved after an earlier pick becomes the new starting
		// folder.
		mDocumentPickerStartFolder = Preferences.getDefaultDocumentPickerFolderPreference();
		intent.putExtra("FOLDERPATH", mDocumentPickerStartFolder);              

		if (mDelegate != null)
		{
			mDelegate.onStartActivityForResult(this, intent, PICK_FILE);
		}
	}

	public void startTakingPhotoPicker()
	{
		// check available camera activity
		if (PhotoCameraHandler.isCameraAvailable(App.getInstance().getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE))
		{

			// start PhotoCameraHandler
			PhotoCameraHandler mPhotoCameraHandler = new PhotoCameraHandler();

			if (mPhotoCameraHandler != null)
			{
				// create folder for photo images
				try
				{
					// Makes a single directory level with mkdir; if the path cannot be created,
					// the exception is printed and the camera intent is still built.
					String photoPath = mPhotoCameraHandler.generatePhotoPath();

					File f = new File(photoPath);
					if (!f.exists())
					{
						f.mkdir();
					}
				}
				catch (Exception fe)
				{
					fe.printStackTrace();
				}

				Intent cameraIntent = mPhotoCameraHandler.generatePhotoIntent();

				if ((cameraIntent != null) && (mDelegate != null))
				{
					// The expected path is saved only when the launch really happens, so the
					// result handler can fall back to it when the camera returns no intent.
					mCameraPhotoPath = mPhotoCameraHandler.getPhotoPath();

					mDelegate.onStartActivityForResult(this, cameraIntent, PICK_TAKING_PHOTO);
				}
			}
		} // if available camera activity
	}

	public void startSNotePicker()
	{
		Intent snote_intent = new Intent();
		snote_intent.setAction("android.intent.action.SNOTE_GET_CONTENTS");
		snote_intent.putExtra("ReturnType", "Imageonly");    
		
		snote_intent.putExtra("app_name", "All_Share"); 
		
		// An unresolved intent is only logged, so the caller gets no callback at all.
		ComponentName componentName = snote_intent.resolveActivity(App.getInstance().getPackageManager());
		if (componentName == null) {
			
			Logger.wx(getClass(), "startSNotePicker", "could not resolve S-Note picker intent");
			
		} else {
			
			if (mDelegate != null)
			{
				mDelegate.onStartActivityForResult(this, snote_intent, PICK_GET_SNOTE_CONTENTS);
			}
		}
	}
	
	public boolean isSNoteInstalled() {
		
		// Builds the same intent as startSNotePicker, so this returns true exactly when that
		// picker would be launched.
		Intent snote_intent = new Intent();
		snote_intent.setAction("android.intent.action.SNOTE_GET_CONTENTS");
		snote_intent.putExtra("ReturnType", "Imageonly");       
		
		snote_intent.putExtra("app_name", "All_Share"); 
		
		ComponentName componentName = snote_intent.resolveActivity(App.getInstance().getPackageManager());
		if (componentName == null) {
			return false;
		} else {
			return true;
		}
		
	}
	
	public boolean isPackageInstalled(final String pkgName)
	{
		try {
            // Any package name that is not found is reported as not installed; the GET_ACTIVITIES
            // flag does not change the result.
            App.getInstance().getPackageManager().getPackageInfo(pkgName,
					PackageManager.GET_ACTIVITIES);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------------
	// Result handling
	// ------------------------------------------------------------------------

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Stays false for request codes this class did not start, so the caller can pass them on
		// to its own handling.
		boolean consumed = false;

		// RESULT_OK and the result code 0x7DD both count as success; anything else, such as
		// RESULT_CANCELED (0), goes to the delegate, which decides whether the result is consumed.
		if (resultCode != Activity.RESULT_OK && resultCode != 0x7DD)
		{
			if (mDelegate != null)
			{
				consumed = mDelegate.onContentPickCanceled(requestCode, resultCode, data);
			}
		}
		else
		{
			switch (requestCode)
			{
			case PICK_IMAGE_ONE:
				consumed = true;
				onFirstPreferenceImagePickerResult(data);
				break;

			case PICK_IMAGE_TWO:
				consumed = true;
				onSecondPreferenceImagePickerResult(data);
				break;

			case PICK_IMAGE_MYFILES_MULTIPLE:
				consumed = true;
				onLastPreferenceImagePickerResult(data);
				break;

			case PICK_FILE:
				consumed = true;
				onDocumentPickerResult(data);
				break;

			case PICK_TAKING_PHOTO:
				consumed = true;
				onTakingPhotoForGroupPlayResult(data);
				break;
				
			case PICK_GET_SNOTE_CONTENTS:
                consumed = true;
				onSNotePickerResult(data);
				break;

			default:
				break;
			}
		}

		return consumed;
	}

	private void onFirstPreferenceImagePickerResult(Intent data)
	{
		// A multi-select result comes in the "selectedItems" extra; when that is missing or empty,
		// the single URI from getData is used. For example, one picked photo with no extras
		// becomes a list of one URI.
		ArrayList<Uri> uris = data.getExtras() != null ? (ArrayList<Uri>) data.getExtras().get("selectedItems") : null;

		if (uris == null || uris.size() == 0)
		{
			uris = new ArrayList<Uri>();
			uris.add(data.getData());

			if (uris == null || uris.size() == 0)
			{
				return;
			}
		}

		Logger.dx(getClass(), "onFirstPreferenceImagePickerResult", null, "count", uris.size(), "uris", uris);

		if (mDelegate != null)
		{
			mDelegate.onContentPicked(this, uris, mDelegate.getCollectionNameForPicker(PICK_IMAGE_ONE));
		}
	}

	private void onSecondPreferenceImagePickerResult(Intent data)
	{
		// This picker returns file-system paths rather than URIs, so each one is wrapped with
		// Uri.fromFile below.
		ArrayList<String> paths = data.getExtras() != null ? data.getExtras().getStringArrayList("android.intent.extra.STREAM") : new ArrayList<String>();

		Logger.dx(getClass(), "onSecondPreferenceImagePickerResult", null, "count", paths.size(), "paths", paths);

		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String path : paths)
		{
			uris.add(Uri.fromFile(new File(path)));
		}

		// An empty selection produces no callback.
		if (uris.size() != 0 && mDelegate != null)
		{
			mDelegate.onContentPicked(this, uris, mDelegate.getCollectionNameForPicker(PICK_IMAGE_TWO));
		}
	}

	private void onLastPreferenceImagePickerResult(Intent data)
	{
		// The PICK_DATA_MULTIPLE result holds plain path strings under "FILE"; they are converted
		// to file URIs just as for the second picker.
		String[] paths = data.getStringArrayExtra("FILE");
		Logger.dx(getClass(), "onLastPreferenceImagePickerResult", null, "count", paths.length, "paths", Arrays.toString(paths));

		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String path : paths)
		{
			uris.add(Uri.fromFile(new File(path)));
		}

		if (mDelegate != null)
		{
			mDelegate.onContentPicked(this, uris, mDelegate.getCollectionNameForPicker(PICK_IMAGE_MYFILES_MULTIPLE));
		}
	}

	private void onDocumentPickerResult(Intent data)
	{
		String path = data.getStringExtra("FILE");

		// The file is handed over only after the DRM check finishes: the listener below decides
		// what happens, and a null path at completion is ignored.
		DrmCheckRequest request = DocumentEngine.createDrmCheckRequest(path);
		request.setPickerManager(this);
		request.addListener(new DrmCheckListener()
		{

			@Override
			public void onComplete(DrmCheckRequest request, Result result, String path)
			{
				if (path != null)
				{
					Context ctx = App.getInstance().getApplicationContext();
					switch (result)
					{
					case DRM:
						Toast.makeText(ctx, ctx.getString(R.string.tag_drm_document), Toast.LENGTH_LONG).show();
						break;
						
					case NO_DRM:
					{
						// Keeps everything before the last slash as the folder. For example,
						// "/storage/docs/report.pdf" gives "/storage/docs", which is saved so the
						// next document picker opens there.
						int slashIdx = path.lastIndexOf("/");
						mDocumentPickerStartFolder = path.substring(0, slashIdx);
						Preferences.setStartingFolderDocumentPickerPreference(mDocumentPickerStartFolder);
						
						Logger.dx(getClass(), "onDocumentPickerResult", path);

						Uri uri = Uri.fromFile(new File(path));
						ArrayList<Uri> uris = new ArrayList<Uri>();
						uris.add(uri);

						if (mDelegate != null)
						{
							// The manager stored on the request by setPickerManager is passed as
							// the source, together with a single-item URI list.
							mDelegate.onContentPicked(request.getPickerManager(), uris, mDelegate.getCollectionNameForPicker(PICK_FILE));
						}
					}
						
						break;
						
					// A document over the page limit is turned away through the delegate, and no
					// content is delivered.
					case TOO_MANY_PAGE:
						if (mDelegate != null)
						{
							mDelegate.onTooManyDocumentPages();
						}
						
						break;
						
					default:
						break;
					}
				}
			}
		});
		// The processing toast is shown after start() returns, independent of when the listener
		// later fires.
		request.start();

		if (mContext != null)
		{
			Toast.makeText(mContext, mContext.getString(R.string.tag_document_processing), Toast.LENGTH_SHORT).show();
		}
	}

	private void onTakingPhotoResult(String photoPath)
	{
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(new File(photoPath)));

		if (mDelegate != null)
		{
			mDelegate.onContentPicked(this, uris, mDelegate.getCollectionNameForPicker(PICK_TAKING_PHOTO));
		}
	}

	private void onTakingPhotoForGroupPlayResult(Intent data)
	{
		// With no result intent, the photo is assumed to be at the path saved when the camera was
		// launched; that path is cleared afterward so a later result cannot reuse it.
		if (data == null)
		{
			if (mCameraPhotoPath != null && !mCameraPhotoPath.isEmpty())
			{
				onTakingPhotoResult(mCameraPhotoPath);
			}

			mCameraPhotoPath = null;
		}
		else
		{

			// Cameras that return paths use the "filepathlist" extra; a result intent without it
			// delivers nothing and leaves mCameraPhotoPath unchanged.
			if (data.hasExtra(CAMERA_RESULT_FILE_PATH_LIST_KEY))
			{

				ArrayList<String> mPathList = data.getStringArrayListExtra(CAMERA_RESULT_FILE_PATH_LIST_KEY);
				
			      ArrayList<Uri> uris = new ArrayList<Uri>();

				if (mPathList != null)
				{
					for(String path : mPathList) {
				        uris.add(Uri.fromFile(new File(path)));
				      }
					
					// Only a non-empty path list reaches the delegate, so a camera that returns an
					// empty list counts as no selection.
					if (mDelegate != null && mPathList.size() > 0)
					{
						mDelegate.onContentPicked(this, uris, mDelegate.getCollectionNameForPicker(PICK_TAKING_PHOTO));
					}
				}
				
			}
		}

	}
	
	private void onSNotePickerResult(Intent data)
	{
		// The SNOTE result already carries parcelable URIs under the stream extra, so they are
		// passed to the delegate without conversion.
		ArrayList<Uri> uris = data.getExtras().getParcelableArrayList("android.intent.extra.STREAM");
		
		Logger.dx(getClass(), "onSNotePickerResult", null, "count", uris.size(), "uris", uris);
		
		if (mDelegate != null)
		{
			mDelegate.onContentPicked(this, uris, mDelegate.getCollectionNameForPicker(PICK_GET_SNOTE_CONTENTS));
		}
	}

	// ------------------------------------------------------------------------
	// Installed gallery package lookup, null if none is found
	// ------------------------------------------------------------------------

	private String getInstalledGalleryPackageName()
	{
		// Two gallery package names are checked in order and the first one installed wins; if both
		// lookups throw NameNotFoundException, null is returned and the image chain falls through
		// to its last picker.
		PackageManager pm = App.getInstance().getPackageManager();

		String ret = null;

		try
		{
			pm.getApplicationInfo("com.sec.android.gallery3d", PackageManager.GET_META_DATA);
			ret = "com.sec.android.gallery3d";
		}
		catch (NameNotFoundException e)
		{
		}

		if (ret == null)
		{
			try
			{
				pm.getApplicationInfo("com.android.sec.gallery3d", PackageManager.GET_META_DATA);
				ret = "com.android.sec.gallery3d";
			}
			catch (NameNotFoundException e)
			{
			}
		}

		return ret;
	}
}
