/*
 * Process-wide singleton that owns the Chord manager, starts and stops it, and hands out
 * reference-counted channels and connection handles. acquireConnection picks an interface, starts
 * the manager and waits up to two seconds for onStarted to pass a token through a
 * SynchronousQueue. Once no handles remain, releaseConnection schedules a delayed stop, and a
 * later acquire cancels it. acquireLocalChannel joins each channel id once and counts repeat
 * acquires, releaseLocalChannel leaves at zero, and HybridChannel wraps one local channel per id.
 * onStopped closes the manager, clears the channels and broadcasts a connection-lost intent.
 */
package com.samsung.groupcast.core.messaging;

import android.content.Intent;
import android.os.Environment;
import android.os.HandlerThread;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.chord.Schord;
import com.samsung.android.sdk.chord.SchordManager;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.core.session.PackageSessionManager;
import com.samsung.groupcast.misc.utility.Verify;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class MessagingClient {

	/**
	 * Milliseconds used both for acquireConnection's wait in poll and for onStarted's wait in
	 * offer.
	 */
	private static final int CHORD_CONNECTING_TIMEOUT = 2000;
	public static final int INT_MAGNET_CONNECTION_TYPE_WIFI = 0;
	public static final int INT_MAGNET_CONNECTION_TYPE_WIFIP2P = 1;
	public static final int INT_MAGNET_CONNECTION_TYPE_WIFI_MF_OXYGEN = 2;
	/**
	 * Each constant carries the int code passed to SchordManager.start; the int constants above
	 * are the same codes compared against getAvailableInterfaceTypes() results.
	 */
	public enum MAGNET_CONNECTION_TYPE {
		WIFI(INT_MAGNET_CONNECTION_TYPE_WIFI), // wifi interface
		WIFIP2P(INT_MAGNET_CONNECTION_TYPE_WIFIP2P), // wifi_p2p interface
		WIFI_MF_OXYZEN(INT_MAGNET_CONNECTION_TYPE_WIFI_MF_OXYGEN);

		private final int value;

		MAGNET_CONNECTION_TYPE(int value) {
			this.value = value;
		}

		public int value() {
			return this.value;
		}
	};

	private static final String TAG = "MessagingClient";
	/**
	 * Delay before the stop runnable posted by releaseConnection runs; an acquireConnection within
	 * these 3000 ms cancels it and keeps the manager running.
	 */
	private static final long MAGNET_SHUTDOWN_WINDOW_MILLISECONDS = 3000L;
	// onStarted hands a token through this queue to unblock acquireConnection
	private final SynchronousQueue<String> mConnectionBlockQ = new SynchronousQueue<String>();

	public final static String ChordIfIntentName = "chordIfType";

	/**
	 * Temp directory for Chord transfers under external storage; set on the manager at creation
	 * and again in checkChordDir, which creates it when absent.
	 */
	public static final String chordFilePath = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/Chord_GP";

	/**
	 * Interface used by the one-argument acquireConnection.
	 */
	public static MAGNET_CONNECTION_TYPE DefaultInterface = MAGNET_CONNECTION_TYPE.WIFI;
	/**
	 * acquireConnection overwrites this with the p2p interface name when starting over WIFIP2P.
	 */
	public static String DefaultInfaceName = "wlan0";

	/**
	 * Set by acquireConnection before each start; it is reset to 0 first, and 0 is also the WIFI
	 * code.
	 */
	private int mChordInterface = 0;
	/**
	 * Volatile because the status listener writes it and other threads read it without holding the
	 * lock.
	 */
	private volatile boolean mChordStarted = false;
	/**
	 * Daemon thread whose looper is handed to the manager; the constructor starts it so
	 * getLooper() has a looper by the time getChordMgrInternal runs.
	 */
	private final HandlerThread mChordHandler = new HandlerThread(
			"GP_CHORD_T");
	/**
	 * Maps a channel id to the shared LocalChannel and its reference count; acquire, release and
	 * onStopped touch it under this object's monitor, and getLocalChannels returns the map itself.
	 */
	private final HashMap<String, ChannelRecord> mLocalChannels = new HashMap<String, ChannelRecord>();

	public HashMap<String, ChannelRecord> getLocalChannels() {
		return mLocalChannels;
	}

	/**
	 * Lookup only: returns the channel without changing its reference count, or null for an
	 * unknown id.
	 */
	public synchronized LocalChannel getLocalChannel(String channelId) {
		LocalChannel result = null;

		if (mLocalChannels.containsKey(channelId)) {
			result = mLocalChannels.get(channelId).getChannel();
		}

		return result;
	}

	private static MessagingClient sMessagingClient = null;
	private static SchordManager sChordMgr = null;
	private static final Schord sChord = new Schord();
	static {
		// Schord is initialized once at class load; on an unsupported device the stack trace is
		// printed and class loading continues.
		try {
			sChord.initialize(App.getInstance());
		} catch (SsdkUnsupportedException e) {
			e.printStackTrace();
		}
	}

	private boolean mWifiConnectivity;

	public static SchordManager getChordMgr() {
		return GetInstance().getChordMgrInternal();
	}

	/**
	 * Lazily creates the shared manager and sets temp directory, looper, secure mode off, smart
	 * discovery and keep-alive before returning it. If the constructor throws, null is returned;
	 * if a later setter throws, the partly configured manager stays in place.
	 */
	private SchordManager getChordMgrInternal() {
		synchronized (this) {
			if (sChordMgr == null) {
				Logger.logCallerInfo("init chordMgr:" + sChordMgr);
				try {
					sChordMgr = new SchordManager(App.getInstance());
					sChordMgr.setTempDirectory(chordFilePath);
					sChordMgr.setLooper(mChordHandler.getLooper());
					sChordMgr.setSecureModeEnabled(false);
					sChordMgr.setSmartDiscoveryEnabled(true);
					sChordMgr.setNodeKeepAliveTimeout(34000);
					Logger.logCallerInfo("init chordMgr:" + sChordMgr);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return sChordMgr;
	}

	/**
	 * Closes and drops the manager so that the next getChordMgrInternal call builds a fresh one;
	 * with no manager it only logs.
	 */
	private void endChordInternal() {
		synchronized (this) {
			if (sChordMgr == null) {
				Logger.logCallerInfo("NULL chordMgr:" + sChordMgr);
			} else {
				sChordMgr.close();
				sChordMgr = null;
			}
		}

	}

	/**
	 * Starts the handler thread before any manager can be built from it.
	 */
	private MessagingClient() {
		mChordHandler.setDaemon(true);
		mChordHandler.start();
		Logger.logCallerInfo("");
	}

	/**
	 * Synchronized on the class, so concurrent first calls still create a single instance.
	 */
	public synchronized static MessagingClient GetInstance() {
		Logger.i(TAG, "Getinstance:" + sMessagingClient);
		if (sMessagingClient == null) {
            sMessagingClient = new MessagingClient();
        }
		return sMessagingClient;
	}

	/**
	 * File.delete removes only an empty directory, so this has no effect while files remain
	 * inside.
	 */
	public static void releaseChordDir() {
		File chordTempDir = new File(MessagingClient.chordFilePath);
		if (chordTempDir.exists())
			chordTempDir.delete();
	}

	@Override
	protected void finalize() throws Throwable {
		Logger.logCallerInfo("");
		super.finalize();
	}

	public boolean hasWifiConnectivity() {
		return mWifiConnectivity;
	}

	/**
	 * Logs an error when the code is 0, a value that is also the WIFI code.
	 */
	public int getChordInterface() {
		if (mChordInterface == 0)
			Logger.e(TAG, "mChordInterface was 0!!!");
		return mChordInterface;
	}

	/**
	 * Reference count for one LocalChannel, starting at 1 for the acquirer that created it; it has
	 * no locking of its own, and its callers in this class hold the client's monitor.
	 */
	private static class ChannelRecord {
		private int mRefCount;
		private final LocalChannel mChannel;

		public ChannelRecord(LocalChannel channel) {
			mRefCount = 1;
			mChannel = channel;
		}

		public int getRefCount() {
			return mRefCount;
		}

		public int incrementRefCount() {
			mRefCount++;
			return mRefCount;
		}

		public int decrementRefCount() {
			mRefCount--;
			return mRefCount;
		}

		public boolean hasReferences() {
			return mRefCount > 0;
		}

		public LocalChannel getChannel() {
			return mChannel;
		}
	}

	/**
	 * Pending stop posted by releaseConnection; non-null means a stop is scheduled, and
	 * acquireConnection cancels it.
	 */
	private Runnable mDelayedShutdownRunnable;
	/**
	 * Handles given out and not yet released; when it empties, releaseConnection schedules the
	 * stop.
	 */
	private final HashSet<ConnectionHandle> mConnections = new HashSet<ConnectionHandle>();

	/**
	 * Reuses a recorded channel only if it still has a Chord channel, and raises its count.
	 * Otherwise it creates a new LocalChannel, tries to join and records it with count 1,
	 * replacing any stale record for that id, even if the join returned null or threw. Example:
	 * two acquires of "A" give count 2; two releases bring it to 0 and leave the channel.
	 */
	public synchronized LocalChannel acquireLocalChannel(String channelId) {
		Verify.notNull("channelId", channelId);

		LocalChannel result = null;
		ChannelRecord channelRecord = mLocalChannels.get(channelId);
		if (channelRecord != null && channelRecord.getChannel() != null
				&& channelRecord.getChannel().getChordChannel() != null) {
			channelRecord.incrementRefCount();
			Logger.dx(getClass(), "acquireChannel", null, "channelId",
					channelId, "refCount", channelRecord.getRefCount());
			result = channelRecord.getChannel();
		} else {

			result = new LocalChannel(getChordMgrInternal(), channelId);
			try {
				// A null result from joinChannel shows a short toast and is logged; the channel is
				// still recorded below.
				if (getChordMgrInternal().joinChannel(channelId, result) == null) {
					Toast.makeText(App.getInstance(),
							"faile to joinchannel", Toast.LENGTH_SHORT)
							.show();
					Logger.logCallerInfo("failed");
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			channelRecord = new ChannelRecord(result);
			mLocalChannels.put(channelId, channelRecord);
			Logger.dx(getClass(), "acquireChannel", null, "channelId",
					channelId, "refCount", channelRecord.getRefCount());
		}

		return result;
	}

	/**
	 * Looks up the record by id, lowers its count and leaves the channel only at zero; an id with
	 * no record is only logged. Releasing an older LocalChannel object with the same id lowers
	 * whatever record currently holds that id.
	 */
	public synchronized void releaseLocalChannel(LocalChannel channel) {
		Verify.notNull("channel", channel);

		String channelId = channel.getChannelId();

		ChannelRecord channelRecord = mLocalChannels.get(channelId);
		if (channelRecord != null) {
			channelRecord.decrementRefCount();
			Logger.dx(getClass(), "releaseChannel", null, "channelId",
					channelId, "refCount", channelRecord.getRefCount());
			if (!channelRecord.hasReferences()) {
				mLocalChannels.remove(channelId);
				LocalChannel channelForLeave = channelRecord.getChannel();
				channelForLeave.leave();
			}
		} else {
			Logger.logCallerInfo("channelId:" + channelId + " is not in "
					+ mLocalChannels);
		}
	}

	/**
	 * Hashtable keyed by channel id; this class never removes entries, it only clears their local
	 * channel on release so that a later acquire can reattach one.
	 */
	private final Hashtable<String, HybridChannel> mHybridChannels = new Hashtable<String, HybridChannel>();

	/**
	 * Locks mHybridChannels first and then, through acquireLocalChannel, this object. An existing
	 * entry with no local channel gets a freshly acquired one. An entry that already has one is
	 * returned as is, so repeat acquirers share its single local reference.
	 */
	public HybridChannel acquireHybridChannel(String channelId) {
		HybridChannel hc = null;
		synchronized (mHybridChannels) {
			if (mHybridChannels.containsKey(channelId)) {
				if (mHybridChannels.get(channelId).getLocalChannel() == null) {
					mHybridChannels.get(channelId).setLocalChannel(
							acquireLocalChannel(channelId));
				}
				hc = mHybridChannels.get(channelId);
			} else {
				hc = new HybridChannel(channelId);
				hc.setLocalChannel(acquireLocalChannel(channelId));
				mHybridChannels.put(channelId, hc);
			}
		}
		return hc;
	}

	/**
	 * Releases the wrapper's one local reference and detaches it, so releasing the same wrapper
	 * again does nothing; the wrapper stays in the map.
	 */
	public void releaseHybridChannel(HybridChannel hybridChannel) {
		if (hybridChannel != null) {
			if (hybridChannel != null
					&& hybridChannel.getLocalChannel() != null) {
				releaseLocalChannel(hybridChannel.getLocalChannel());
				hybridChannel.setLocalChannel(null);
			}
		}
	}

	public ConnectionHandle acquireConnection(String requesterId) {
		return acquireConnection(requesterId, DefaultInterface);
	}

	public boolean isChordStarted() {
		return mChordStarted;
	}

	private final static int STOPPED_BY_RECONNECITON = 1;

	/**
	 * Goes through getChordMgr, so it creates the manager if none exists, then ensures the temp
	 * directory exists; mkdir does not create missing parent directories.
	 */
	public static void checkChordDir() {
		MessagingClient.getChordMgr().setTempDirectory(
				MessagingClient.chordFilePath);
		File chordTempDir = new File(MessagingClient.chordFilePath);
		if (!chordTempDir.exists()) {
			Logger.e(TAG, "chord dir doesn't exist");
			chordTempDir.mkdir();
		}
	}

	/**
	 * Status callbacks, registered with the manager by each start call in acquireConnection.
	 */
	private final SchordManager.StatusListener mIChordManagerListener = new SchordManager.StatusListener() {
		@Override
		public void onStarted(String interface_name, int reason) {

			Logger.logCallerInfo("onStarted chord:" + interface_name + ", " + reason);

			if (mConnectionBlockQ != null) {
				try {
					// On a SynchronousQueue an offer succeeds only while acquireConnection is
					// blocked in poll; if that waiter has already given up, this blocks the
					// callback for up to the timeout and the token is dropped.
					mConnectionBlockQ.offer("started", CHORD_CONNECTING_TIMEOUT,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					Logger.e(TAG, "mConnectionBlockQ e:" + e);
					e.printStackTrace();
				}
			} else
				Logger.e(TAG, "mConnectionBlockQ is null");

			mChordStarted = true;

			// The constant is compared with onStarted's reason only to log a start caused by
			// reconnection.
			if (STOPPED_BY_RECONNECITON == reason) {
				Logger.logCallerInfo("STARTED_BY_RECONNECTION");
			}

		}

		// Runs on any stop, including the delayed one from releaseConnection. It closes the
		// manager through endChordInternal, drops all channel records without leaving them, and
		// notifies the session manager and broadcast receivers. Outstanding handles stay in
		// mConnections.
		@Override
		public void onStopped(int reason) {
			Logger.logCallerInfo("err:" + reason);
			mChordStarted = false;
			// error code 1003: stop the manager explicitly before closing it
			if (1003 == reason) {
				getChordMgrInternal().stop();
			}
			// After this the next getChordMgrInternal call builds a new manager, so a later
			// acquireConnection starts from scratch.
			endChordInternal();
			synchronized (MessagingClient.this) {
				mLocalChannels.clear();
			}

            PackageSessionManager.getInstance().lostConnection();

			Intent intent = new Intent(
					"com.samsung.groupplay.intent.action.connection.wifi.lost");
			App.getInstance().sendBroadcast(intent);

			Logger.i(TAG,
					"broadcast:"
							+ "com.samsung.groupplay.intent.action.connection.wifi.lost");
		}
	};

	/**
	 * Records the handle first and starts the manager only when it is not started. Start failures,
	 * including the timeout, are caught and only logged, so a handle comes back whether or not
	 * Chord started; isChordStarted tells which. The method is synchronized, so the wait of up to
	 * two seconds holds the client's lock.
	 */
	public synchronized ConnectionHandle acquireConnection(
			String requesterId, MAGNET_CONNECTION_TYPE intefaceType) {


		final ConnectionHandle result = new ConnectionHandle(requesterId);
		mConnections.add(result);
		Logger.dx(getClass(), "acquireConnection", null, "requesterId",
				requesterId, "connections", mConnections);

		Logger.i(TAG, "acquireConnection req  isChordStarted:"
				+ isChordStarted());

		if (!isChordStarted()) {
			// Reset before choosing, so on the default path a list with no WIFI or MF code leaves
			// it at 0, the WIFI code.
			mChordInterface = 0;

			Logger.dx(getClass(), "acquireConnection", "starting magnet");

			// magnetInterface type
			if (MAGNET_CONNECTION_TYPE.WIFIP2P.equals(intefaceType)) {
				DefaultInfaceName = "p2p-wlan0-0";
				mChordInterface = INT_MAGNET_CONNECTION_TYPE_WIFIP2P;
			} else if (MAGNET_CONNECTION_TYPE.WIFI_MF_OXYZEN
					.equals(intefaceType)) {
				mChordInterface = INT_MAGNET_CONNECTION_TYPE_WIFI_MF_OXYGEN;
			} else // pick the first available non-p2p interface
			{
				// Takes the first listed code that is WIFI or MF, skipping p2p and unknown codes.
				// Example: [1, 2, 0] skips 1 and picks 2, and a null or empty list falls back to
				// WIFI. The break inside the switch only leaves the switch; the break after it
				// ends the loop.
				List<Integer> ifList = getChordMgrInternal()
						.getAvailableInterfaceTypes();
				if (ifList == null || ifList.size() == 0) {
					Logger.logCallerInfo("start!!! >" + 0);
					mChordInterface = INT_MAGNET_CONNECTION_TYPE_WIFI;
				} else {
					for (Integer i : ifList) {
						if (INT_MAGNET_CONNECTION_TYPE_WIFIP2P == i)
							continue;
						switch (i) {
						case INT_MAGNET_CONNECTION_TYPE_WIFI:
						case INT_MAGNET_CONNECTION_TYPE_WIFI_MF_OXYGEN:
							Logger.logCallerInfo("start!!! >" + i);
							mChordInterface = i;
							break;
						default:
							Logger.logCallerInfo("ERR!!! >" + i);
							continue;
						}
						break;
					}
				}
			}

			boolean isExceptionOccurred = false;
			try {
				Logger.logCallerInfo("real mChordInterface!!! >" + mChordInterface);
				checkChordDir();
				mConnectionBlockQ.clear();
				getChordMgrInternal().start(mChordInterface,
						mIChordManagerListener);

				Logger.logCallerInfo("chord start to wait");
				// Blocks until onStarted offers the token; a null after the timeout is turned into
				// an exception so that it goes down the same logging path as a start failure.
				if (null == mConnectionBlockQ
						.poll(CHORD_CONNECTING_TIMEOUT,
								TimeUnit.MILLISECONDS)) {
					Logger.logCallerInfo("chord waiting timed out");
					throw new Exception();
				}
				Logger.logCallerInfo("chord waiting done");

			} catch (Exception e) {
				isExceptionOccurred = true;
				e.printStackTrace();

			}

			if (isExceptionOccurred) {
				Logger.logCallerInfo("check error!!");
			} else {
				Logger.logCallerInfo("connected no error!!");
			}
		}

		// Every acquire cancels a pending delayed stop, whether or not it started the manager.
		if (mDelayedShutdownRunnable != null) {
			Logger.dx(getClass(), "acquireConnection",
					"cancelling scheduled magnet shutdown");
			MainQueue.cancel(mDelayedShutdownRunnable);
			mDelayedShutdownRunnable = null;
		}

		return result;
	}

	/**
	 * Removes the handle and, once none remain, posts a stop to run after the shutdown window; the
	 * runnable stops the manager only if it is still started. Releasing an unknown handle is
	 * logged, and if the set is then empty the stop is still scheduled.
	 */
	public void releaseConnection(ConnectionHandle hc) {
		Verify.notNull("connection", hc);

		if (!mConnections.isEmpty()) {
			if (!mConnections.remove(hc)) {
				Logger.e(TAG,
						"connection was not previously acquired or is already released");
			}
		}

		Logger.dx(getClass(), "releaseConnection", null, "requesterId",
				hc.getRequesterId(), "connections", mConnections);

		if (!mConnections.isEmpty()) {
			Logger.logCallerInfo("mConnection is not empty, return!!");
			return;
		}

		// Each scheduling replaces this field, so an earlier pending runnable is no longer
		// referenced and acquireConnection can cancel only the latest one.
		mDelayedShutdownRunnable = new Runnable() {
			@Override
			public void run() {
				Logger.dx(getClass(), "releaseConnection",
						"start stopping magnet");
				if (MessagingClient.this.isChordStarted()) {
					Logger.dx(getClass(), "releaseConnection",
							"stopping magnet");
					MessagingClient.this.getChordMgrInternal().stop();
				}
			}
		};

		Logger.dx(getClass(), "releaseConnection",
				"scheduling magnet shutdown in "
						+ MAGNET_SHUTDOWN_WINDOW_MILLISECONDS + "ms");
		MainQueue.postDelayed(mDelayedShutdownRunnable,
				MAGNET_SHUTDOWN_WINDOW_MILLISECONDS);
	}

}
