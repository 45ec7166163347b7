/*
 * Builds a camera capture intent that tells the camera app to write a JPEG to a timestamped file.
 * The file sits under a directory formed from a string resource and the external storage root.
 * generatePhotoIntent stores that file's absolute path in mPath as a side effect, so getPhotoPath
 * is meaningful only after it runs and is null again if it fails.
 */
package com.samsung.groupcast.misc.utility;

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

public class PhotoCameraHandler {
	public static final String JPEG_FILE_PREFIX = "IMG_";
    public static final String JPEG_FILE_SUFFIX = ".jpg";
    
	private String mPath = null;
	
	public PhotoCameraHandler() {}
	
	public String getPhotoPath() {
		return this.mPath;
	}
	
	public void setPhotoPath(String path) {
		this.mPath = path;
	}
	
	public static boolean isCameraAvailable(Context context, String action) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(action);
		
		List<ResolveInfo> list = 
				packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		// True when at least one activity resolves the action under MATCH_DEFAULT_ONLY.
		if(list.size() > 0) {
			return true;
		}
		
		return false;
	}
	
	public String generatePhotoPath() {
		String path = 
				String.format(App.getSanitizedString(R.string.save_file_dir), 
				Environment.getExternalStorageDirectory().getAbsolutePath());
		
		return path;
	}
	
	private File generatePhotoFile() throws IOException {		
		String timeStamp = 
				new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(new Date());
		
		// Produces <dir>/IMG_yyyyMMdd_HHmmss.jpg from the current local time. Two calls within the
		// same second give the same name, and no file is created here.
		String name =
				generatePhotoPath() + "/" +
				JPEG_FILE_PREFIX + timeStamp;
		String suffix = JPEG_FILE_SUFFIX;
		
		String photoPath = name + suffix;
		File photoFile = new File(photoPath);
		
		return photoFile;
	}
	
	public Intent generatePhotoIntent() {		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		try {
			// create a file to save the photo
			intent.putExtra("group-play", true);
			
			File photoFile = generatePhotoFile();
			setPhotoPath(photoFile.getAbsolutePath());
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		} catch(IOException e) {
			e.printStackTrace();
			setPhotoPath(null);
			intent = null;
		}
		
		return intent;
	}
}
