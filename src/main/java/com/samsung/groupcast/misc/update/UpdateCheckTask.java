/*
 * Builds a query from the app's package, version, device model, MCC, MNC, CSC and platform API
 * level, then sends it as one HTTP GET on a background thread through AsyncTask. The constructor
 * gathers every value on the calling thread. doInBackground checks the network, configures a
 * client, passes the URL from getUpdateCheckUri to userLogCheck, and then shuts the client down.
 * The task's Integer result is UPDATE_FAILED when any step throws and UPDATE_NOT_NEED otherwise,
 * whatever status the server answers.
 */
package com.samsung.groupcast.misc.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class UpdateCheckTask extends AsyncTask<Void, Void, Integer> {
	private final static String TAG = Logger.getTag(UpdateCheckTask.class);

	private static String LOGGER_CHECK_URL = "http://bss.service.example/groupcast/one.jpg?";
	
	/**
	 * Result codes for the task; doInBackground returns only UPDATE_NOT_NEED or UPDATE_FAILED.
	 */
	public static int UPDATE_SAMSUNGAPP_USERSELF = 11;
	public static int UPDATE_SAMSUNGAPP_FORCED = 12;
	public static int UPDATE_GOOGLE_USERSELF = 21;
	public static int UPDATE_GOOGLE_FORCED = 22;
	public static int UPDATE_NOT_NEED = 9;
	public static int UPDATE_FAILED = 10;
	
	private final int mLocalAppVerCode;
	
	private final String mPackageName;
	private final String mAppVersion;
	private final String mBuildModel;
	private final String mMCC;
	private final String mMNC;
	private final String mCSC;
	private final String mPD;

	private final static int REQUEST_CONNECTION_TIMEOUT_MILLISECONDS = 3000;
	private final static int REQUEST_SOCKET_TIMEOUT_MILLISECONDS = 3000;

	//for test
	private final static String PD_TEST_PATH = "/mnt/sdcard/groupcast.samsungapps";
	
	
	/**
	 * Reads every query value once here, so the background thread only uses these final fields and
	 * the Context itself is not kept.
	 */
	public UpdateCheckTask(Context context, int localAppVerCode) {
		mPackageName = getAppPackageName(context);
		mAppVersion = getAppVersion(context);
		mBuildModel = Environment.getBuildModel();
		mMCC = Environment.getMCC(context);
		mMNC = Environment.getMNC(context);
		mCSC = Environment.getCSC();
		mPD = getPD();
		mLocalAppVerCode = localAppVerCode;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// The URL is built before the network check, from the fields set in the constructor.
		String logCheckUri = getUpdateCheckUri(LOGGER_CHECK_URL);
		int updateChecker = UPDATE_NOT_NEED;
		
		try {
			// With no network the task reports that no update is needed rather than a failure, and
			// no client is created.
			if(Environment.isNetworkAvailable() == false){
				Logger.e(TAG, "internet is not available");
				
				return UPDATE_NOT_NEED;
			}

			HttpClient httpClient = new DefaultHttpClient();
			// Disables the Expect: 100-continue handshake. Each of the two timeouts below is 3000
			// ms, so a stalled connect or read fails after about three seconds and lands in the
			// outer catch.
			httpClient.getParams().setParameter("http.protocol.expect-continue", false);
			httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, REQUEST_CONNECTION_TIMEOUT_MILLISECONDS);
			httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, REQUEST_SOCKET_TIMEOUT_MILLISECONDS);

			//launch hitlog
			Logger.i(TAG," updatecheck make log..");
			try {
				userLogCheck(logCheckUri, httpClient);
			} finally {
				// Shutting down in finally frees the client's connections even when the request
				// throws; the exception then still reaches the outer catch.
				httpClient.getConnectionManager().shutdown();
			}
			Logger.i(TAG," updatecheck end log..");
		} catch (Exception e) {
			Logger.w(TAG, "[doInBackground] general exception occured - exception:" + e);
			return UPDATE_FAILED;
		}

		return updateChecker;
	}

	/**
	 * 
	 * @param targetUrl	for update log
	 */
	private String getUpdateCheckUri(String targetUrl) {
		StringBuffer sb = new StringBuffer();
		
		sb.append(targetUrl);
		sb.append("appInfo=").append(mPackageName != null ? mPackageName : "");
		sb.append('@').append(mAppVersion != null ? Uri.encode(mAppVersion) : "");
		sb.append("&deviceId=").append(mBuildModel != null ? Uri.encode(mBuildModel) : "");
		sb.append("&mcc=").append(mMCC != null ? mMCC : "");
		sb.append("&mnc=").append(mMNC != null ? mMNC : "");
		sb.append("&csc=").append(mCSC != null ? mCSC : "");
		sb.append("&openApi=").append(Build.VERSION.SDK_INT);
		if(mPD != null)
			sb.append("&pd=").append(mPD); // samsungApps content -> just add

		return sb.toString();
	}

	private void userLogCheck(String logCheckUri, HttpClient httpClient) throws IOException, ClientProtocolException {
		HttpGet httpGetLog = new HttpGet(logCheckUri);
		HttpResponse httpResponseLog = httpClient.execute(httpGetLog);
		int responseCodeLog = httpResponseLog.getStatusLine().getStatusCode();
		
		// A non-200 status is only logged; it does not change the task result.
		if (200 != responseCodeLog) {
			Logger.d(TAG, "[doInBackground] hitlog http failed - responseCodeLog :" + responseCodeLog);
		}
		
		//consume it ( Required when operating HttpClient )
		try{
			Logger.i(TAG,"consume it");
			// A null entity raises an exception here that is printed and swallowed, so it never
			// fails the task.
			httpResponseLog.getEntity().consumeContent();
		}catch(Exception e){
			e.printStackTrace();			
		}
	}

	private static String getAppPackageName(Context context) {
		return context.getPackageName();
	}

	private static String getAppVersion(Context context) {
		String versionName = null;

		try {
			PackageManager pacakgeManager = context.getPackageManager();
			// Returns null when the lookup throws, which the query then sends as an empty version.
			PackageInfo packageInfo = pacakgeManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
			Logger.w(TAG, "[getAppVersion] exception:" + e);
		}

		return versionName;
	}
	
	/**
	 * Returns "1" when a file exists at PD_TEST_PATH and null otherwise, so the pd parameter is
	 * left out unless that file exists.
	 */
	public static String getPD() {
		File pdflag_file = new File(PD_TEST_PATH);
		
		if(pdflag_file.exists()){
			return "1";
		}
		
		return null;
	}
}
