/*
 * Keeps one shared session in step across devices by exchanging messages on a lobby channel and a
 * per-session channel. enable() acquires the channels, attaches the two inner listeners that route
 * each incoming message to a private handler, and starts three self-rescheduling timers on the
 * main queue that resend the current pages, the manifest id and a ping. Local changes
 * (setManifest, setCurrentPage, page edits and commands) are broadcast at once, and remote changes
 * are applied to the Session and reported to the delegate. Newer remote manifests are fetched,
 * stored and read back through a chain of requests. Content requests from peers are queued per
 * content id until delivery completes and the file can be offered to each requester.
 */
package com.samsung.groupcast.session.controller;

import android.os.SystemClock;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.application.StatLog;
import com.samsung.groupcast.messaging.BaseChannelListener;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ChannelListener;
import com.samsung.groupcast.messaging.ConnectionHandle;
import com.samsung.groupcast.messaging.DataKey;
import com.samsung.groupcast.messaging.MessagingClient;
import com.samsung.groupcast.messaging.v1.CurrentPageInfoV1;
import com.samsung.groupcast.messaging.v1.CurrentPageRequestV1;
import com.samsung.groupcast.messaging.v1.FileAvailabilityInfoV1;
import com.samsung.groupcast.messaging.v1.FileIssueV1;
import com.samsung.groupcast.messaging.v1.FileRequestV1;
import com.samsung.groupcast.messaging.v1.ManifestInfoV1;
import com.samsung.groupcast.messaging.v1.PageCommandV1;
import com.samsung.groupcast.messaging.v1.PageEditV1;
import com.samsung.groupcast.messaging.v1.PingV1;
import com.samsung.groupcast.messaging.v1.SessionSummaryInfoV1;
import com.samsung.groupcast.messaging.v1.SessionSummaryRequestV1;
import com.samsung.groupcast.net.wifi.WifiUtils;
import com.samsung.groupcast.requests.Progress;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.session.model.ContentItem;
import com.samsung.groupcast.session.model.CurrentPage;
import com.samsung.groupcast.session.model.Manifest;
import com.samsung.groupcast.session.model.ManifestBuilder;
import com.samsung.groupcast.session.model.PageEditNode;
import com.samsung.groupcast.session.model.PageState;
import com.samsung.groupcast.session.model.PageStateNode;
import com.samsung.groupcast.session.model.ParticipantInfo;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.session.model.SessionSummary;
import com.samsung.groupcast.session.model.UserInfo;
import com.samsung.groupcast.session.storage.ReadManifestListener;
import com.samsung.groupcast.session.storage.ReadManifestRequest;
import com.samsung.groupcast.session.storage.SessionStorage;
import com.samsung.groupcast.session.storage.StorageAgent;
import com.samsung.groupcast.session.storage.StoreManifestListener;
import com.samsung.groupcast.session.storage.StoreManifestRequest;
import com.samsung.groupcast.utility.Verify;
import com.samsung.groupcast.viewer.ContentDeliveryListener;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

public class SharedExperienceManager implements PageStateManager.PageStateManagerDelegate, ContentDeliveryListener
{
    /**
     * Callbacks that report session changes; every call is guarded by a null check on mDelegate,
     * and disable() clears mDelegate so nothing is reported after it.
     */
    public interface SharedExperienceManagerDelegate
    {
        void onCurrentPageChanged(SharedExperienceManager sharedExperienceManager, Session session,
                String collectionName, CurrentPage localCurrentPage, CurrentPage remoteCurrentPage);

        void onManifestChanged(SharedExperienceManager sharedExperienceManager, Session session,
                Manifest localManifest, Manifest remoteManifest);
        
        void onPeerChanged();
        
        void onViewerPeerChanged();

        void onPageEdited(SharedExperienceManager sharedExperienceManager, Session session,
                String contentId, PageStateNode pageState, PageEditNode pageEdit);

        void onPageCommand(SharedExperienceManager sharedExperienceManager, String contentId,
                PageCommandV1 pageCommand, PageState pageState);

        void onRegisterForContentDelivery(SharedExperienceManager sharedExperienceManager,
                String contentId);

        void onUnregisterFromContentDelivery(SharedExperienceManager sharedExperienceManager,
                String contentId);

        void onUserJoined(SharedExperienceManager sharedExperienceManager, Session session,
                String userId);
    }

    private final static String TAG = "SHExp";
    /** Maximum time to wait for other device to receive/write data immediately destined to it ({@value}) */
    private static final int FILE_OFFER_TIMEOUT_MILLISECONDS = 60000;
    
    /**
     * Each periodic send waits the minimum interval plus a random jitter below the window, so for
     * current pages the gap is between 1500 and 2499 ms; the jitter keeps peers from sending in
     * lockstep.
     */
    private static final long PROPAGATE_CURRENT_PAGE_MIN_INTERVAL_MILLISECONDS = 1500;
    private static final long PROPAGATE_CURRENT_PAGE_JITTER_WINDOW_MILLISECONDS = 1000;
    
    private static final long PROPAGATE_MANIFEST_INFO_MIN_INTERVAL_MILLISECONDS = 2000;
    private static final long PROPAGATE_MANIFEST_INFO_JITTER_WINDOW_MILLISECONDS = 1000;
    
    private static final long PROPAGATE_PING_REQUEST_MIN_INTERVAL_MILLISECONDS = 3000;
    private static final long PROPAGATE_PING_REQUEST_JITTER_WINDOW_MILLISECONDS = 1000;

    /**
     * These are the values clearImgDocSession returns; the method body uses the matching literals,
     * so changing a value here does not change what it returns.
     */
    public static final int CLEAR_IMGDOC_SESSION_RESULT_OK = -1;
    public static final int CLEAR_IMGDOC_SESSION_RESULT_FAILED = 0;
    public static final int CLEAR_IMGDOC_SESSION_RESULT_DISABLED = 1;
    public static final int CLEAR_IMGDOC_SESSION_RESULT_NOT_HOST = 2;
    public static final int CLEAR_IMGDOC_SESSION_RESULT_HAS_ACTIVITY = 3;
    public static final int CLEAR_IMGDOC_SESSION_RESULT_PARTICIPANT_HAS_ACTIVITY = 4;

