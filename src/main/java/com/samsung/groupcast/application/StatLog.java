/*
 * Collects app usage statistics in memory: menu click counts, page and user maxima, session
 * seconds and per-game launch counts. It saves them to a private preferences file and reports them
 * on a later start as HTTP GET requests. saveData writes every counter, the version and the set of
 * game keys. openAndSendData reads them back only when a version was stored, builds the URLs in
 * getRequestUrl and passes them to RequestTask. The task's onPostExecute clears stored data
 * according to which requests returned 200. All state lives in the one instance's maps and
 * mStartTime.
 */
package com.samsung.groupcast.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.samsung.groupcast.R;
import com.samsung.groupcast.playgame.PlayGameInstalledGamesListAdapter;
import com.samsung.groupcast.update.UpdateCheckTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * the purpose of the class to count menu number of usage and some group cast statics
 */
public class StatLog  {
	private static final String TAG = StatLog.class.getSimpleName();
	/**
	 * Created on the first getInstance call and then reused for the rest of the process.
	 */
	private static StatLog instance;
	
	private static final String STAT_VERSION_CODE = "V";
    private static final String URL_PREFIX_MENU = "?logtype=gp20m&";
    private static final String URL_PREFIX_GAME = "?logtype=gp20g&";
    private static final String REQUEST_URL = "http://stats.example/groupcast/one.jpg";
	private static final String STAT_FILE_NAME = "com.samsung.groupcast.application.stat";
	private static final String STAT_VERSION_KEY = "version";
	private static final String STAT_GAME_KEY = "game";
	
	private String mVersion;
	private long mStartTime;
    /**
     * Every Menu constant gets an entry in the constructor, so get never returns null and the
     * unboxing in the counting methods cannot fail. A LinkedHashMap keeps declaration order, so
     * URL parameters come out as A1, A2, A3, B1 and so on.
     */
    private final LinkedHashMap<Menu, Integer> mMenuCounter;
    /**
     * Maps a game's package name to its launch count; these names also become preference keys and
     * URL parameter names.
     */
    private final HashMap<String, Integer> mGameCounter;
    private final String mBuildModel;
    private final String mMCC;
    private final String mMNC;
    private final String mCSC;
	
	/**
	 * Each code is both the preference key and the URL parameter name. Most entries count clicks,
	 * but IMAGE_MAX_PAGE, DOCUMENT_MAX_PAGE and MAX_USER hold maxima and TIME holds seconds.
	 */
	public enum Menu {
		CREATE("A1"),
		JOIN("A2"),
		HELP("A3"),
		MUSIC("B1"),
		IMAGE("B2"),
		DOC("B3"),
		GAME("B4"),
		VIDEO("B5"),
		IMAGE_MAX_PAGE("PMI"),
		DOCUMENT_MAX_PAGE("PMD"),
		DRAWING_MODE("DM"),
		VIEW_MODE("VM"),
		PEN_SETTING("PS"),
		ERASER_SETTINGS("ES"),
		ERASE_ALL("EA"),
		ADD("AD"),
		REMOVE("RM"),
		PRIVATE_MODE("PM"),
		COLLAGE("CL"),
		MAX_USER("MU"),
		NICK_NAME_SETTING("NN"),
		TIME("T");
		
		private final String code;

		Menu(String code) {
			this.code = code;
		}
		
		String getCode() {
			return code;
		}
	}

	private StatLog() {
		mBuildModel = Environment.getBuildModel();
		mMCC = Environment.getMCC(App.getInstance());
		mMNC = Environment.getMNC(App.getInstance());
		mCSC = Environment.getCSC();
		
		mMenuCounter = new LinkedHashMap<StatLog.Menu, Integer>();
		initializeMenuCounter();
		
		mGameCounter = new HashMap<String, Integer>();
		// Zero means no session was started by CREATE or JOIN, so saveData adds no elapsed time.
		mStartTime = 0;
	}
	
	public static StatLog getInstance() {
		if (instance == null) {
			Log.d(TAG, "StatLog - new instance");
			instance = new StatLog();
		}
		return instance;
	}
	
	public void setVersion(String version) {
		mVersion = version;
	}
	
	/**
	 * Maps main-screen drawable ids to menus; any other id is ignored without counting.
	 */
	public void countMenu(int menuId) {
		switch (menuId) {
			case R.drawable.groupcast_main_photo:
				countMenu(Menu.IMAGE);
				break;
			case R.drawable.groupcast_main_video:
				countMenu(Menu.VIDEO);
				break;
			case R.drawable.groupcast_main_music:
				countMenu(Menu.MUSIC);
				break;
			case R.drawable.groupcast_main_document:
				countMenu(Menu.DOC);
				break;
			case R.drawable.groupcast_main_game:
				countMenu(Menu.GAME);
				break;
		}
	}
	
