package com.samsung.groupcast.messaging;

import android.content.Context;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.utility.Verify;
import com.samsung.magnet.wrapper.MagnetAgent;
import com.samsung.magnet.wrapper.MagnetAgentImpl;

import java.util.HashMap;
import java.util.HashSet;

public class MessagingClient implements MagnetAgent.MagnetServiceListener {
	public static enum MAGNET_CONNECTION_TYPE {
		WIFI(0),
		WIFIP2P(1);

		private final int value;

		MAGNET_CONNECTION_TYPE(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	};

	public static final int INT_MAGNET_CONNECTION_TYPE_WIFI = 0;
	public static final int INT_MAGNET_CONNECTION_TYPE_WIFIP2P = 1;
	/**
	 * Both defaults are mutable statics. Each start of Magnet rewrites DefaultInfaceName for the
	 * interface type it was started with, for every later caller.
	 */
	public static MAGNET_CONNECTION_TYPE DefaultInterface = MAGNET_CONNECTION_TYPE.WIFI;
	public static String DefaultInfaceName = "wlan0";
	
	/**
	 * Grace period after the last connection is released before the Magnet service is stopped.
	 * Delaying lets a quick re-acquire reuse the running service.
	 */
	private static final long MAGNET_SHUTDOWN_WINDOW_MILLISECONDS = 3000L;
	private static final String MAGNET_SERVICE_ACTION_NAME = "com.samsung.groupcast.MAGNET_SERVICE";

	private final Context mContext;
	private final MagnetAgent mMagnet;
	/**
	 * Keyed by channel id. An entry exists only while its reference count is above zero.
	 */
	private final HashMap<String, ChannelRecord> mChannels;
	/**
	 * The service is running whenever this set is non-empty. Handles are compared with
	 * ConnectionHandle's own equality.
	 */
	private final HashSet<ConnectionHandle> mConnections;

	private boolean mMagnetStarted;
	private boolean mWifiConnectivity;
	private Runnable mDelayedShutdownRunnable;

	public MessagingClient(Context context) {
		Verify.notNull("context", context);

		mContext = context;
		mMagnet = new MagnetAgentImpl();
		mMagnet.setUseProperties(false);
		mChannels = new HashMap<String, ChannelRecord>();
		mConnections = new HashSet<ConnectionHandle>();
	}

	public boolean hasWifiConnectivity() {
		return mWifiConnectivity;
	}
	
	/**
	 * Acquire a Channel for the specified channel id. If the
	 * Channel is already in use because {@link #acquireChannel(String)}
	 * was previously called for the same channel id, then the
	 * previously acquired Channel object is returned.
	 * 
	 * If this is the first client to acquire a Channel with
	 * the specified channel id, then a new Channel object is
	 * created and also joined.
	 * 
	 * A Channel must be released once the Channel is no longer
	 * needed.
	 */
	public Channel acquireChannel(String channelId) {
		Verify.notNull("channelId", channelId);

		final Channel channel;
		// A channel is joined only on its first acquire. Later acquires just raise the count, so
		// each acquire needs a matching release.
		final ChannelRecord record = mChannels.get(channelId);
		if (record != null) {
			// note: no need to join Channel because it has already been joined.
			record.incrementRefCount();
			Logger.dx(getClass(), "acquireChannel", null,
					"channelId", channelId,
					"refCount", record.getRefCount());
			channel = record.getChannel();
		}
		else {
			channel = new Channel(mMagnet, channelId);
			// The channel is joined before it is handed to Magnet as the listener for its id.
			channel.join();
			mMagnet.joinChannel(channelId, channel);

			final ChannelRecord newRecord = new ChannelRecord(channel);
			mChannels.put(channelId, newRecord);
			Logger.dx(getClass(), "acquireChannel", null,
					"channelId", channelId,
					"refCount", newRecord.getRefCount());
		}

		return channel;
	}

	/**
	 * Release a previously acquired Channel. The Channel will
	 * be left if this is the last remaining use of the
	 * Channel.
	 * 
	 * Releasing a Channel too many times, or releasing a
	 * Channel that was not previously obtained through a
	 * call to {@link #acquireChannel(String)} will result
	 * in a runtime error.
	 */
	public void releaseChannel(Channel channel) {
		Verify.notNull("channel", channel);

		final String channelId = channel.getChannelId();
		final ChannelRecord record = mChannels.get(channelId);
		Verify.notNull("record", record, "channel was not acquired, or has already been released");

		record.decrementRefCount();
		Logger.dx(getClass(), "releaseChannel", null,
				"channelId", channelId,
				"refCount", record.getRefCount());

		// The record is removed before leave(), so an acquire made after this point creates and
		// joins a fresh Channel.
		if (!record.hasReferences()) {
			mChannels.remove(channelId);
			record.getChannel().leave();
		}
	}