    private final Session mSession;
    private final MessagingClient mMessagingClient;
    private final PageStateManager mPageStateManager;
    private final ManifestFetcher mManifestFetcher;
    
    private Channel mLobbyChannel;
    
    private Channel mSessionChannel;
    
    private ConnectionHandle mConnection;
    
    /**
     * Ping sequence number; propagatePingRequest sends the current value and then increments it,
     * giving 0, 1, 2 and so on.
     */
    private Integer mPingId;
    
    /**
     * Non-null while a manifest fetch is running; onManifestInfoV1 ignores further manifest
     * announcements until it is cleared, so only one fetch runs at a time.
     */
    private FetchManifestRequest mFetchManifestRequest;
    /**
     * Set while the fetched manifest file is being read from storage;
     * onReadManifestRequestComplete takes its ids and then clears it.
     */
    private ReadManifestRequest mReadManifestRequest;
    
    /**
     * Guards enable() and disable() so channels and the connection are acquired and released once,
     * and lets late fetch callbacks know whether the manager is still running.
     */
    private boolean mEnabled;
    
    private SharedExperienceManagerDelegate mDelegate;

    // The private mode viewer, told of manifest changes beside the delegate.
    private SharedExperienceManagerDelegate mDelegatePrivateMode;

    // In private mode the current page is neither sent nor followed; the last remote change is kept
    // here so that leaving private mode can replay it.
    private boolean mPrivateMode = false;
    private String mLastPg_collectionName;
    private CurrentPage mLastPg_previousPage;
    private CurrentPage mLastPg_page;

    /**
     * Two separate listeners let the lobby channel answer only summary and manifest requests,
     * while the session channel handles all session traffic.
     */
    private final ChannelListener mLobbyChannelListener = new LobbyChannelListener();

    private final ChannelListener mSessionChannelListener = new SessionChannelListener();

    private final Random mRandom = new Random();
    
    /**
     * Guards mContentDeliveries, which is touched both by incoming content requests and by the
     * delivery callbacks.
     */
    private Object mContentDeliveryLock = new Object();
    
    /**
     * Maps a content id to the queue of (channel, node) pairs waiting for that content; a key is
     * present only between the first request for the id and a successful delivery.
     */
    private HashMap<String, LinkedList<Map.Entry<Channel, String>>> mContentDeliveries
            = new HashMap<String, LinkedList<Map.Entry<Channel, String>>>();

    /**
     * Page command handlers keyed by message type; onPageCommandV1 looks up the handler with the
     * incoming message's type string.
     */
    private final HashMap<String, PageCommandHandler> mHandlers = new HashMap<String, PageCommandHandler>();
    
    private final Runnable mPropagateCurrentPageRunnable;

    private final Runnable mPropagateManifestInfoRunnable;
    
    private final Runnable mPropagatePingRequestRunnable;
    
