/*
 * Decides off the UI thread whether the app needs an update and returns one of the public UPDATE_*
 * codes. doInBackground first sends a logging hit, then queries the Samsung Apps check service if
 * that store is installed. Both requests share one HttpClient with 3-second timeouts, which is
 * shut down afterwards. Only when that check leaves UPDATE_NOT_NEED does it fall back to a version
 * XML read through VersionParser, compared with the version code given to the constructor. Device
 * and app details are captured once in the constructor and placed into every query string by
 * getUpdateCheckUri, and atServer can redirect each server host.
 */
package com.samsung.groupcast.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.utility.StringTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UpdateCheckTask extends AsyncTask<Void, Void, Integer> {

	private static final String TAG = Logger.getTag(UpdateCheckTask.class);
	private static final String UPDATE_CHECK_SERVICE_URL = "http://hub.samsungapps.com/product/appCheck.as?";
	private static String LOGGER_CHECK_URL = "http://log.updates.example/groupcast/one.jpg?";
	/**
	 * An XPath union yields its nodes in document order. The item(0), item(1) and item(2) reads in
	 * checkForSamsungapps therefore depend on the reply listing appId, resultCode and version in
	 * that order.
	 */
	private static final String UPDATE_CHECK_RESPONSE_XPATH = "/result/appInfo/appId | /result/appInfo/resultCode | /result/appInfo/version";
	private static final int REQUEST_CONNECTION_TIMEOUT_MILLISECONDS = 3000;
	private static final int REQUEST_SOCKET_TIMEOUT_MILLISECONDS = 3000;
	/**
	 * Only this service result code counts as an available update; every other code is treated as
	 * no update.
	 */
	private static final int FORCED_UPGRADE_AVAILABLE_RESULT_CODE = 2;
	/**
	 * When a file exists at this path, getPD adds pd=1 to the query; otherwise the parameter is
	 * left out.
	 */
	private static final String PD_TEST_PATH = "/mnt/sdcard/groupcast.samsungapps";

	private final String mPackageName;
	private final String mAppVersion;
	private final String mBuildModel;
	private final String mMCC;
	private final String mMNC;
	private final String mCSC;
	private final String mPD;
	private final int mLocalAppVerCode;
	
	/**
	 * Values returned by doInBackground: 11 and 12 come from the Samsung Apps check, 21 and 22
	 * from the Google Play check.
	 */
	public static int UPDATE_SAMSUNGAPP_USERSELF = 11;
	public static int UPDATE_SAMSUNGAPP_FORCED = 12;
	public static int UPDATE_GOOGLE_USERSELF = 21;
	public static int UPDATE_GOOGLE_FORCED = 22;
	public static int UPDATE_NOT_NEED = 9;
	public static int UPDATE_FAILED = 10;

	/**
	 * Reads everything on the calling thread, so doInBackground only uses these fields. Any of the
	 * string values may be null; getUpdateCheckUri then writes empty text in its place.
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
		//user log : mobilelog server		
		String logCheckUri = getUpdateCheckUri(LOGGER_CHECK_URL);
		// Stays UPDATE_NOT_NEED unless the Samsung Apps check changes it, and that value decides
		// whether the Google Play check runs at the end.
		int updateChecker = UPDATE_NOT_NEED;
		try {
			// Without a network this returns at once, so the Google Play check is skipped as well.
			if (!Environment.isNetworkAvailable()) {
				Logger.e(TAG, "internet is not available");
				return UPDATE_NOT_NEED;
			} else {
				// We're good - query update check server
				final HttpClient httpClient = new DefaultHttpClient();
				try {
					// Turns off the Expect: 100-continue handshake for requests sent through this
					// client.
					httpClient.getParams().setParameter("http.protocol.expect-continue", false);
					
					httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, REQUEST_CONNECTION_TIMEOUT_MILLISECONDS);			
					httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, REQUEST_SOCKET_TIMEOUT_MILLISECONDS);
					
					//user log check
					try {
						// Caught separately so that a failed logging hit never stops the update
						// check that follows.
						userLogCheck(logCheckUri, httpClient);
					} catch (IOException e) {
						Logger.d(TAG, "[doInBackground] hitlog http failed - exception:" + e);
					}

					//samsungapp update check
					if(isSamsungappsInstalled()) {
						// A network error, a non-numeric result code or a missing node raises an
						// exception here that reaches the outer catch. The task then returns
						// UPDATE_FAILED instead of trying Google Play.
						updateChecker = checkForSamsungapps(updateChecker, httpClient);
					}
				} finally {
					// Runs on every path, including exceptions, so the client's connections are
					// released.
					httpClient.getConnectionManager().shutdown();
				}
			}
		} catch (Exception e) {
			Logger.w(TAG, "[doInBackground] general exception occured - exception:" + e);
			return UPDATE_FAILED;
		}
		
		// no Samsung Apps update: fall back to the Google Play check
		return updateChecker != UPDATE_NOT_NEED ? updateChecker : checkForGooglePlay();
	}


	private String getUpdateCheckUri(String targetUrl) {
		StringBuffer sb = new StringBuffer();
		
		sb.append(atServer(targetUrl));
		sb.append("appInfo=").append(mPackageName != null ? mPackageName : "");
		sb.append("@").append(mAppVersion != null ? Uri.encode(mAppVersion) : "");
		sb.append("&deviceId=").append(mBuildModel != null ? Uri.encode(mBuildModel) : "");
		sb.append("&mcc=").append(mMCC != null ? mMCC : "");
		sb.append("&mnc=").append(mMNC != null ? mMNC : "");
		sb.append("&csc=").append(mCSC != null ? mCSC : "");
		sb.append("&openApi=").append(Build.VERSION.SDK_INT);
		if (mPD != null) {
			sb.append("&pd=").append(mPD);
		}
		
		return sb.toString();
	}

	private void userLogCheck(String logCheckUri, final HttpClient httpClient) throws IOException, ClientProtocolException {
		final HttpGet httpGetLog = new HttpGet(logCheckUri);
		final HttpResponse httpResponseLog = httpClient.execute(httpGetLog);
		int responseCodeLog = httpResponseLog.getStatusLine().getStatusCode();
		// frees the client's one connection for the next query
		EntityUtils.consume(httpResponseLog.getEntity());
		// A non-200 status is only logged; the caller carries on with the update check.
		if (responseCodeLog != HttpStatus.SC_OK) {
			Logger.d(TAG, "[doInBackground] hitlog http failed - responseCodeLog :" + responseCodeLog);
		}
	}

	private static String getAppPackageName(Context context) {
		return context.getPackageName();
	}
	
	/**
	 * Returns null if the lookup fails, and getUpdateCheckUri sends an empty version in that case.
	 */
	private static String getAppVersion(Context context) {		
		String versionName = null;
		try {
			PackageManager pm = context.getPackageManager();
			versionName = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).versionName;
		} catch (Exception e) {
			Logger.w(TAG, "[getAppVersion] exception:" + e);
		}
		return versionName;
	}
	
	/**
	 * Returns null rather than "0" when the file is missing, which makes getUpdateCheckUri omit pd
	 * entirely.
	 */
	public static String getPD() {
		File file = new File(PD_TEST_PATH);
	
		String ret = null;
		if(file.exists()) {
			ret = "1";
		} 
		return ret;
	}

	/**
	 * Every path that returns assigns updateChecker, so the value passed in never reaches the
	 * result. IOException and runtime parse errors propagate to doInBackground.
	 */
	private int checkForSamsungapps(int updateChecker, final HttpClient httpClient) throws IOException {
		// build update check service url
		final String updateCheckUri = getUpdateCheckUri(UPDATE_CHECK_SERVICE_URL);
		Logger.d(TAG, "[doInBackground] queryUrl:" + updateCheckUri);

		// query update service				
		final HttpGet httpGet = new HttpGet(updateCheckUri);
		final HttpResponse httpResponse = httpClient.execute(httpGet);

		// process result
		final int responseCode = httpResponse.getStatusLine().getStatusCode();
		if (responseCode != HttpStatus.SC_OK) {
			Logger.d(TAG, "[doInBackground] update http query failed - responseCode:" + responseCode);
			updateChecker = UPDATE_NOT_NEED;
		} else {
			final XPath xpath = XPathFactory.newInstance().newXPath();
			final InputStream inputStream = httpResponse.getEntity().getContent();
			final InputSource inputSource = new InputSource(inputStream);

			final NodeList nodes;
			try {
				nodes = (NodeList) xpath.evaluate(UPDATE_CHECK_RESPONSE_XPATH, inputSource, XPathConstants.NODESET);
				// nodes: 0. appID, 1. resultCode, 2. version 
				
				final String appId = nodes.item(0).getTextContent();
				// Integer.parseInt throws on a non-numeric code, and a reply with fewer nodes
				// makes item() return null. Neither case is caught in this method.
				final int resultCode = Integer.parseInt(nodes.item(1).getTextContent());
	
				// A reply for a different package id means no update, whatever its result code.
				if (!mPackageName.equals(appId)) {
					updateChecker = UPDATE_NOT_NEED;
				} else {
					if (resultCode == FORCED_UPGRADE_AVAILABLE_RESULT_CODE) {
						// parse version tag
						if (nodes.item(2) != null) {
							String resultVersion = nodes.item(2).getTextContent();
							// The part after the last dot decides the update type. For "1.0.14",
							// "14" is even, so the update is forced; for "1.0.15" it is user's
							// choice. A version with no dot is used whole. Non-numeric text parses
							// to 0, which is even and therefore forced.
							String versionNumber = resultVersion.substring(resultVersion.lastIndexOf(".") + 1);
							int resultVersionForced  = StringTools.parseIntSafely(versionNumber, 0);
							if (resultVersionForced % 2 == 0) {			
								// force update
								updateChecker = UPDATE_SAMSUNGAPP_FORCED;
							} else {
								// user self
								updateChecker = UPDATE_SAMSUNGAPP_USERSELF;					
							}
						} else {
							// version tag is null, so force update
							updateChecker = UPDATE_SAMSUNGAPP_FORCED;
						}
					} else {
						updateChecker = UPDATE_NOT_NEED;
					}
				}
				Logger.d(TAG, "[doInBackground] successfully parsed response - appId:" + appId + " updateChecker:" + updateChecker);
			} catch (XPathExpressionException e) {
				updateChecker = UPDATE_NOT_NEED;
				Logger.d(TAG, "[doInBackground] xpath query failed on response");
			} finally {
				// Closes the response stream even when the XPath evaluation fails.
				inputStream.close();
			}
		}
		
		return updateChecker;
	}
	
	/**
	 * Picks the download URL by region, then reads the force, global and per-model versions
	 * through VersionParser. VersionParser swallows its own errors and reports "0", so a failed
	 * download normally ends in UPDATE_NOT_NEED. Any exception in this method also gives
	 * UPDATE_NOT_NEED, never UPDATE_FAILED.
	 */
	private Integer checkForGooglePlay() {
		boolean retval = false;
		try {
			String baseUrl = "";
			if (App.DEVICE_SOLD_IN_CHINA) {
				baseUrl = "http://www.updates-cn.example/groupplay/android/";
			} else {
				baseUrl = "http://m.updates.example/groupplay/android/";
			}
			
			baseUrl += "groupcast_version.xml";
			VersionParser vp = new VersionParser(new URI(atServer(baseUrl)));
			int availAppVer = Integer.parseInt(vp.getForceUpdateVer());
			int globalVer = Integer.parseInt(vp.getGlobalVer());
			HashMap<String, String> modelVer = vp.getModelVer();
			int playStoreAppVerCode = globalVer;
			
			
			Logger.d(TAG, String.format("mLocalAppVerCode %s  :availAppVer %s :globalVer %s : modelVer %s ", mLocalAppVerCode,availAppVer, globalVer, modelVer));
			// before model check, check for forceupdate
			if(availAppVer > mLocalAppVerCode) {
				return UPDATE_GOOGLE_FORCED;
			}
			
			if (modelVer != null) {
				// A model entry replaces the global version rather than adding to it. Example:
				// with global 30, an entry of 28 for this model and local 29, no update is
				// offered.
				String verStr = modelVer.get(Build.MODEL);
				
				if (verStr != null) {
					Logger.d(TAG, "model version filter => target : " + Build.MODEL + " version : " + verStr);
					playStoreAppVerCode = Integer.parseInt(verStr);
				}
			}
			
			if (playStoreAppVerCode > mLocalAppVerCode) {
				retval = true;
			} 
		} catch (Exception e) {
			e.printStackTrace();
			retval = false;
		}
		return (retval) ? UPDATE_GOOGLE_USERSELF : UPDATE_NOT_NEED;		
	}
	
	/**
	 * The URL with its scheme and host replaced by the system property "groupcast.server"
	 * (e.g. "http://127.0.0.1:8080") when that is set; as it is otherwise.
	 */
	public static String atServer(String url) {
		String server = System.getProperty("groupcast.server");
		return server == null ? url : url.replaceFirst("^http://[^/]+", server);
	}

	/**
	 * Uses the App singleton's PackageManager rather than a passed Context. NameNotFoundException
	 * is the signal that the store is absent.
	 */
	public static boolean isSamsungappsInstalled() {		
		PackageManager packageManager = App.getInstance().getPackageManager();
		boolean installed = false;
		try {
			packageManager.getApplicationInfo("com.sec.android.app.samsungapps", PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}

		return installed;		
	}
}
