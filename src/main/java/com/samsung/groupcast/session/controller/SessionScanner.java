/*
 * Discovers sessions advertised on a lobby channel and keeps a time-limited list of them. While
 * enabled it broadcasts a SessionSummaryRequestV1 on the main queue, first after 100 ms and then
 * every 1500 ms. Each SessionSummaryInfoV1 received creates or refreshes a record keyed by session
 * id. Every record drops out 4000 ms after its last update unless refreshed, and the delegate is
 * told of each add, refresh and expiry. Disable releases the channel and connection and pauses the
 * expiry timers, but keeps the records.
 */
package com.samsung.groupcast.session.controller;

import android.os.SystemClock;

import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.messaging.BaseChannelListener;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ChannelListener;
import com.samsung.groupcast.messaging.ConnectionHandle;
import com.samsung.groupcast.messaging.MessagingClient;
import com.samsung.groupcast.messaging.v1.SessionSummaryInfoV1;
import com.samsung.groupcast.messaging.v1.SessionSummaryRequestV1;
import com.samsung.groupcast.session.model.SessionSummary;
import com.samsung.groupcast.utility.Verify;

import java.util.ArrayList;
import java.util.HashMap;

public class SessionScanner {
    public interface SessionScannerDelegate {
        public void onDiscoveredSessionsChanged(SessionScanner sender);
    }

    private static final long INITIAL_SCAN_DELAY_MILLISECONDS = 100L;

    private static final long SCAN_INTERVAL_MILLISECONDS = 1500L;
    private static final long SESSION_TTL_MILLISECONDS = 4000L;

    private final MessagingClient mMessagingClient;
    private final ChannelListener mLobbyChannelListener;


    private ConnectionHandle mConnection;
    private Channel mLobbyChannel;

    /**
     * Maps session id to its latest summary record; a second summary for the same id replaces the
     * first rather than adding a duplicate.
     */
    private final HashMap<String, SessionSummaryRecord> mSessionSummaryRecords = new HashMap<String, SessionSummaryRecord>();

    private boolean mEnabled;
    private SessionScannerDelegate mDelegate;
    private Runnable mPeriodicRunnable;

    public SessionScanner(MessagingClient messagingClient) {
        Verify.notNull("messagingClient", messagingClient);

        mMessagingClient = messagingClient;
        mLobbyChannelListener = new LobbyChannelListener();
    }

    public void setDelegate(SessionScannerDelegate delegate) {
        mDelegate = delegate;
    }

    public void enable() {
        if (!mEnabled) {
            mEnabled = true;
            // Connection and channel are acquired together here and released together in disable.
            mConnection = mMessagingClient.acquireConnection(getClass().getSimpleName());
            mLobbyChannel = mMessagingClient.acquireChannel("com.samsung.groupcast.Lobby_V1");
            mLobbyChannel.addListener(mLobbyChannelListener);
            startPeriodicSessionSummaryRequest();

            // start timers for any summary records that already exist
            for (SessionSummaryRecord r : mSessionSummaryRecords.values()) {
                r.startExpiryTrigger();
            }
        }
    }

    public void disable() {
        if (mEnabled) {
            mEnabled = false;

            if (mLobbyChannel != null)
                mLobbyChannel.removeListener(mLobbyChannelListener);
            if (mMessagingClient != null) {
                mMessagingClient.releaseChannel(mLobbyChannel);
                mMessagingClient.releaseConnection(mConnection);
            }
            mLobbyChannel = null;
            mConnection = null;
            stopPeriodicSessionSummaryRequest();
            // Disabling clears the delegate, so a caller must set it again after re-enabling to
            // keep getting change notices.
            setDelegate(null);

            // stop timers for summary records
            for (SessionSummaryRecord r : mSessionSummaryRecords.values()) {
                r.stopExpiryTrigger();
            }
        }
    }

    /**
     * Returns a new list on each call, in no set order since it comes from a HashMap.
     */
    public ArrayList<SessionSummary> getDiscoveredSessions() {
        ArrayList<SessionSummary> result = new ArrayList<SessionSummary>();

        for (SessionSummaryRecord r : mSessionSummaryRecords.values()) {
            result.add(r.getSessionSummary());
        }

        return result;
    }

    private void startPeriodicSessionSummaryRequest() {
        mPeriodicRunnable = new Runnable() {
            @Override
            public void run() {
                // A runnable that is no longer the current one, after stop or a later start,
                // returns without sending or rescheduling.
                if (mPeriodicRunnable != this) {
                    return;
                }

                SessionSummaryRequestV1 message = new SessionSummaryRequestV1();
                mLobbyChannel.sendMessageToAll(message, true);

                // Reposts itself after each send, so requests continue until stop cancels it.
                MainQueue.postDelayed(this, SCAN_INTERVAL_MILLISECONDS);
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

    private class SessionSummaryRecord {

        private SessionSummary mSummary;
        private long mTimestamp;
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
         * Cancelling before reposting keeps one pending expiry per record and restarts the
         * lifetime from now. For example, a summary at 0 ms refreshed at 3000 ms expires at 7000
         * ms, not 4000 ms.
         */
        public void update(SessionSummary summary) {
            mSummary = summary;
            mTimestamp = SystemClock.elapsedRealtime();

            stopExpiryTrigger();
            startExpiryTrigger();
        }

        public void startExpiryTrigger() {
            MainQueue.postDelayed(mExpiryRunnable, SESSION_TTL_MILLISECONDS);
        }

        public void stopExpiryTrigger() {
            MainQueue.cancel(mExpiryRunnable);
        }

    }

    /**
     * Runs on the main queue when a record's lifetime ends; the record is removed by its session
     * id and the delegate is notified.
     */
    private void onSessionSummaryRecordExpired(SessionSummaryRecord r) {
        SessionSummary summary = r.getSessionSummary();
        String sessionId = summary.getSessionId();
        mSessionSummaryRecords.remove(sessionId);

        if (mDelegate != null) {
            mDelegate.onDiscoveredSessionsChanged(this);
        }
    }

    /**
     * The delegate is notified on every summary, even one equal to the stored one.
     */
    public void onSessionSummaryInfoV1(Channel channel, String sender, SessionSummaryInfoV1 message) {
        SessionSummary summary = message.getSummary();
        String sessionId = summary.getSessionId();

        SessionSummaryRecord r = mSessionSummaryRecords.get(sessionId);
        if (r == null) {
            r = new SessionSummaryRecord(summary);
            mSessionSummaryRecords.put(sessionId, r);
        } else {
            r.update(summary);
        }

        if (mDelegate != null) {
            mDelegate.onDiscoveredSessionsChanged(this);
        }
    }

    /**
     * Forwards only session summary info from the lobby channel; other callbacks keep
     * BaseChannelListener's behavior.
     */
    private class LobbyChannelListener extends BaseChannelListener {
        @Override
        public void onSessionSummaryInfoV1(Channel channel, String sender, SessionSummaryInfoV1 message) {
            SessionScanner.this.onSessionSummaryInfoV1(channel, sender, message);
        }
    }
}
