/*
 * Shows a dialog offering an update of a bundled companion app. On OK it copies the matching APK
 * asset (tablet or phone variant) into the app's private files directory and opens it with an
 * ACTION_VIEW intent for the package-archive MIME type, which hands it to the system installer.
 * Cancel only closes the dialog.
 */
package com.samsung.groupcast.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UpdateMusicFragment extends DialogFragment {
	public static final String TAG = "TAG_UPDATE_MUSIC_RAGMENT";
	String	mtag;	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.tag_mls_update_title);
		builder.setMessage(R.string.tag_mls_update);
		builder.setPositiveButton(R.string.tag_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				File file;
				try {
					AssetManager am = getActivity().getApplicationContext().getAssets();
					InputStream is;
					// The asset and the output file name are chosen together by device type.
					if(App.isTablet()){
						is = am.open("apks/musicliveshare21_tablet.apk");
						file = assetToFile(is, "musicliveshare21_tablet.apk");
					}
					else{
						is = am.open("apks/musicliveshare21.apk");
						file = assetToFile(is, "musicliveshare21.apk");
					}
				} catch (Exception e) {
					// Any failure opening or copying the asset closes the dialog without starting
					// the install.
					return;
				}

				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(R.string.tag_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		
		return builder.create();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Copies the stream into the activity's files directory under fileName and closes both
	 * streams. Returns null if the file cannot be opened or a read or write fails.
	 */
	public File assetToFile(InputStream is, String fileName){
		FileOutputStream fileOS = null;
		File file = null;
		File tempDir = getActivity().getFilesDir();
		if(tempDir.exists() == false){
			tempDir.mkdir();
		}
		byte[] buff = new byte[1025];
        int cntRead = 0;
        
        try{
        	fileOS = new FileOutputStream(new File(tempDir + "/" + fileName));
        	// read returns -1 at the end of the stream, which ends the loop.
        	while((cntRead = is.read(buff)) > 0){
                fileOS.write(buff, 0 , cntRead); 
            }
         }catch (FileNotFoundException e) {
            return file;
         }catch (IOException e) {
            return file;
         }finally{
            if(fileOS != null){ try{fileOS.close();}catch(Exception e){} }
            if(is != null){ try{is.close();}catch(Exception e){} }
         }
        file = new File(tempDir + "/" + fileName);
        // Made world-readable because the installer opens it through a file Uri.
        file.setReadable(true, false);
        
        return file;
	}
}