	/**
	 * Keeps the largest user count seen: with 3 stored, a call with 5 stores 5, and a later call
	 * with 2 leaves it at 5.
	 */
	public void updateMaxUser (int userCount) {
		int currentMaxCounter = mMenuCounter.get(Menu.MAX_USER);
		if (currentMaxCounter < userCount) {
			mMenuCounter.put(Menu.MAX_USER, userCount);
		}
		
		Log.d(TAG, "Menu.MAX_USER " + userCount);
	}
	
	/**
	 * Adds one to the menu's counter; CREATE and JOIN also restart the session clock used for
	 * TIME.
	 */
	public void countMenu(Menu menu) {
		int counter = mMenuCounter.get(menu);

		switch (menu) {
			case CREATE:
			case JOIN:
				setStartTime(System.currentTimeMillis());
				break;
		}
		
		mMenuCounter.put(menu, ++counter);
	}
	
	/**
	 * Keeps a maximum rather than counting, so the menu should be one of the max-page entries.
	 */
	public void countMaxPage(Menu menu, int current) {
		int currentMax = mMenuCounter.get(menu);
		if (currentMax < current) {
			mMenuCounter.put(menu, current);
		}
		Log.d(TAG, "MAX " + current);
	}
	
	/**
	 * A package seen for the first time starts at 0 and is stored as 1.
	 */
	public void countGame(PlayGameInstalledGamesListAdapter.GameItem item) {
		String key = item.getPackageName();
		int counter = 0;
		
		if (mGameCounter.containsKey(key)) {
			counter = mGameCounter.get(key);
		}
		
		mGameCounter.put(key, ++counter);
		printGameStat();
	}
	
	private void initializeMenuCounter() {
		for (Menu menu : Menu.values()) {
			mMenuCounter.put(menu, 0);
		}
	}
	
	private void setStartTime(long time) {
		mStartTime = time;
		Log.d(TAG, "start time: " + mStartTime);
	}
	
	private void printGameStat() {
		for (HashMap.Entry<String, Integer> entry : mGameCounter.entrySet()) {
			Log.d(TAG, "Key: " + entry.getKey()
					+ "; Counter: " + String.valueOf(entry.getValue()));
		}
	}
	
	/**
	 * Writes to the same editor throughout, so each commit also flushes any earlier uncommitted
	 * puts.
	 */
	public void saveData() {
		SharedPreferences.Editor sharedPrefEditor = getSharedPreferencesEditor();
		
		for (Map.Entry<Menu, Integer> menu : mMenuCounter.entrySet()) {
			if (menu.getKey() != Menu.TIME) {
				sharedPrefEditor.putInt(menu.getKey().getCode(), menu.getValue()).commit();
			} else {
				// Stored TIME is the in-memory value plus whole seconds since the session start.
				// For example, a start at 10000 ms and a save at 75500 ms add 65 seconds.
				int diff = 0;
				if (mStartTime != 0) {
					diff = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
					Log.d(TAG, "time diff " + diff);
				}
				
				// Not committed here; the version commit below flushes this put.
				sharedPrefEditor.putInt(
						Menu.TIME.getCode(), 
						mMenuCounter.get(Menu.TIME) + diff);
			}
		}

		sharedPrefEditor.putString(STAT_VERSION_KEY, mVersion).commit();
		
		if (!mGameCounter.isEmpty()) {
			for (HashMap.Entry<String, Integer> entry : mGameCounter.entrySet()) {
				sharedPrefEditor.putInt(entry.getKey(), entry.getValue()).commit();
			}
		}
		
		// Game counters are stored under their own package names, so this key set is what lets
		// openAndSendData find them again.
		sharedPrefEditor.putStringSet(STAT_GAME_KEY, mGameCounter.keySet()).commit();
	}
	
