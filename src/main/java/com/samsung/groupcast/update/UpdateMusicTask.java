/*
 * Asks the Samsung Apps check service about a different package, the mediasync one, and stores the
 * reply's result code in the static UPDATE field. The constructor builds the complete query URL
 * once. doInBackground opens it, and checkUpdate reads the XML reply with the same XPath union
 * that UpdateCheckTask uses. doInBackground returns null, so the outcome is visible only through
 * UPDATE.
 */
package com.samsung.groupcast.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UpdateMusicTask extends AsyncTask<String, Integer, String> {
	
	private static final String TAG = Logger.getTag(UpdateMusicTask.class);
	private static final String SERVER_URL_CHECK = "http://hub.samsungapps.com/product/appCheck.as";
	
	private static final String UPDATE_CHECK_RESPONSE_XPATH = "/result/appInfo/appId | /result/appInfo/resultCode | /result/appInfo/version";

	private static final String PD_TEST_PATH = "/sdcard/go_to_andromeda.test";
	
	/**
	 * Static fields are shared by all instances, and each new constructor call overwrites them.
	 */
	private static String mPackageName;
	private static String mMCC;
	private static String mMNC;
	private static String mCSC;

	private String mAppVersion;
	private String mBuildModel;
	private URL url;
	private String mPD;
	private Context mContext;
	
	/**
	 * Holds 0 until a check completes, or -1 when the XPath evaluation fails. An IOException
	 * leaves the previous value unchanged.
	 */
	public static int UPDATE = 0;
	
	private String server_url;
	
	public UpdateMusicTask(Context context) {

		// Must be set before getAppVersion runs, because that static method reads mPackageName.
		mPackageName = "com.sec.android.app.mediasync";
		mAppVersion = getAppVersion(context);
		mBuildModel = Environment.getBuildModel();
		mMCC = Environment.getMCC(context);
		mMNC = Environment.getMNC(context);
		mCSC = Environment.getCSC();
		mPD = getPD();
		mContext = context;
		server_url = UpdateCheckTask.atServer(SERVER_URL_CHECK);
		// Values are concatenated without encoding, so a null version or network value appears in
		// the URL as the text "null".
		server_url = server_url +"?appInfo="+mPackageName;
		server_url = server_url +"@"+mAppVersion;
		server_url = server_url +"&deviceId="+mBuildModel;
		server_url = server_url +"&mcc="+mMCC;
		server_url = server_url +"&mnc="+mMNC;
		server_url = server_url +"&csc="+mCSC;
		server_url = server_url +"&openApi="+Build.VERSION.SDK_INT;
		// Unlike UpdateCheckTask, pd is always sent, as "0" or "1".
		server_url = server_url +"&pd="+getPD();
		
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		
	}

	@Override
	protected String doInBackground(String... urlnew) {
		try {
			URL url = new URL(server_url);
			UPDATE = checkUpdate(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Logger.d(TAG, "[doInBackgrounc_MLS]  " + server_url);

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

	}

	@Override
	protected void onCancelled(String result) {

	}

	/**
	 * Looks up the mediasync package rather than this app, and returns null when that package is
	 * not installed.
	 */
	private static String getAppVersion(Context context) {
		String versionName = null;
		try {
			final PackageManager pm = context.getPackageManager();
			versionName = pm.getPackageInfo(mPackageName, PackageManager.GET_SIGNATURES).versionName;
		} catch (Exception e) {
			Logger.w(TAG, "[MLS Version] exception:" + e);
		}
		return versionName;
	}

	/* "1" if the test marker file exists, otherwise "0" */
	public static String getPD() {
		final File file = new File(PD_TEST_PATH);

		String ret = "0";
		if (file.exists()) {
			ret = "1";
		}
		return ret;
	}

	private int checkUpdate(URL serverurl) throws IOException {
		final XPath xpath = XPathFactory.newInstance().newXPath();
		// Returned unchanged when the XPath evaluation fails.
		int resultCode = -1;
		String appId = null;
		final InputStream inputStream = serverurl.openStream();
		final InputSource inputSource = new InputSource(inputStream);

		try {
			final NodeList nodes = (NodeList) xpath.evaluate(UPDATE_CHECK_RESPONSE_XPATH, inputSource, XPathConstants.NODESET);

			appId = nodes.item(0).getTextContent();
			// Only XPathExpressionException is handled here. A missing node or non-numeric code
			// throws past doInBackground's IOException catch.
			resultCode = Integer.parseInt(nodes.item(1).getTextContent());
		} catch (XPathExpressionException e) {
			Logger.d(TAG, "XPathExpressionException error");
		} finally {
			inputStream.close();
		}

		Logger.d(TAG, "appId : " + appId + " resultCode : " + resultCode);
		return resultCode;
	}

}
