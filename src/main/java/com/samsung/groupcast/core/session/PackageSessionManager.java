/*
 * Keeps one process-wide table that maps package names to PackageSession objects and acquires a
 * messaging connection lazily from the app's messaging client. getPackageSession first makes sure
 * a connection exists, then looks up the session or creates it. lostConnection clears the
 * connection, so the next lookup acquires a new one. The connection field is guarded by this
 * manager's lock, and the table by the Hashtable's own lock.
 */
package com.samsung.groupcast.core.session;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.messaging.ConnectionHandle;
import com.samsung.groupcast.debug.DebugFlags;

import java.util.Hashtable;

public class PackageSessionManager {
	private static final String TAG = "GPSDKv2_PSM";
	/**
	 * Built eagerly when the class loads, so getInstance never returns null.
	 */
	private static PackageSessionManager sInstance= new PackageSessionManager();
	
	private Hashtable<String,PackageSession> mSessionTable;
	private ConnectionHandle mChordConnection;

	private PackageSessionManager() {
		mSessionTable = new Hashtable<String,PackageSession>();
		mChordConnection = null;
	}

	public static PackageSessionManager getInstance() {
		return sInstance;
	}
	
	private static void debugLog(String debugString) {
		if(DebugFlags.DEBUG_FLAG_BOOLEAN_PKGSESSIONMGR_LOG)
			Logger.i(TAG, debugString);
	}

	
	private void checkChordStatus() {
		synchronized (this) {
			if (mChordConnection==null) {
				Logger.i(TAG,"starting...connection");
				// Runs only while the field is null and under the lock, so concurrent callers
				// acquire one connection, not several.
				mChordConnection = App.getMessagingClient().acquireConnection(this.getClass().getSimpleName());
			}
		}
	}
	
	public void lostConnection() {
		// Throws and catches an exception only to print the current call stack to the log.
		try{throw new Exception("get callstack");}catch(Exception e){e.printStackTrace();}
		Logger.i(TAG,"connection lost");
		synchronized (this) {
			mChordConnection = null;
		}
	}

	/**
	 * Returns the existing session for the name, or creates and stores one. The get and put run
	 * under the table's lock, so two threads asking for a new name at once share one session.
	 */
	public PackageSession getPackageSession(String pkgName) {
		checkChordStatus();
		PackageSession ps;
		synchronized (mSessionTable) {
			ps = mSessionTable.get(pkgName);
			if(ps==null) {
				debugLog("ps is null for "+pkgName);
				ps = new PackageSession(pkgName);
				// Hashtable's put takes the same table lock that is already held here, so this
				// reentrant call does not deadlock.
				addPackageSession(pkgName, ps);
			}
		}
		return ps;
	}

	public void addPackageSession(String pkgName, PackageSession ps) {
		debugLog("addPS:"+pkgName+",t:"+mSessionTable.size());
		mSessionTable.put(pkgName, ps);
	}

	public void removePackageSession(String pkgName) {
		debugLog("rmPS:"+pkgName+",t:"+mSessionTable.size());
		mSessionTable.remove(pkgName);
	}
}