	public ConnectionHandle acquireConnection(String requesterId) {
		return acquireConnection(requesterId, DefaultInterface);
	}

	/**
	 * The interface type only takes effect when this call starts Magnet. If the service is already
	 * running, it is ignored.
	 */
	public ConnectionHandle acquireConnection(String requesterId, MAGNET_CONNECTION_TYPE interfaceType) {
		final ConnectionHandle connection = new ConnectionHandle(requesterId);
		// The handle is added before Magnet is started, so a release arriving during start-up
		// still finds it.
		mConnections.add(connection);

		Logger.dx(getClass(), "acquireConnection", null,
				"requesterId", requesterId,
				"connections", mConnections);

		if (!mMagnetStarted) {
			Logger.dx(getClass(), "acquireConnection", "starting magnet");
			if (MAGNET_CONNECTION_TYPE.WIFIP2P.equals(interfaceType)) {
				DefaultInfaceName = "p2p-wlan0-0";
				mMagnet.setNetIface(DefaultInfaceName);
			}
			else {
				DefaultInfaceName = "wlan0";
				mMagnet.setNetIface(DefaultInfaceName);
			}
			mMagnet.initServiceWithCustomAction(MAGNET_SERVICE_ACTION_NAME, mContext, this);
			mMagnetStarted = true;
		}

		// A pending shutdown from an earlier release of the last connection is cancelled, so the
		// service keeps running for this new connection.
		if (mDelayedShutdownRunnable != null) {
			Logger.dx(getClass(), "acquireConnection", "cancelling scheduled magnet shutdown");
			MainQueue.cancel(mDelayedShutdownRunnable);
			mDelayedShutdownRunnable = null;
		}

		return connection;
	}

	public void releaseConnection(ConnectionHandle connection) {
		Verify.notNull("connection", connection);

		// A second release of the same handle, or releasing one that was never acquired, throws
		// instead of being silently ignored.
		if (!mConnections.remove(connection)) {
			throw new RuntimeException("connection was not previously acquired or is already released");
		}

		Logger.dx(getClass(), "releaseConnection", null,
				"requesterId", connection.getRequesterId(),
				"connections", mConnections);
		
		// Only the last release schedules a shutdown. After 3000 ms with no new acquire, the
		// service is released and will be started again on the next acquire.
		if (mConnections.isEmpty()) {
			mDelayedShutdownRunnable = new Runnable() {
				@Override
				public void run() {
					Logger.dx(getClass(), "releaseConnection", "stopping magnet");
					mMagnet.unregisterPublicChannelListener();
					mMagnet.releaseService();
					mMagnetStarted = false;
				}
			};
			Logger.dx(getClass(), "releaseConnection", 
					"scheduling magnet shutdown in " + MAGNET_SHUTDOWN_WINDOW_MILLISECONDS + "ms");
			MainQueue.postDelayed(mDelayedShutdownRunnable, MAGNET_SHUTDOWN_WINDOW_MILLISECONDS);
		}
	}

	// === MAGNET CALLBACKS ===

	@Override
	public void onMagnetPeers() {
	}

	@Override
	public void onMagnetNoPeers() {
	}

	@Override
	public void onWifiConnectivity() {
	    mWifiConnectivity = true;
	}

	@Override
	public void onNoWifiConnectivity() {
	    mWifiConnectivity = false;
	}

	@Override
	public void onServiceTerminated() {
		Logger.wx(getClass(), "onServiceTerminated");
	}

	@Override
	public void onInvalidSdk() {
		Logger.wx(getClass(), "onInvalidSdk");
		// This throws on the callback thread and aborts the caller.
		throw new RuntimeException("Invalid Magnet SDK");
	}

	@Override
	public void onServiceNotFound() {
		Logger.wx(getClass(), "onServiceNotFound");
		throw new RuntimeException("Magnet service not found");
	}

	// === PRIVATE CLASSES ===

	private static class ChannelRecord {
		private final Channel mChannel;

		private int mRefCount;

		public ChannelRecord(Channel channel) {
			// It starts at 1 because the record is created by the first acquire.
			mRefCount = 1;
			mChannel = channel;
		}

		public int getRefCount() {
			return mRefCount;
		}

		public int incrementRefCount() {
			return ++mRefCount;
		}

		/**
		 * There is no lower bound. Releases are checked instead by removing the record once it
		 * reaches zero.
		 */
		public int decrementRefCount() {
			return --mRefCount;
		}

		public boolean hasReferences() {
			return mRefCount > 0;
		}

		public Channel getChannel() {
			return mChannel;
		}
	}
}