    /**
     * Builds the page state manager and the manifest fetcher for this session's channel id, but
     * sends nothing; no channel exists until enable() is called.
     */
    public SharedExperienceManager(MessagingClient messagingClient, Session session, ContentMap contentMap)
    {
        Verify.notNull("messagingClient", messagingClient);
        Verify.notNull("session", session);
        Verify.notNull("contentMap", contentMap);

        // Input
        mSession = session;
        mMessagingClient = messagingClient;

        mPageStateManager = new PageStateManager(mSession);
        
        // Registering as delegate routes local page edits to onPageStateEdited, which broadcasts
        // them.
        mPageStateManager.setDelegate(this);
        
        String channelId = Channel.getChannelIdForSession(mSession);
        
        mManifestFetcher = new ManifestFetcher(mMessagingClient, channelId);
        
        mPingId = 0;
        
        // Each runnable sends once and then reposts itself, forming a repeating loop that only the
        // unschedule calls in disable() stop.
        mPropagateCurrentPageRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                propagateCurrentPage();

                rescheduleCurrentPagePropagation();
            }
        };

        mPropagateManifestInfoRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                propagateManifestInfo();

                // Passing false switches the loop from the short first delay to the full interval
                // after the first send.
                rescheduleManifestInfoPropagation(false);
            }
        };
        
        mPropagatePingRequestRunnable = new Runnable() {
            @Override
            public void run()
            {
                propagatePingRequest();
                
                reschedulePingRequest();
            }
        };
    }

    /**
     * Replaces the delegate and hands the same object to every page command handler as its content
     * delegate, so the delegate must also implement ContentDeliveryManagerDelegate or the cast
     * throws.
     */
    public void setDelegate(SharedExperienceManagerDelegate delegate, SharedExperienceManagerDelegate caller)
    {
        mDelegate = delegate;
        // The delegate is expected to also implement ContentDeliveryManagerDelegate
        for(PageCommandHandler handler : mHandlers.values())
        {
            handler.setContentDelegate((ContentDeliveryManagerDelegate) delegate);
        }
    }
    
    /**
     * Stores the private-mode delegate, which also gets manifest changes, and makes it the content
     * delegate of every page command handler in place of the main delegate.
     */
    public void setDelegatePrivateMode(SharedExperienceManagerDelegate delegatePrivateMode, SharedExperienceManagerDelegate delegate)
    {
        mDelegatePrivateMode = delegatePrivateMode;
        for(PageCommandHandler handler : mHandlers.values())
        {
            handler.setContentDelegate((ContentDeliveryManagerDelegate) delegatePrivateMode);
        }
    }

    /**
     * On leaving private mode, replays the last remote page change that arrived while private mode
     * was on, but only when all three kept values and a delegate are present; the kept values are
     * cleared after the replay.
     */
    public void setPrivateMode(boolean privateMode)
    {
        mPrivateMode = privateMode;
        // If no local page existed when the remote change came in, the kept previous page is null
        // and no replay happens.
        if (!mPrivateMode && mLastPg_collectionName != null && mLastPg_previousPage != null && mLastPg_page != null
                && mDelegate != null)
        {
            mDelegate.onCurrentPageChanged(this, mSession, mLastPg_collectionName, mLastPg_previousPage, mLastPg_page);
            mLastPg_collectionName = null;
            mLastPg_previousPage = null;
            mLastPg_page = null;
        }
    }

    /**
     * Calling enable() twice has no effect; the flag makes the second call a no-op.
     */
    public void enable()
    {
        if (mEnabled == false)
        {
            Logger.dx(getClass(), "enable");
            
            mEnabled = true;
            mConnection = mMessagingClient.acquireConnection(getClass().getSimpleName());
            
            mLobbyChannel = mMessagingClient.acquireChannel("com.samsung.groupcast.Lobby_V1");
            // Both channels are acquired before the timers start because every periodic send goes
            // through mSessionChannel.
            mSessionChannel = mMessagingClient.acquireChannel(Channel.getChannelIdForSession(mSession));
            
            mLobbyChannel.addListener(mLobbyChannelListener);
            mSessionChannel.addListener(mSessionChannelListener);
            
            rescheduleCurrentPagePropagation();
            // true gives the first manifest announcement a quarter of the normal delay, 500 to 749
            // ms, so peers learn the manifest soon after joining.
            rescheduleManifestInfoPropagation(true);
            reschedulePingRequest();
            
            mManifestFetcher.enable();
        }
    }
    
    /**
     * The delegate is cleared even when already disabled, so no callback reaches it afterwards;
     * then the listeners, channels and connection are released and the timers and fetcher are
     * stopped.
     */
    public void disable()
    {
        mDelegate = null;
        
        if (mEnabled)
        {
            Logger.dx(getClass(), "disable");
            
            mEnabled = false;
            mLobbyChannel.removeListener(mLobbyChannelListener);
            mSessionChannel.removeListener(mSessionChannelListener);

            mMessagingClient.releaseChannel(mLobbyChannel);
            mMessagingClient.releaseChannel(mSessionChannel);
            mMessagingClient.releaseConnection(mConnection);
            
            mLobbyChannel = null;
            mSessionChannel = null;
            mConnection = null;
            
            unscheduleCurrentPagePropagation();
            unscheduleManifestInfoPropagation();
            unschedulePingRequestPropagation();
            
            mManifestFetcher.disable();
            
            // An in-flight fetch is invalidated and forgotten so its completion cannot start a
            // manifest read after the manager stops.
            if (mFetchManifestRequest != null)
            {
                mFetchManifestRequest.invalidate();
                mFetchManifestRequest = null;
            }
        }
    }

    /**
     * Sets the current manifest. Once set, it is immediately propagated to connected peers, each
     * of which may request the file as necessary.
     * 
     * @param manifest the new manifest
     */
    public void setManifest(Manifest manifest)
    {
        Verify.notNull("manifest", manifest);

        if (mSession != null)
        {
            // An equal manifest is ignored, so calling this again with the same manifest sends
            // nothing.
            if (!mSession.getManifest().equals(manifest))
            {
                mSession.setManifest(manifest);
                // The announcement carries age 0 because the manifest has just been set on this
                // device.
                ManifestInfoV1 message = new ManifestInfoV1(manifest.getManifestId(), 0);
                // Before enable() the manifest is still stored in the session; peers learn of it
                // only through later announcements.
                if(mSessionChannel != null)
                {
                    mSessionChannel.sendMessageToAll(message);

                    // Restarting the short first delay announces the new manifest again soon, in
                    // case the immediate broadcast was missed.
                    rescheduleManifestInfoPropagation(true);
                }
            }
        }
    }

    /**
     * Sets the collection's page by index and broadcasts it unless private mode is on; nothing
     * changes when the page is already current.
     */
    public void setCurrentPage(String collectionName, int index)
    {
        if (mSession != null) 
        {
            if (mSession.getManifest() != null)
            {
                // An index past the end is clamped to the last page, so with 5 pages an index of 7
                // becomes 4.
                if(index >= mSession.getManifest().getCollection(collectionName).getPageCount()) 
                {
                    Logger.logCallerInfo("ERROR: index is outOfBound. fixed to inbound.");
                    index = mSession.getManifest().getCollection(collectionName).getPageCount() - 1;
                }
                // With an empty collection the clamp gives -1, so nothing is set; a negative index
                // passed in is also ignored.
                if(index >= 0) 
                {
                    ContentItem page = mSession.getManifest().getCollection(collectionName).getItem(index);
                    String contentId = page.getContentId();
                    if ((mSession.getCurrentPage(collectionName) == null)
                            || (!mSession.getCurrentPage(collectionName).isContent(contentId)))
                    {
                        mSession.setCurrentPage(collectionName,
                                CurrentPage.freshPage(collectionName, contentId));
                        // In private mode the page changes only locally and no message is sent.
                        if (mPrivateMode)
                        {
                            Logger.logCallerInfo("NOT send current page by private mode");
                            return;
                        }
                        CurrentPageInfoV1 message = new CurrentPageInfoV1(collectionName, contentId, 0);
                        // If sending throws, for example because mSessionChannel is null before
                        // enable(), the error is printed and the new page stays set only locally.
                        try {
                            mSessionChannel.sendMessageToAll(message);
                            // Rescheduling pushes the next periodic resend back a full interval,
                            // since peers have just received this page.
                            rescheduleCurrentPagePropagation();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    
    public PageStateContext acquirePageStateContext(String contentId)
    {
        return mPageStateManager.acquirePageStateContext(contentId);
    }
    
    public void releasePageStateContext(PageStateContext pageStateContext)
    {
        mPageStateManager.releasePageStateContext(pageStateContext);
    }

    /**
     * Announces to all session peers that this device now has the content, with availability value
     * 0; this must only be called while enabled, since mSessionChannel is dereferenced without a
     * check.
     */
    public void onContentAvailable(String contentId)
    {
        DataKey dataKey = new DataKey("CONTENT", contentId);
        FileAvailabilityInfoV1 info = new FileAvailabilityInfoV1(dataKey, 0);
        mSessionChannel.sendMessageToAll(info);
    }

    private void rescheduleCurrentPagePropagation()
    {
        reschedulePropagationRunnable(mPropagateCurrentPageRunnable,
                PROPAGATE_CURRENT_PAGE_MIN_INTERVAL_MILLISECONDS,
                PROPAGATE_CURRENT_PAGE_JITTER_WINDOW_MILLISECONDS);
    }

    /**
     * The initial delay is a quarter of the normal one: 500 ms plus jitter below 250 ms, against
     * 2000 ms plus jitter below 1000 ms.
     */
    private void rescheduleManifestInfoPropagation(boolean isInitial)
    {
        if (isInitial)
        {
            reschedulePropagationRunnable(mPropagateManifestInfoRunnable,
                    PROPAGATE_MANIFEST_INFO_MIN_INTERVAL_MILLISECONDS / 4,
                    PROPAGATE_MANIFEST_INFO_JITTER_WINDOW_MILLISECONDS / 4);
        }
        else
        {
            reschedulePropagationRunnable(mPropagateManifestInfoRunnable,
                    PROPAGATE_MANIFEST_INFO_MIN_INTERVAL_MILLISECONDS,
                    PROPAGATE_MANIFEST_INFO_JITTER_WINDOW_MILLISECONDS);
        }
    }
    
    private void reschedulePingRequest() {
        reschedulePropagationRunnable(mPropagatePingRequestRunnable,
                PROPAGATE_PING_REQUEST_MIN_INTERVAL_MILLISECONDS,
                PROPAGATE_PING_REQUEST_JITTER_WINDOW_MILLISECONDS);
    }

    /**
     * Cancels any pending post of the runnable first, so at most one post of it is queued at any
     * time.
     */
    private void reschedulePropagationRunnable(Runnable runnable, long minIntervalMilliseconds,
            long jitterWindowMilliseconds)
    {
        MainQueue.cancel(runnable);

        // The random long is folded into the range 0 to window minus 1; with a 1000 ms window and
        // a min of 3000 ms the ping delay is 3000 to 3999 ms.
        long jitter = Math.abs(mRandom.nextLong()) % jitterWindowMilliseconds;
        long delay = minIntervalMilliseconds + jitter;

        MainQueue.postDelayed(runnable, delay);
    }

    private void unscheduleCurrentPagePropagation()
    {
        MainQueue.cancel(mPropagateCurrentPageRunnable);
    }

    private void unscheduleManifestInfoPropagation()
    {
        MainQueue.cancel(mPropagateManifestInfoRunnable);
    }
    
    private void unschedulePingRequestPropagation() {
        MainQueue.cancel(mPropagatePingRequestRunnable);
    }

    /**
     * Periodic resend of every known current page with its age; in private mode nothing is sent.
     */
    private void propagateCurrentPage()
    {
        if (mPrivateMode)
        {
            return;
        }
        for (String collectionName : mSession.getManifest().getCollections().keySet())
        {
            CurrentPage currentPage = mSession.getCurrentPage(collectionName);
            
            // Pages that are not yet known are left out so an unknown page is never advertised to
            // peers.
            if ((currentPage != null) && (currentPage.isKnown()))
            {
                CurrentPageInfoV1 message = new CurrentPageInfoV1(collectionName,
                        currentPage.getContentId(), currentPage.getAge());
                
                mSessionChannel.sendMessageToAll(message, false);
            }
        }
    }

    /**
     * Periodic announcement of the local manifest id and age; peers compare these in
     * onManifestInfoV1 to decide whether to fetch.
     */
    private void propagateManifestInfo()
    {
        Manifest manifest = mSession.getManifest();
        String manifestId = manifest.getManifestId();
        long age = manifest.getAge();
        ManifestInfoV1 message = new ManifestInfoV1(manifestId, age);
        
        mSessionChannel.sendMessageToAll(message, false);
    }
    
    private void propagatePingRequest() {
        Integer pingId = mPingId;
        mPingId++;
        
        PingV1 message = new PingV1(pingId);
        
        mSessionChannel.sendMessageToAll(message, false);
    }
    
    /**
     * Called by the page state manager for local edits; each edit is sent at once with age 0, and
     * is dropped when no session channel exists.
     */
    @Override
    public void onPageStateEdited(PageStateManager pageStateManager, String contentId,
            PageEditNode pageEdit)
    {
        PageEditV1 message = new PageEditV1(contentId, 0, pageEdit);

        if (mSessionChannel != null) 
        {
            mSessionChannel.sendMessageToAll(message, false);
        }
    }
    
    /**
     * Answers a lobby summary request by sending this session's summary back to the requesting
     * node only.
     */
    private void onSessionSummaryRequestV1(Channel channel, String source, SessionSummaryRequestV1 message) {
        SessionSummary summary = new SessionSummary(mSession);
        SessionSummaryInfoV1 info = new SessionSummaryInfoV1(summary);
        
        channel.sendMessageToNode(source, info, false);
    }

    /**
     * Applies a remote page edit to the local page state and always reports it to the delegate,
     * even if applying it threw.
     */
    private void onPageEditV1(Channel channel, String source, PageEditV1 message)
    {
        Logger.dx(getClass(), "onPageEditV1", null, "node", source, "message", message);

        String contentId = message.getContentId();

        PageEditNode pageEdit = message.getPageEdit();
        PageStateNode pageState = mSession.getPageState(contentId);
        
        try
        {
            pageEdit.apply(pageState);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.w("GP", "e:" + e.getMessage());
        }
            
        if (mDelegate != null)
        {
            mDelegate.onPageEdited(this, mSession, contentId, pageState, pageEdit);
        }
    }

    /**
     * Offers the manifest file only when the requested id matches the current manifest; a request
     * for any other id gets no reply.
     */
    private void onManifestRequestV1(Channel channel, String source, FileRequestV1 message,
            String manifestId)
    {
        Logger.dx(getClass(), "onManifestRequestV1", null, "node", source, "manifestId", manifestId);

        if (mSession.getManifest().getManifestId().equals(manifestId))
        {
            String sessionId = mSession.getSessionId();
            String path = SessionStorage.getSessionManifestFilePath(sessionId, manifestId);
            FileIssueV1 fileIssue = FileIssueV1.createFileIssueForManifest(sessionId, manifestId, path);

            // The requester has FILE_OFFER_TIMEOUT_MILLISECONDS to take the file.
            channel.sendFileIssueToNode(source, fileIssue, FILE_OFFER_TIMEOUT_MILLISECONDS);
        }
    }

    /**
     * Queues the requester for the content; only the first request for an id asks the delegate to
     * register for delivery, and later ones just join the queue until onContentDeliveryComplete
     * answers them all.
     */
    private void onContentRequestV1(Channel channel, String source, FileRequestV1 message,
            String contentId)
    {
        Logger.dx(getClass(), "onContentRequestV1", null, "node", source, "contentId", contentId);
        // Without a delegate nobody could register for delivery, so the request is dropped and not
        // queued.
        if(mDelegate == null)
        {
            return;
        }
        
        synchronized (mContentDeliveryLock)
        {
            boolean isRegistered = true;

            LinkedList<Map.Entry<Channel, String>> list = mContentDeliveries.get(contentId);

            if (list == null)
            {
                isRegistered = false;
                list = new LinkedList<Map.Entry<Channel, String>>();

                mContentDeliveries.put(contentId, list);
            }

            Map.Entry<Channel, String> pair = new AbstractMap.SimpleEntry<Channel, String>(channel, source);

            list.add(pair);
            
            if (isRegistered == false)
            {
                mDelegate.onRegisterForContentDelivery(this, contentId);
            }
        }
    }
    
    /**
     * Cached result of the host check; the UNKOWN value means the check has not run yet.
     */
    enum IsThisHostTheContentManagerType {
        HOST_TYPE_MANAGER_AP,
        HOST_TYPE_MANAGER_P2P,
        HOST_TYPE_GUEST_AP,
        HOST_TYPE_GUEST_P2P,
        HOST_TYPE_UNKOWN
    };
    
    IsThisHostTheContentManagerType mIsThisHostTheContentManager = IsThisHostTheContentManagerType.HOST_TYPE_UNKOWN;    
    /**
     * Runs the Wi-Fi host check at most once, on the first call, and caches the result, so later
     * calls read only the cache; either guest value gives false.
     */
    private boolean isThisHostTheContentManager() {
        boolean res = false;
        
        switch(mIsThisHostTheContentManager) {
            case HOST_TYPE_MANAGER_AP :
            case HOST_TYPE_MANAGER_P2P : {
                res = true;
                break;
            }
            
            case HOST_TYPE_UNKOWN : {
                // try once.
                
                UserInfo ip = mSessionChannel.getUserInfo();
                            
                // Only the AP case is tested; a device that is not an AP host is cached as a
                // guest.
                if(WifiUtils.IsHostOrAP(ip.getWifiIp()) == true) {
                    mIsThisHostTheContentManager = IsThisHostTheContentManagerType.HOST_TYPE_MANAGER_AP;
                    res = true;
                } else {
                    // we do not check P2P
                    mIsThisHostTheContentManager = IsThisHostTheContentManagerType.HOST_TYPE_GUEST_AP;
                }
            }
        }
        
        Logger.i(TAG, "res:" + res + ",mType:" + mIsThisHostTheContentManager);
        
        return res;
    }
    
    /**
     * A new peer is asked for the current page of every collection where the local page is
     * unknown, then the delegate is told and the peak user count is updated.
     */
    private void onPeerJoined(Channel channel, String source)
    {
        Logger.dx(getClass(), "onPeerJoined", null, "channel", channel, "node", source);

        for (String collectionName : mSession.getManifest().getCollections().keySet())
        {
            if ((mSession.getCurrentPage(collectionName) == null) || (!mSession.getCurrentPage(collectionName).isKnown()))
            {
                Logger.dx(getClass(), "onPeerJoined", "collection ", collectionName, " requesting current page from peer",
                        "channel", channel, "node", source);

                // Requesting current page
                CurrentPageRequestV1 message = new CurrentPageRequestV1(collectionName);
                channel.sendMessageToNode(source, message);
            }
        }

        if (mDelegate != null)
        {
            mDelegate.onPeerChanged();
            mDelegate.onViewerPeerChanged();
        }
        
        StatLog.getInstance().updateMaxUser(channel.getPeerCount());
    }

    /**
     * Only notifies the delegate; the session state is not changed when a peer leaves.
     */
    private void onPeerLeft(Channel channel, String source)
    {
        Logger.dx(getClass(), "onPeerLeft", null, "channel", channel, "node", source);
        
        if (mDelegate != null)
        {
            mDelegate.onPeerChanged();
            mDelegate.onViewerPeerChanged();
        }
    }

    /**
     * Checks if the joinedActivities contains specified activities in the target. 
     * @param target A string array containing activity names to check.
     * @param joinedActivities The set to check containing the activities.
     * @return True if one of the activity is present.
     */
    public boolean hasActivity(String[] target, HashSet<String> joinedActivities) {
        // Returns true as soon as any name in the set equals any name in target; a null set gives
        // false, so target {"MyCollagePages","MyImages"} against {"MyImages"} gives true.
        boolean res = false;
        
        // return true - if it has any one of the activity.
        
        if(joinedActivities == null) {
            Logger.logCallerInfo("joinedActivities is null");
        }
        else {
            try {
                Iterator<String> joinedActivitiesIterator = joinedActivities.iterator();
                while(joinedActivitiesIterator.hasNext()) {
                    String joinedActivityName = (String) joinedActivitiesIterator.next();
                    for(String s : target) {
                        if(s.equals(joinedActivityName) == true) {
                            res = true;
                            break;
                        }
                    }
                    if(res == true)
                        break;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        return res;
    }
    
    /**
     * Builds a manifest without the given collections, stores it, and only on a successful store
     * installs and announces it.
     */
    private void clearCollectionFromManifest(ArrayList<String> collections){
        Logger.logCallerInfo("clearCollectionFromManifest :" + collections);

        // Update the manifest without the given collections and store it.
        
        ManifestBuilder manifestBuilder = new ManifestBuilder(mSession.getManifest()); 
        for(String collection : collections) {
            manifestBuilder.removeCollection(collection);
        }
        
        Manifest manifest = manifestBuilder.toManifest();
        
        StorageAgent storage = new StorageAgent(getSession().getSessionId());
        StoreManifestRequest storeManifestRequest = storage.createStoreManifestRequest(manifest);
        storeManifestRequest.addListener(new StoreManifestListener()
        {
            @Override
            public void onComplete(StoreManifestRequest request, Result result)
            {
                if (Result.SUCCESS == result)
                {
                    // The previous manifest is taken before setManifest replaces it so both
                    // delegates receive the old and new manifests.
                    Manifest previousManifest = mSession.getManifest();

                    // setManifest also broadcasts the new manifest id when the session channel
                    // exists.
                    setManifest(request.getManifest());

                    if(mDelegate != null){
                        mDelegate.onManifestChanged(SharedExperienceManager.this, mSession, previousManifest, request.getManifest());
                    }
                    if(mDelegatePrivateMode != null){
                        mDelegatePrivateMode.onManifestChanged(SharedExperienceManager.this, mSession, previousManifest, request.getManifest());
                    }
                }
            }
        });
        storeManifestRequest.start();
    }
    
    /**
     * Clears all image and document pages in the session. However if there is any existing user with imgdoc activities, then no clear occurs.
     * @return An int to indicate the result of this method call, 
     * the result is -1 if the session is cleared, 
     * 0 for unknown failure,
     * 1 for disabled because participant disabled clear contents,
     * 2 for not host, 
     * 3 for some existing users in session have imgdoc
     * 4 for some existing participants in session have imgdoc
     */
    public int clearImgDocSession() {
        // Without a session channel this returns 0; otherwise the host check is skipped for this
        // explicit call.
        int res = 0;
        if(mSessionChannel != null) {
            Logger.logCallerInfo("not null : mSessionChannel");
            res = clearImgDocSession(mSessionChannel, false);
        }

        return res;
    }

    /**
     * Deletes the image collections when no user has an image activity, and the document
     * collection when no user has a document activity.
     */
    private int clearImgDocSession(Channel channel, boolean checkIsHost){
        // Starts as 1 (disabled); it stays 1 when some peer has turned content reset off.
        int res = 1;

        if(isClearImgDocSessionEnabled(channel) == true) {
            if(checkIsHost == true && isThisHostTheContentManager() == false) {
                Logger.logCallerInfo("not host return");
                res = 2;
            }
            else{
                Collection<String> usersName = channel.getUsersName();
                Iterator<String> userNamesIterator = usersName.iterator();
                
                Logger.logCallerInfo("clearImgDocSession :" + channel);
                
                int imgCnt = 0;
                int docCnt = 0;
                // The local user counts first; if it is in both image and document activities
                // nothing can be removed, and the result is 3.
                if(hasActivity(new String[]{"MyCollagePages", "MyImages"}, channel.getUserInfo().getJoinedActivitiesHS()) == true) {
                    imgCnt++;
                }
                if(hasActivity(new String[]{"MyDocumentPages"}, channel.getUserInfo().getJoinedActivitiesHS()) == true) {
                    docCnt++;
                }
                Logger.logCallerInfo("imgCnt:" + imgCnt + ",docCnt:" + docCnt);
                                
                if(imgCnt > 0 && docCnt > 0) {
                    res = 3;
                }
                else {
                    String name = "";
                    // The scan over participants stops once both kinds have been found; names
                    // without participant info are skipped.
                    while(userNamesIterator.hasNext()) {
                        name = userNamesIterator.next();
    
                        ParticipantInfo pi = channel.getParticipantInfo(name);
                        
                        if(pi == null) {
                            continue;
                        }
                        
                        if(imgCnt == 0 && hasActivity(new String[]{"MyCollagePages", "MyImages"}, pi.getJoinedActivities()) == true) {
                            imgCnt++;
                        }
                        if(docCnt == 0 && hasActivity(new String[]{"MyDocumentPages"}, pi.getJoinedActivities()) == true) {
                            docCnt++;
                        }
                        if(imgCnt > 0 && docCnt > 0) {
                            break;
                        }
                    }
                    
                    // Example: local user only in MyImages gives imgCnt 1; if no participant is in
                    // MyDocumentPages and the manifest has that collection, toDel is
                    // ["MyDocumentPages"] and the result is -1.
                    ArrayList<String> toDel = new ArrayList<String>();
                    
                    if(imgCnt == 0) {
                        if(mSession.getManifest().getCollection("MyCollagePages") != null) {
                            toDel.add("MyCollagePages");
                        }
                        if(mSession.getManifest().getCollection("MyImages") != null) {
                            toDel.add("MyImages");
                        }
                    }
                    if(docCnt == 0 && mSession.getManifest().getCollection("MyDocumentPages") != null) {
                        toDel.add("MyDocumentPages");
                    }
                    
                    Logger.logCallerInfo("imgCnt:" + imgCnt + ",docCnt:" + docCnt);
                    Logger.logCallerInfo("toDel:" + toDel);
                    
                    // If no listed collection exists or all are in use, nothing is removed and the
                    // result is 4.
                    if(toDel.size() > 0) {
                        clearCollectionFromManifest(toDel);
                        res = -1;
                    }
                    else {
                        res = 4;
                    }
                }
            }
        }
        
        return res;
    }
    
    /**
     * Returns false without a session channel; otherwise true unless a peer has content reset
     * turned off.
     */
    public boolean isClearImgDocSessionEnabled() {
        boolean res = false;
        
        if(mSessionChannel != null) {
            Logger.logCallerInfo("not null : mSessionChannel");
            res = isClearImgDocSessionEnabled(mSessionChannel);
        }
        
        return res;
    }
    
    /**
     * Peers without participant info do not block clearing, and with no peers the result is true.
     */
    private boolean isClearImgDocSessionEnabled(Channel channel){
        boolean res = true;

        Collection<String> usersPeer = channel.getPeers();
        Iterator<String> usersPeerIterator = usersPeer.iterator();
        
        while(usersPeerIterator.hasNext()) {
            ParticipantInfo pi = channel.getParticipantInfo(usersPeerIterator.next());
            
            if(pi != null && pi.getContentsResetEnabled() == false){
                res = false;
                break;
            }
        }
        
        return res;
    }
    
    /**
     * Every participant info change notifies the delegate and then tries the clear with the host
     * check, so only a device cached as the AP host can clear here.
     */
    private void onParticipantInfoChanged(Channel channel, String source)
    {
        if (mDelegate != null)
        {
            mDelegate.onPeerChanged();
            mDelegate.onViewerPeerChanged();
        }
       
        // If all the existing participants enable CLEAR_SESSION_CONTENT option, delete all ImagePage and DocumentPage from local session
        clearImgDocSession(channel, true);
    }
    
    /**
     * Replies with the page only when it is known, and broadcasts the reply to all peers, not just
     * the asker.
     */
    public void onCurrentPageRequestV1(Channel channel, String source, CurrentPageRequestV1 message)
    {
        CurrentPage currentPage = mSession.getCurrentPage(message.getCollectionName());
        if ((currentPage != null) && (currentPage.isKnown()))   
        {
            CurrentPageInfoV1 response = new CurrentPageInfoV1(message.getCollectionName(),
                    currentPage.getContentId(), currentPage.getAge());
            mSessionChannel.sendMessageToAll(response);
        }
    }

    /**
     * Takes the remote page when none is set locally or when the remote one is fresher, then
     * reports it or, in private mode, keeps it for replay.
     */
    private void onCurrentPageInfoV1(Channel channel, String source, CurrentPageInfoV1 message)
    {
        String remoteCollectionName = message.getCollectionName();
        String remoteContentId = message.getContentId();
        long remoteAge = message.getAge();

        CurrentPage remoteCurrentPage = CurrentPage.existingPage(remoteCollectionName,
                remoteContentId, remoteAge);
        CurrentPage localCurrentPage = mSession.getCurrentPage(message.getCollectionName());
        
        if ((localCurrentPage == null) || (remoteCurrentPage.isFresher(localCurrentPage)))
        {
            mSession.setCurrentPage(remoteCollectionName, remoteCurrentPage);

            // Adopting a remote page delays this device's next periodic resend by a full interval.
            rescheduleCurrentPagePropagation();

            if (mPrivateMode)
            {
                // Only the latest change is kept; a later one overwrites these fields.
                mLastPg_collectionName = remoteCollectionName;
                mLastPg_previousPage = localCurrentPage;
                mLastPg_page = remoteCurrentPage;
            }
            else if (mDelegate != null)
            {
                mDelegate.onCurrentPageChanged(this, mSession, remoteCollectionName,
                        localCurrentPage, remoteCurrentPage);
            }
        }
    }

    /**
     * Applies a remote page command through the handler registered for its message type; the
     * delegate is told only when the handler reports the command applied.
     */
    public void onPageCommandV1(Channel channel, String node, PageCommandV1 message) {
        
        String contentId = message.getContentId();
        
        PageState state = mSession.getPageStateNEW(message.getContentId());
        
        final String type = message.getMessageType();
        final PageCommandHandler h = mHandlers.get(type);
        
        boolean isCmdApplied = false;
        if(h != null) {
            isCmdApplied = h.applyPageCommand(message, state);
        } else {
            Logger.dx(getClass(), "onPageCommandV1", "Getting PageCommandHandler for type '" + type + "' failed");
        }
        
        if(isCmdApplied && mDelegate != null) {
            mDelegate.onPageCommand(this, contentId, message, state);
        }
    }
    
    /**
     * Sends the page command to all peers of the session channel.
     * @param message the page command to send
     * @return the page state of the command's content
     */
    public PageState onSendPageCommand(PageCommandV1 message) {
        // The page state is looked up and returned even when there is no session channel and
        // nothing is sent.
        PageState state = mSession.getPageStateNEW(message.getContentId());
        if(mSessionChannel != null) {
            mSessionChannel.sendMessageToAll(message);
        }
        return state;
    }
    
    /**
     * Starts a fetch only when no fetch is running, the ids differ and the remote manifest is
     * newer, meaning it has the smaller age.
     */
    private void onManifestInfoV1(Channel channel, String source, ManifestInfoV1 message)
    {
        if (mFetchManifestRequest != null)
        {
            // Already fetching a manifest
        }
        else
        {
            String remoteManifestId = message.getManifestId();
            long remoteManifestAge = message.getAge();
            
            String localManifestId = mSession.getManifest().getManifestId();
            long localManifestAge = mSession.getManifest().getAge();
            
            if (!localManifestId.equals(remoteManifestId) && (localManifestAge > remoteManifestAge))
            {
                Logger.dx(getClass(), "onManifestInfoV1", "requesting remote manifest...",
                        "manifestId", remoteManifestId);

                // The age is turned into a local timestamp: with an elapsed time of 100000 ms and
                // a remote age of 4000 ms the manifest counts as made at 96000 ms.
                final long manifestTimestamp = SystemClock.elapsedRealtime() - remoteManifestAge;

                mFetchManifestRequest = mManifestFetcher.createFetchManifestRequest(
                        mSession.getSessionId(), remoteManifestId);

                mFetchManifestRequest.addListener(new FetchFileListener()
                {
                    @Override
                    public void onComplete(FetchFileRequest request, Result result, String path)
                    {
                        onFetchManifestComplete(request, result, path, manifestTimestamp);
                    }
                });

                mFetchManifestRequest.start();
            }
            else
            {
                // Remote manifest was not newer than local manifest
            }
        }
    }

    /**
     * After a disable() nothing is done; otherwise the fetch slot is freed so later announcements
     * can start a new fetch, and on success the fetched file is read from storage.
     */
    private void onFetchManifestComplete(FetchFileRequest request, Result result, String path,
            long manifestTimestamp)
    {
        if (mEnabled)
        {
            // Ids come from the stored fetch request, which must still be set, before it is
            // cleared.
            String sessionId = mFetchManifestRequest.getSessionId();
            String manifestId = mFetchManifestRequest.getManifestId();
            mFetchManifestRequest = null;

            if (result.isError())
            {
                // Manifest fetch request failed
                Logger.dx(getClass(), "onFetchManifestComplete", "manifest fetch failed", "request",
                        request, "result", result, "path", path);
            }
            else
            {
                Logger.dx(getClass(), "onFetchManifestComplete", "manifest fetch succeeded",
                        "request", request, "result", result, "path", path);

                StorageAgent storageAgent = new StorageAgent(sessionId);
                mReadManifestRequest = storageAgent.createReadManifestRequest(manifestId,
                        manifestTimestamp);

                mReadManifestRequest.addListener(new ReadManifestListener()
                {
                    @Override
                    public void onComplete(ReadManifestRequest request, Result result,
                            Manifest manifest)
                    {
                        onReadManifestRequestComplete(request, result, manifest);
                    }
                });

                mReadManifestRequest.start();
            }
        }
    }
    
    /**
     * Installs the manifest read from storage, restarts the short announcement delay when enabled,
     * and tells both delegates.
     */
    private void onReadManifestRequestComplete(ReadManifestRequest request, Result result,
            Manifest manifest)
    {
        // We need these values before invalidating (nulling) the request object
        String sessionId = mReadManifestRequest.getSessionId();
        String manifestId = mReadManifestRequest.getManifestId();

        mReadManifestRequest = null;

        if (result.isError())
        {
            // Reading the manifest file failed
            Logger.dx(getClass(), "onReadManifestRequestComplete", "manifest read failed",
                    "request", request, "result", result, "sessionId", sessionId, "manifestId",
                    manifestId);
        }
        else
        {
            Manifest previousManifest = mSession.getManifest();
            
            mSession.setManifest(manifest);
            
            if (mEnabled)
            {
                // The shortened first delay spreads the newly adopted manifest id to other peers
                // soon.
                rescheduleManifestInfoPropagation(true);
            }
            
            if (mDelegate != null)
            {
                mDelegate.onManifestChanged(this, mSession, previousManifest, manifest);
            }
            if (mDelegatePrivateMode != null)
            {
                mDelegatePrivateMode.onManifestChanged(this, mSession, previousManifest, manifest);
            }
        }
    }

    /**
     * Returns null before enable() and after disable().
     */
    public Channel getSessionChannel()
    {
        return mSessionChannel;
    }
    
    /**
     * On success, the waiting queue is taken out and the delegate unregistered under the lock, and
     * the file is then offered to each waiting node outside it; a failed delivery leaves the queue
     * in place.
     */
    @Override
    public void onContentDeliveryComplete(String contentId, Result result, String path)
    {
        if (result.isSuccess())
        {
            LinkedList<Map.Entry<Channel, String>> list = null;

            synchronized (mContentDeliveryLock)
            {
                list = mContentDeliveries.get(contentId);

                mContentDeliveries.remove(contentId);
                
                if (mDelegate != null)
                {
                    mDelegate.onUnregisterFromContentDelivery(this, contentId);
                }
            }

            if (list != null)
            {
                Iterator<Map.Entry<Channel, String>> iterator = list.iterator();

                while (iterator.hasNext())
                {
                    Map.Entry<Channel, String> pair = iterator.next();

                    FileIssueV1 issue = FileIssueV1.createFileIssueForContent(contentId, path);
                    // Each offer goes on the channel the request arrived on, to the node that
                    // asked.
                    pair.getKey().sendFileIssueToNode(pair.getValue(), issue,
                            FILE_OFFER_TIMEOUT_MILLISECONDS);
                    iterator.remove();
                }

                list.clear();
            }
        }
    }
    
    /**
     * While content is still loading, each waiting node is told that the content is on its way,
     * with availability value 1.
     */
    @Override
    public void onContentDeliveryProgress(String contentId, Progress progress)
    {
        if (progress.isLoading())
        {
            synchronized (mContentDeliveryLock)
            {
                LinkedList<Map.Entry<Channel, String>> list = mContentDeliveries.get(contentId);

                if (list != null)
                {
                    DataKey dataKey = new DataKey("CONTENT", contentId);
                    FileAvailabilityInfoV1 info = new FileAvailabilityInfoV1(dataKey, 1);

                    Iterator<Map.Entry<Channel, String>> iterator = list.iterator();

                    while (iterator.hasNext())
                    {
                        Map.Entry<Channel, String> pair = iterator.next();

                        // These progress messages go on the session channel whichever channel the
                        // request came from.
                        mSessionChannel.sendMessageToNode(pair.getValue(), info);
                    }
                }
            }
        }
    }
    
    @Override
    public void onContentDeliveryAbort(String contentId)
    {
    }

    /**
     * Lobby messages that this manager handles: session summary requests and manifest requests.
     */
    private class LobbyChannelListener extends BaseChannelListener
    {
        @Override
        public void onSessionSummaryRequestV1(Channel channel, String node,
                SessionSummaryRequestV1 message) {
            SharedExperienceManager.this.onSessionSummaryRequestV1(channel, node, message);
        }

        @Override
        protected void onManifestRequestV1(Channel channel, String node, FileRequestV1 message,
                String manifestId)
        {
            SharedExperienceManager.this.onManifestRequestV1(channel, node, message, manifestId);
        }
    }

    /**
     * Forwards every session channel event it handles to the matching method of the enclosing
     * manager.
     */
    private class SessionChannelListener extends BaseChannelListener
    {
        @Override
        public void onPeerJoined(Channel channel, String source)
        {
            SharedExperienceManager.this.onPeerJoined(channel, source);
        }
        
        @Override
        public void onPeerLeft(Channel channel, String source)
        {
            SharedExperienceManager.this.onPeerLeft(channel, source);
        }
        
        @Override
        public void onParticipantInfoChanged(Channel channel, String source)
        {
            SharedExperienceManager.this.onParticipantInfoChanged(channel, source);
        }

        @Override
        public void onCurrentPageRequestV1(Channel channel, String node,
                CurrentPageRequestV1 message)
        {
            SharedExperienceManager.this.onCurrentPageRequestV1(channel, node, message);
        }

        @Override
        public void onCurrentPageInfoV1(Channel channel, String node, CurrentPageInfoV1 message)
        {
            SharedExperienceManager.this.onCurrentPageInfoV1(channel, node, message);
        }

        @Override
        public void onPageCommandV1(Channel channel, String node, PageCommandV1 message) {
            SharedExperienceManager.this.onPageCommandV1(channel, node, message);
        }
        
        @Override
        public void onManifestInfoV1(Channel channel, String node, ManifestInfoV1 message)
        {
            SharedExperienceManager.this.onManifestInfoV1(channel, node, message);
        }

        @Override
        public void onPageEditV1(Channel channel, String node, PageEditV1 message)
        {
            SharedExperienceManager.this.onPageEditV1(channel, node, message);
        }

        @Override
        protected void onManifestRequestV1(Channel channel, String node, FileRequestV1 message,
                String manifestId)
        {
            SharedExperienceManager.this.onManifestRequestV1(channel, node, message, manifestId);
        }

        @Override
        protected void onContentRequestV1(Channel channel, String node, FileRequestV1 message,
                String contentId) {
            SharedExperienceManager.this.onContentRequestV1(channel, node, message, contentId);
        }
    }

    /**
     * Returns the session given to the constructor; it is never null, since the constructor checks
     * it.
     */
    public Session getSession() {
        return mSession;
    }
}
