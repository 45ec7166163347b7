/*
 * Keeps a list of sessions announced on a lobby channel, dropping each one when no summary for it
 * arrives within the TTL. enable acquires a connection and the lobby channel, listens for
 * SessionSummaryInfoV1 replies and starts a main-queue loop that broadcasts a
 * SessionSummaryRequestV1 at every interval. Each reply creates or refreshes a record keyed by
 * session id and restarts that record's expiry timer. disable releases the channel and connection,
 * stops the loop, clears the delegate and pauses every record's timer without dropping records.
 * The delegate hears of each added, refreshed or expired record.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import android.os.SystemClock;

import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.core.messaging.BaseChannelListener;
import com.samsung.groupcast.core.messaging.Channel;
import com.samsung.groupcast.core.messaging.ChannelListener;
import com.samsung.groupcast.core.messaging.ConnectionHandle;
import com.samsung.groupcast.core.messaging.LocalChannel;
import com.samsung.groupcast.core.messaging.MessagingClient;
import com.samsung.groupcast.legacy.gp2.messaging.v1.SessionSummaryInfoV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.SessionSummaryRequestV1;
import com.samsung.groupcast.legacy.gp2.session.model.SessionSummary;
import com.samsung.groupcast.misc.utility.Verify;

import java.util.ArrayList;
import java.util.HashMap;

public class SessionScanner {

//=============================================================================================================
// SessionSummaryRecord

    private class SessionSummaryRecord {
        private SessionSummary mSummary;
        private long mTimestamp;
        /**
         * One Runnable per record, so cancelling it removes only this record's pending expiry.
         */
        private final Runnable mExpiryRunnable = new Runnable() {
            @Override
            public void run() {
                onSessionSummaryRecordExpired(SessionSummaryRecord.this);
            }
        };

        public SessionSummaryRecord(SessionSummary summary) {
            update(summary);
        }

        public SessionSummary getSessionSummary() {
            return mSummary;
        }

        /**
         * Cancelling before posting keeps at most one pending expiry per record, so each reply
         * restarts the full TTL.
         */
        public void update(SessionSummary summary) {
            this.mSummary = summary;
            mTimestamp = SystemClock.elapsedRealtime();
            stopExpiryTrigger();
            startExpiryTrigger();
        }

        /**
         * enable reposts this after disable cancelled it, giving every kept record a full TTL
         * again.
         */
        public void startExpiryTrigger() {
            MainQueue.postDelayed(mExpiryRunnable, SESSION_TTL_MILLISECONDS);
        }

        public void stopExpiryTrigger() {
            MainQueue.cancel(mExpiryRunnable);
        }
    }

//=============================================================================================================
// SessionScannerDelegate

    public interface SessionScannerDelegate {
        public void onDiscoveredSessionsChanged(SessionScanner sessionScanner);
    }

