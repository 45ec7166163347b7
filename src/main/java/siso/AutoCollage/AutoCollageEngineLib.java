/*
 * Declares the entry points of the CollageEngine native library. The static block loads the
 * library the first time this class is initialized, so the first call to any of these methods
 * triggers the load. Most calls after creation take an int instance handle and often the
 * AndroidApiCalls object as well.
 */
package siso.AutoCollage;

import android.util.Log;

public class AutoCollageEngineLib {

	static {
		// Throws UnsatisfiedLinkError if the library cannot be found, so the class then fails to
		// initialize.
		System.loadLibrary("CollageEngine");
		Log.i(Collage.TAG, "== *********  Collage Engine Lib is loaded ********* ==");
	}

	static native int test(String[] args);
	static native int CreateCollage(AndroidApiCalls apiCalls,SaCConfig sacconfig,String[] inputfiles, int numimages, int[] outinfo);
	static native int LoadCollage(AndroidApiCalls apiCalls,String binfilepath);
	static native void Cancel();
	static native int DoDeInit ( int instance );
	
	static native int DecodeImages ( int insance, AndroidApiCalls apicalls );
	static native int ResizeRoiAndRecreateCollage(int instance, AndroidApiCalls apiCalls, int selectedROI, int swipeVelocity);
	static native int SwapROI(int instance, AndroidApiCalls apicalls, int ROI1, int ROI2);
	static native int DumpROI(int instance, String binfilepath);
	static native int LoadCollageROI (AndroidApiCalls apiCalls,String binfilepath);
	static native int TranslateRoiAndRecreateCollage ( int instance, AndroidApiCalls apicalls, int selectedROI, int dx, int dy );
	static native int ReplaceROI ( int instance, AndroidApiCalls apicalls, int selectedROI, String imagepath );
	static native void SetBlendingEnabled( int instance, int isEnabled );
}
