/*
 * Prepares an image-capture intent that tells the camera app to write its JPEG to a timestamped
 * file, in a directory built from a string resource and the external storage root.
 * generatePhotoIntent stores that file's absolute path in mPath, so the caller reads getPhotoPath
 * after the camera returns. isCameraAvailable lets the caller first check that some activity
 * handles the action.
 */
package com.samsung.groupcast.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PhotoCameraHandler
{
	public static final String JPEG_FILE_PREFIX = "IMG_";
	public static final String JPEG_FILE_SUFFIX = ".jpg";

	private String mPath = null;

	public String getPhotoPath()
	{
		return mPath;
	}
	
	public void setPhotoPath(String Path)
	{
		mPath =  Path;
	}

	public static boolean isCameraAvailable(Context context, String action)
	{
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity matches the intent under the default-only match rule.
		return (list.size() > 0);
	}

	public String generatePhotoPath()
	{
		String path = String.format(App.getSanitizedString(R.string.save_file_dir), Environment.getExternalStorageDirectory().getAbsolutePath());
		return path;
	}

	private File generatePhotoFile() throws IOException
	{
		// File names have one-second resolution, so two intents built within the same second point
		// at the same file.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String strPath = this.generatePhotoPath() + "/" + JPEG_FILE_PREFIX + timeStamp + JPEG_FILE_SUFFIX;
		File image = new File(strPath);
		return image;
	}

	public Intent generatePhotoIntent()
	{
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try
		{
			takePictureIntent.putExtra("group-play", true);
			File image = generatePhotoFile();
			setPhotoPath(image.getAbsolutePath());
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
			// On failure both the stored path and the returned intent become null, so callers must
			// check for null before starting the activity.
			setPhotoPath(null);
			takePictureIntent = null;
		}

		return takePictureIntent;
	}
}