//=============================================================================================================
// LobbyChannelListener

    private class LobbyChannelListener extends BaseChannelListener {
        @Override
        public void onSessionSummaryInfoV1(Channel channel, String node, SessionSummaryInfoV1 message) {
            SessionScanner.this.onSessionSummaryInfoV1(channel, node, message);
        }
    }

    /**
     * With a 4000 ms TTL and requests every 1500 ms, and similar reply delays, a reply at time t
     * is followed by chances at t+1.5 s and t+3.0 s, so one missed round is tolerated while two in
     * a row let the record expire at t+4 s.
     */
    private static final long SESSION_TTL_MILLISECONDS = 4 * 1000;
    private static final long SCAN_INTERVAL_MILLISECONDS = 3 * 500;
    private static final long INITIAL_SCAN_DELAY_MILLISECONDS = 100;

    /**
     * Keyed by session id; kept across disable and enable.
     */
    private final HashMap<String, SessionSummaryRecord> mSessionSummaryRecords = new HashMap<String, SessionSummaryRecord>();

    private final MessagingClient mMessagingClient;
    private final ChannelListener mLobbyChannelListener;
    private ConnectionHandle mConnection;
    private LocalChannel mLobbyChannel;
    private boolean mEnabled;
    private SessionScannerDelegate mDelegate;
    private Runnable mPeriodicRunnable;

    public SessionScanner(MessagingClient messagingClient) {
        Verify.notNull("messagingClient", messagingClient);
        this.mMessagingClient = messagingClient;
        mLobbyChannelListener = new LobbyChannelListener();
    }

    public void setDelegate(SessionScannerDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Does nothing while already enabled.
     */
    public void enable() {
        if (!mEnabled) {
            mEnabled = true;
            mConnection = mMessagingClient.acquireConnection(getClass().getSimpleName());
            mLobbyChannel = mMessagingClient.acquireLocalChannel("com.samsung.groupcast.Lobby_V1");
            mLobbyChannel.addListener(mLobbyChannelListener);
            startPeriodicSessionSummaryRequest();

            // Records kept from an earlier enabled period get their expiry restarted.
            for (SessionSummaryRecord record : mSessionSummaryRecords.values()) {
                record.startExpiryTrigger();
            }
        }
    }

    public void disable() {
        if (mEnabled) {
            mEnabled = false;
            if (mLobbyChannel != null) {
                mLobbyChannel.removeListener(mLobbyChannelListener);
            }
            if (mMessagingClient != null) {
                mMessagingClient.releaseLocalChannel(mLobbyChannel);
                mMessagingClient.releaseConnection(mConnection);
            }
            mLobbyChannel = null;
            mConnection = null;
            stopPeriodicSessionSummaryRequest();
            // The delegate is cleared here, so a caller must set it again after the next enable.
            setDelegate(null);

            for (SessionSummaryRecord record : mSessionSummaryRecords.values()) {
                record.stopExpiryTrigger();
            }
        }
    }

    /**
     * A new list on each call; its order follows HashMap iteration and is not stable.
     */
    public ArrayList<SessionSummary> getDiscoveredSessions() {
        ArrayList<SessionSummary> result = new ArrayList<SessionSummary>();
        for (SessionSummaryRecord record : mSessionSummaryRecords.values()) {
            result.add(record.getSessionSummary());
        }
        return result;
    }

//=============================================================================================================
// Internals

    private void startPeriodicSessionSummaryRequest() {
        // The loop reposts itself; the identity check ends a run that was already queued once
        // stopPeriodicSessionSummaryRequest has cleared or replaced the field.
        mPeriodicRunnable = new Runnable() {
            @Override
            public void run() {
                if (mPeriodicRunnable == this) {
                    // Try to enable again when the Chord is not started
                    if (!MessagingClient.GetInstance().isChordStarted()) {
                        // enable returns at once while mEnabled is still true, so the connection
                        // and channel are released and acquired again here.
                        mLobbyChannel.removeListener(mLobbyChannelListener);
                        mMessagingClient.releaseLocalChannel(mLobbyChannel);
                        mMessagingClient.releaseConnection(mConnection);
                        mConnection = mMessagingClient.acquireConnection(getClass().getSimpleName());
                        mLobbyChannel = mMessagingClient.acquireLocalChannel("com.samsung.groupcast.Lobby_V1");
                        mLobbyChannel.addListener(mLobbyChannelListener);
                    }

                    SessionSummaryRequestV1 message = new SessionSummaryRequestV1();
                    mLobbyChannel.sendMessageToAll(message, true);
                    MainQueue.postDelayed(this, SCAN_INTERVAL_MILLISECONDS);
                }
            }
        };
        MainQueue.postDelayed(mPeriodicRunnable, INITIAL_SCAN_DELAY_MILLISECONDS);
    }

    private void stopPeriodicSessionSummaryRequest() {
        if (mPeriodicRunnable != null) {
            MainQueue.cancel(mPeriodicRunnable);
            mPeriodicRunnable = null;
        }
    }

    /**
     * Runs on expiry through the record's Runnable; removes the entry under the session id of the
     * record's latest summary.
     */
    private void onSessionSummaryRecordExpired(SessionSummaryRecord record) {
        SessionSummary summary = record.getSessionSummary();
        String sessionId = summary.getSessionId();
        mSessionSummaryRecords.remove(sessionId);
        if (mDelegate != null) {
            mDelegate.onDiscoveredSessionsChanged(this);
        }
    }

    /**
     * Forwarded from the lobby listener; the delegate is told on every reply, even when a known
     * session's summary is unchanged.
     */
    public void onSessionSummaryInfoV1(Channel channel, String node, SessionSummaryInfoV1 message) {
        SessionSummary summary = message.getSummary();
        String sessionId = summary.getSessionId();
        SessionSummaryRecord record = mSessionSummaryRecords.get(sessionId);
        if (record == null) {
            record = new SessionSummaryRecord(summary);
            mSessionSummaryRecords.put(sessionId, record);
        }
        else {
            record.update(summary);
        }
        if (mDelegate != null) {
            mDelegate.onDiscoveredSessionsChanged(this);
        }
    }
}