	/**
	 * An empty stored version means nothing was saved since the last clear; then only the version
	 * is set and no request is sent. Otherwise the stored counters replace the in-memory ones.
	 */
	public void openAndSendData() {
		SharedPreferences sharedPref = getSharedPreferences();
		mVersion = sharedPref.getString(STAT_VERSION_KEY, "");
		
		if (mVersion.isEmpty()) {
			setVersion(App.getVersionName());
		} else {
			// Putting an existing key is not a structural change, so updating values while
			// iterating entrySet does not throw.
			for (Map.Entry<Menu, Integer> menu : mMenuCounter.entrySet()) {
				Menu key = menu.getKey();
				mMenuCounter.put(key, sharedPref.getInt(key.getCode(), 0));
			}
			
			Set<String> keys = sharedPref.getStringSet(STAT_GAME_KEY, null);
			if (keys != null && !keys.isEmpty()) {
				for (String key : keys) {
					mGameCounter.put(key, sharedPref.getInt(key, 0));
				}
			}
			
			printGameStat();
			
			// Runs on the thread-pool executor, so the upload does not wait behind other
			// AsyncTasks on the serial executor.
			new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getRequestUrl());
		}
	}
	
	/**
	 * Clears the whole preferences file, including the version, so the next openAndSendData sends
	 * nothing until saveData runs again.
	 */
	private void clearData() {
		mStartTime = 0;
		initializeMenuCounter();
		mGameCounter.clear();
		getSharedPreferencesEditor().clear().commit();
	}
	
	private SharedPreferences getSharedPreferences() {
		return App.getInstance().getSharedPreferences(STAT_FILE_NAME, Context.MODE_PRIVATE);
	}
	
	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferences().edit();
	}
	
	/**
	 * Always builds the menu URL; a game URL is added only when game counters exist. Counters
	 * equal to zero are left out.
	 */
	private String[] getRequestUrl() {
		ArrayList<String> urls = new ArrayList<String>();
		
		StringBuffer sb = new StringBuffer();
		sb.append(UpdateCheckTask.atServer(REQUEST_URL)).append(URL_PREFIX_MENU);
		
		for (Map.Entry<Menu, Integer> entry : mMenuCounter.entrySet()) {
			if (entry.getValue() > 0) {
				sb.append(entry.getKey().getCode()).append('=')
					.append(entry.getValue()).append('&');
			}
		}
		
		// The version follows the last '&' appended above. For example, CREATE=2 and TIME=30 with
		// version 1.0 give A1=2&T=30&V=1.0&deviceId=...
		sb.append(STAT_VERSION_CODE).append('=').append(Uri.encode(mVersion));
		// Missing device values produce empty parameters rather than the word null.
		sb.append("&deviceId=").append((mBuildModel != null) ? Uri.encode(mBuildModel) : "");
		sb.append("&mcc=").append(mMCC != null ? Uri.encode(mMCC) : "");
		sb.append("&mnc=").append(mMNC != null ? Uri.encode(mMNC) : "");
		sb.append("&csc=").append(mCSC != null ? Uri.encode(mCSC) : "");
		
		urls.add(sb.toString());
		
		if (!mGameCounter.isEmpty()) {
			sb = new StringBuffer();
			sb.append(UpdateCheckTask.atServer(REQUEST_URL)).append(URL_PREFIX_GAME);
			
			for (Map.Entry<String, Integer> entry : mGameCounter.entrySet()) {
				if (entry.getValue() > 0) {
					sb.append(entry.getKey()).append('=')
						.append(entry.getValue()).append('&');
				}
			}
			
			// Drops the trailing '&', so "pkg.a=3&" becomes "pkg.a=3".
			sb.deleteCharAt(sb.length() - 1);
			urls.add(sb.toString());
		}
		
		for(String url : urls) {
			Log.d(TAG, url);
		}
		
		return urls.toArray(new String[urls.size()]);
	}
	
	/**
	 * uri[0] is the menu URL and uri[1] the optional game URL. The game URL is requested only
	 * after the menu URL returns 200. The result is the status of the last request made, or -1 on
	 * any exception.
	 */
	class RequestTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Set only when the menu request succeeded and a game request follows, so onPostExecute
		 * can tell that the menu data arrived even if the game request fails.
		 */
		private boolean mMenuSent;
    	@Override
        protected Integer doInBackground(String... uri) {
    		Integer result;
    		Logger.logCallerInfo(this.getClass().toString() + " updatecheck log is startings!");
    		HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            
            try {
                response = httpclient.execute(new HttpGet(uri[0]));
                result = response.getStatusLine().getStatusCode();
                
                if (result == 200 && uri.length > 1) {
                	mMenuSent = true;
                	// frees the client's one connection for the next request
                	EntityUtils.consume(response.getEntity());
                	response = httpclient.execute(new HttpGet(uri[1]));
                	result = response.getStatusLine().getStatusCode();
                }
            } catch (Exception e) {
                result = -1;
            } finally {
                // Runs on success and on failure, releasing the client's connections either way.
                httpclient.getConnectionManager().shutdown();
            }

    	    return result;
        }
    	
    	@Override
        protected void onPostExecute(Integer result) {
    		Logger.logCallerInfo(this.getClass().toString() + " updatecheck log is done!");
            super.onPostExecute(result);
            
            // All stored counters are cleared when the last request made returned 200; only the menu
            // counters when just the menu URL was delivered.
            if (result == 200) {
            	clearData();
            } else if (mMenuSent) {
            	// Only menu data is dropped, both in memory and in the stored file. Game counters
            	// and the stored version remain, so the next openAndSendData sends the games
            	// again.
            	initializeMenuCounter();
            	SharedPreferences.Editor editor = getSharedPreferencesEditor();
            	for (Menu menu : Menu.values()) {
            		editor.remove(menu.getCode());
            	}
            	editor.commit();
            }
            
            // Afterwards the running app's version is the one a later saveData stores.
            setVersion(App.getVersionName());
        }
    }
}
