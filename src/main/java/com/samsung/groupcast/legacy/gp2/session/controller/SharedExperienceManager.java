/*
 * Keeps one local Session in step with peers: its manifest, the current page of each collection,
 * page edits and page commands, plus offering manifest and content files to nodes that ask for
 * them. enable() acquires a connection, a lobby channel and a per-session hybrid channel, attaches
 * the two inner listeners and starts three self-rescheduling broadcasts (current page, manifest
 * info, ping) on MainQueue; disable() undoes all of it. Incoming messages reach the private
 * handlers through those listeners, update the Session and notify the delegate. A newer remote
 * manifest is fetched and then read, with at most one fetch outstanding. Content requests wait in
 * a per-ID queue until onContentDeliveryComplete offers the file to each waiting node.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import android.os.SystemClock;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.application.StatLog;
import com.samsung.groupcast.application.viewer.ContentDeliveryListener;
import com.samsung.groupcast.core.messaging.BaseChannelListener;
import com.samsung.groupcast.core.messaging.Channel;
import com.samsung.groupcast.core.messaging.ChannelListener;
import com.samsung.groupcast.core.messaging.ConnectionHandle;
import com.samsung.groupcast.core.messaging.DataKey;
import com.samsung.groupcast.core.messaging.HybridChannel;
import com.samsung.groupcast.core.messaging.LocalChannel;
import com.samsung.groupcast.core.messaging.MessagingClient;
import com.samsung.groupcast.legacy.gp2.messaging.v1.CurrentPageInfoV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.CurrentPageRequestV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.DrawingSyncJsonRequestV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.DrawingSyncJsonResponseV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.DrawingSyncNotificationV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.FileAvailabilityInfoV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.FileIssueV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.FileRequestV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.ManifestInfoV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.PageCommandV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.PageEditV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.PingV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.SessionSummaryInfoV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.SessionSummaryRequestV1;
import com.samsung.groupcast.legacy.gp2.session.model.ContentItem;
import com.samsung.groupcast.legacy.gp2.session.model.CurrentPage;
import com.samsung.groupcast.legacy.gp2.session.model.Manifest;
import com.samsung.groupcast.legacy.gp2.session.model.ManifestBuilder;
import com.samsung.groupcast.legacy.gp2.session.model.PageEditNode;
import com.samsung.groupcast.legacy.gp2.session.model.PageState;
import com.samsung.groupcast.legacy.gp2.session.model.PageStateNode;
import com.samsung.groupcast.legacy.gp2.session.model.ParticipantInfo;
import com.samsung.groupcast.legacy.gp2.session.model.Session;
import com.samsung.groupcast.legacy.gp2.session.model.SessionSummary;
import com.samsung.groupcast.legacy.gp2.session.model.UserInfo;
import com.samsung.groupcast.legacy.gp2.session.storage.ReadManifestListener;
import com.samsung.groupcast.legacy.gp2.session.storage.ReadManifestRequest;
import com.samsung.groupcast.legacy.gp2.session.storage.SessionStorage;
import com.samsung.groupcast.legacy.gp2.session.storage.StorageAgent;
import com.samsung.groupcast.legacy.gp2.session.storage.StoreManifestListener;
import com.samsung.groupcast.legacy.gp2.session.storage.StoreManifestRequest;
import com.samsung.groupcast.misc.requests.Progress;
import com.samsung.groupcast.misc.requests.Result;
import com.samsung.groupcast.misc.utility.Verify;
import com.samsung.groupcast.net.wifi.WifiUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class SharedExperienceManager
implements
PageStateManager.PageStateManagerDelegate,
ContentDeliveryListener
{
	/**
	 * Offer timeout passed to sendFileIssueToNode for both manifest and content offers: 60 * 1000
	 * = 60000 ms.
	 */
	private static final int FILE_OFFER_TIMEOUT_MILLISECONDS = 60 * 1000 ;
	/**
	 * Each periodic broadcast waits its minimum interval plus a random jitter from 0 up to one
	 * less than its window. For example, current-page info repeats every 1500 to 2499 ms, manifest
	 * info every 2000 to 2999 ms and pings every 3000 to 3999 ms.
	 */
	private static final long PROPAGATE_CURRENT_PAGE_MIN_INTERVAL_MILLISECONDS = 1500 ;
	private static final long PROPAGATE_CURRENT_PAGE_JITTER_WINDOW_MILLISECONDS = 1000 ;
	private static final long PROPAGATE_MANIFEST_INFO_MIN_INTERVAL_MILLISECONDS = 2000 ;
	private static final long PROPAGATE_MANIFEST_INFO_JITTER_WINDOW_MILLISECONDS = 1000 ;
	private static final long PROPAGATE_PING_REQUEST_MIN_INTERVAL_MILLISECONDS = 3000 ;
	private static final long PROPAGATE_PING_REQUEST_JITTER_WINDOW_MILLISECONDS = 1000 ;

	private static final String TAG = "SHExp";

	/**
	 * Every constructor overwrites this, so getLatestInstance returns the most recently built
	 * manager. disable() does not clear it.
	 */
	private static SharedExperienceManager sLastesttInstance = null ;
	/**
	 * Constructs a new instance.
	 */
	public SharedExperienceManager(MessagingClient messagingClient,
			Session session,
			ContentMap contentMap)
	{
		// Fails fast on null arguments before any field is assigned.
		Verify.notNull("messagingClient", messagingClient);
		Verify.notNull("session", session);
		Verify.notNull("contentMap", contentMap);

		mSession = session;
		mMessagingClient = messagingClient;
		// The page state manager reports local edits back through onPageStateEdited, which
		// broadcasts them.
		mPageStateManager = new PageStateManager(mSession);
		mPageStateManager.setDelegate(this);

		// This is the same ID that enable() uses for the hybrid channel, so the fetcher and the
		// session channel refer to the same session.
		final String channelId = LocalChannel.getChannelIdForSession(mSession) ;

		mManifestFetcher = new ManifestFetcher(mMessagingClient, channelId) ;
		mContentMap = contentMap ;

		// Ping IDs start at 0 and grow by one for each ping sent.
		mPingId = 0 ;

		// there can be multiple managers, but this will link to the last created one.
		sLastesttInstance = this;

		// Each runnable sends once and then reschedules itself, so the broadcast repeats until
		// disable() cancels it. The runnables are kept in final fields so that MainQueue.cancel
		// can match the exact instance that was posted.
		mPropagateCurrentPageRunnable =
				new Runnable() {
			@Override
			public void run() {
				propagateCurrentPage();
				rescheduleCurrentPagePropagation();
			}
		};

		mPropagateManifestInfoRunnable =
				new Runnable() {
			@Override
			public void run() {
				propagateManifestInfo();
				// After its first run, manifest info uses the slower regular interval instead of
				// the short initial one.
				rescheduleManifestInfoPropagation(false);
			}
		};

		mPropagatePingRequestRunnable =
				new Runnable() {
			@Override
			public void run() {
				propagatePingRequest();
				reschedulePingRequest();
			}
		};
	}

	/**
	 * Returns null if no manager has been constructed yet. With several managers it returns only
	 * the last one built.
	 */
	public static SharedExperienceManager getLatestInstance() {
		return sLastesttInstance;
	}

	/**
	 * Returns the map given to the constructor, after logging it.
	 */
	public ContentMap getContentMap() {
		Logger.wx(getClass(), "getContentMap", "debug",
				"mContentMap", mContentMap);

		return this.mContentMap ;
	}
	/**
	 * Sets the delegate.
	 */
	public void setDelegate(SharedExperienceManagerDelegate delegate, SharedExperienceManagerDelegate delegatePrivateMode)
	{
		// Also hands the delegate, cast to ContentDeliveryManagerDelegate, to every registered
		// page command handler. The cast fails if handlers exist and the delegate does not
		// implement that interface.
		mDelegate = delegate;
		for( PageCommandHandler h : mHandlers.values()) {
			h.setContentDelegate((ContentDeliveryManagerDelegate)delegate);
		}
	}
	public void setDelegatePrivateMode(SharedExperienceManagerDelegate delegatePrivateMode, SharedExperienceManagerDelegate delegate)
	{
		// Handlers receive this delegate as well, replacing the one given by setDelegate.
		// Whichever setter runs last decides what the handlers hold.
		mDelegatePrivateMode = delegatePrivateMode;
		for( PageCommandHandler h : mHandlers.values()) {
			h.setContentDelegate((ContentDeliveryManagerDelegate)delegatePrivateMode);
		}
	}
	/**
	 * Enables this manager.
	 */
	public void enable()
	{
		// A second enable() while already enabled does nothing, so channels and timers are never
		// acquired or started twice.
		if (false == mEnabled)
		{
			Logger.dx(getClass(), "enable");

			mEnabled = true;

			// Acquire a connection
			mConnection = mMessagingClient.acquireConnection(getClass().getSimpleName());

			// Acquire the Lobby_V1 channel
			mLobbyChannel = mMessagingClient.acquireLocalChannel("com.samsung.groupcast.Lobby_V1");

			// Acquire the hyrbid channel for this session
			final String hybridChannelId = LocalChannel.getChannelIdForSession(mSession);
			// Uses the same session-derived channel ID as the manifest fetcher built in the
			// constructor.
			mHybridChannel = mMessagingClient.acquireHybridChannel(hybridChannelId);

			// Listen to local channel events
			mLobbyChannel.addListener(mLobbyChannelListener);

			// Listen to hybrid channel events
			mHybridChannel.addListener(mSessionChannelListener);

			// Start periodic interval propagation
			rescheduleCurrentPagePropagation();
			// The first manifest broadcast uses the short initial delay (500 ms plus up to 249
			// ms), so peers learn the manifest soon after enabling.
			rescheduleManifestInfoPropagation(true);
			reschedulePingRequest();

			// Enable manifest fetcher
			mManifestFetcher.enable();
		}
	}

	/**
	 * Disables this manager.
	 */
	public void disable() {
		// Drop the delegate reference
		mDelegate = null;

		// The delegate is cleared before this check, so calling disable() on a manager that is
		// already disabled still drops it.
		if (mEnabled)
		{
			Logger.dx(getClass(), "disable");
			mEnabled = false;

			// Remove local channel events
			mLobbyChannel.removeListener(mLobbyChannelListener);

			// Remove hybrid channel events
			mHybridChannel.removeListener(mSessionChannelListener);

			// Release local and hybrid channels
			mMessagingClient.releaseLocalChannel(mLobbyChannel);
			// The channels are released only after their listeners are removed, so no callback
			// reaches this manager through a released channel.
			mMessagingClient.releaseHybridChannel(mHybridChannel);

			// Release the connection
			mMessagingClient.releaseConnection(mConnection);
			// With these fields null, methods that check mHybridChannel (setManifest,
			// onPageStateEdited, onSendPageCommand) skip sending until the next enable().
			mLobbyChannel = null;
			mHybridChannel = null;
			mConnection = null;

			// Stop periodic interval propagation
			unscheduleCurrentPagePropagation();
			// Cancelling the posted runnables ends the self-rescheduling broadcast loops.
			unscheduleManifestInfoPropagation();
			unschedulePingRequestPropagation();

			// Disable manifest fetcher
			mManifestFetcher.disable();

			// A manifest fetch that is still running is invalidated and forgotten, so its result
			// is not applied after disable.
			if (null != mFetchManifestRequest) {
				mFetchManifestRequest.invalidate();
				mFetchManifestRequest = null;
			}
		}
	}

	/**
	 * Exposes the hybrid-channel listener so other code can route session messages into this
	 * manager.
	 */
	public ChannelListener getSessionChannelListener()
	{
		return mSessionChannelListener;
	}

	public void setManifest(Manifest manifest) {
		// A manifest equal to the current one or an invalid one is ignored. In those cases nothing
		// is broadcast and the propagation timer keeps its timing.
		Verify.notNull("manifest", manifest);
		if(mSession == null) {
			Logger.e(TAG, "setManifest session is null");
			return;
		}
		if(mSession.getManifest().equals(manifest)) {
			Logger.e(TAG, "setManifest is same with session");
			return;
		}
		if(!manifest.isValid()) {
			Logger.e(TAG, "setManifest manifest is invalid");
			return;
		}

		// The session is updated even when disabled. Then nothing is sent, and the manifest goes
		// out with the first periodic broadcast after enable().
		mSession.setManifest(manifest);

		// Age 0 announces the manifest as brand new, so it beats any older copy that receivers
		// compare against.
		ManifestInfoV1 m = new ManifestInfoV1(manifest.getManifestId(), 0);
		if(null != mHybridChannel) {
			mHybridChannel.sendMessageToAll(m);
			// Restarting with the short initial delay follows the immediate send with a quick
			// repeat.
			rescheduleManifestInfoPropagation(true);
		}
	}
	public void setCurrentPage(String collectionName, int page) {
		if(null == mSession ||
				null == mSession.getManifest()) {
			return;
		}

		// Out-of-range pages are clamped to the last page. For example, with 5 pages a request for
		// page 7 becomes page 4.
		if(page >= mSession.getManifest().getCollection(collectionName).getPageCount()) {
			Logger.logCallerInfo("ERROR: index is outOfBound. fixed to inbound.");
			page = mSession.getManifest().getCollection(collectionName).getPageCount() - 1;
		}
		// A negative page is rejected. An empty collection also ends here: 0 pages turns any page
		// into -1.
		if(page < 0) {
			return;
		}

		final ContentItem item = mSession.getManifest().getCollection(collectionName).getItem(page);

		final String contentId = item.getContentId();

		// Nothing to do if this content is already the current page
		if(mSession.getCurrentPage(collectionName) != null &&
				mSession.getCurrentPage(collectionName).isContent(contentId)) {
			return;
		}

		// freshPage starts a new current-page record. Peers compare records with isFresher to
		// decide which one wins.
		mSession.setCurrentPage(collectionName, CurrentPage.freshPage(collectionName, contentId));

		// In private mode the page changes only locally. propagateCurrentPage is skipped in that
		// mode too, so peers never hear of it.
		if (isPrivateMode()) {
			// private mode에서는 현재 page를 전송하지 않는다.
			Logger.i(TAG, "NOT send current page by private mode");
		} else {
			CurrentPageInfoV1 m = new CurrentPageInfoV1(collectionName, contentId, 0);
			try {
				// When the manager is disabled mHybridChannel is null. The resulting exception is
				// caught below, and the page change stays local.
				mHybridChannel.sendMessageToAll(m);

				// Reschedule periodic propagation
				rescheduleCurrentPagePropagation();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	public PageStateContext acquirePageStateContext(String contentId) {
		// Forwards to the page state manager. Each acquired context is handed back through
		// releasePageStateContext.
		return mPageStateManager.acquirePageStateContext(contentId);
	}

	public void releasePageStateContext(PageStateContext context) {
		mPageStateManager.releasePageStateContext(context);
	}

	public void onContentAvailable(String contentId) {
		final DataKey dk = new DataKey("CONTENT", contentId);
		// Availability value 0 is sent here, unlike the value 1 that onContentDeliveryProgress
		// sends while loading.
		FileAvailabilityInfoV1 message = new FileAvailabilityInfoV1(dk, 0);
		// The broadcast goes out before the checks below, which only log and never stop the
		// announcement.
		mHybridChannel.sendMessageToAll(message);
		if( mContentMap == null || contentId == null || mContentMap.getContentPath(contentId) == null) {
			Logger.e(TAG, "onContentAvailable mContentMap:"+mContentMap+" or contentId is "+contentId+" path:"+mContentMap.getContentPath(contentId));
		}
	}

	//
	// private
	//

	private void rescheduleCurrentPagePropagation()
	{
		// Called after each current-page send so the next periodic send is at least 1500 ms away.
		reschedulePropagationRunnable(mPropagateCurrentPageRunnable,
				PROPAGATE_CURRENT_PAGE_MIN_INTERVAL_MILLISECONDS,
				PROPAGATE_CURRENT_PAGE_JITTER_WINDOW_MILLISECONDS);
	}

	private void rescheduleManifestInfoPropagation(boolean isInitial)
	{
		// isInitial selects the short 500 ms plus up to 249 ms delay used right after a manifest
		// change. Otherwise the regular 2000 ms plus up to 999 ms delay applies.
		if (isInitial) {
			reschedulePropagationRunnable(mPropagateManifestInfoRunnable,
					500,
					250);
		}
		else {
			reschedulePropagationRunnable(mPropagateManifestInfoRunnable,
					PROPAGATE_MANIFEST_INFO_MIN_INTERVAL_MILLISECONDS,
					PROPAGATE_MANIFEST_INFO_JITTER_WINDOW_MILLISECONDS);
		}
	}

	private void reschedulePingRequest()
	{
		reschedulePropagationRunnable(mPropagatePingRequestRunnable,
				PROPAGATE_PING_REQUEST_MIN_INTERVAL_MILLISECONDS,
				PROPAGATE_PING_REQUEST_JITTER_WINDOW_MILLISECONDS);
	}

	/**
	 * Cancels any pending post of this runnable first, so each runnable is queued at most once no
	 * matter how often it is rescheduled.
	 */
	private void reschedulePropagationRunnable(
			Runnable runnable,
			long minIntervalMilliseconds,
			long jitterWindowMilliseconds)
	{
		MainQueue.cancel(runnable);

		// nextLong can be negative, and % keeps the sign, so abs keeps the jitter between 0 and
		// window - 1. For example, -2345 % 1000 = -345, which becomes 345. The window must not be
		// zero.
		final long jitter =
				Math.abs(mRandom.nextLong() % jitterWindowMilliseconds);

		// For example, a 1500 ms minimum and a jitter of 345 give a 1845 ms delay.
		final long delay = minIntervalMilliseconds + jitter;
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

	private void unschedulePingRequestPropagation()
	{
		MainQueue.cancel(mPropagatePingRequestRunnable);
	}

	private void propagateCurrentPage()
	{
		// In private mode no current page is advertised. The runnable still reschedules itself, so
		// sending resumes once private mode ends.
		if (isPrivateMode()) {
			return;
		}
		// Only collections named in the manifest are advertised. Pages held for other collections
		// are not sent.
		Set<String> collections = mSession.getManifest().getCollections().keySet();
		// 현재 페이지를 전체 Collection 수 만큼 보낸다.
		// Propagate the current page info for each collection
		for (String collectionName : collections) {
			CurrentPage currentPage = mSession.getCurrentPage(collectionName);

			// Skip any non-current page
			if ((null == currentPage) || (false == currentPage.isKnown())) {
				continue;
			}

			// The page's current age travels with it so receivers can decide freshness with
			// isFresher.
			CurrentPageInfoV1 m = new CurrentPageInfoV1(collectionName, currentPage.getContentId(), currentPage.getAge());
			// The periodic sends pass false as the second argument, unlike the immediate sends in
			// setCurrentPage and setManifest.
			mHybridChannel.sendMessageToAll(m, false);
		}
	}

	private void propagateManifestInfo()
	{
		// Rebroadcasts the manifest ID with its current age. Receivers compare these ages in
		// onManifestInfoV1.
		Manifest manifest = mSession.getManifest();
		String manifestId = manifest.getManifestId();
		long age = manifest.getAge();
		ManifestInfoV1 m = new ManifestInfoV1(manifestId, age);
		mHybridChannel.sendMessageToAll(m, false);
		Logger.logCallerInfo("manifest set!");
	}

	private void propagatePingRequest()
	{
		// The ID is taken before the increment, so the first ping carries 0, the next 1, and so
		// on.
		Integer id = mPingId;
		mPingId = mPingId + 1;

		PingV1 m = new PingV1(id);
		mHybridChannel.sendMessageToAll(m, false);
	}

	//
	// PageStateManagerDelegate
	//

	@Override
	public void onPageStateEdited(PageStateManager sender,
			String contentId,
			PageEditNode edit)
	{
		// Local edits are sent with age 0. They are dropped while disabled because mHybridChannel
		// is then null.
		PageEditV1 m = new PageEditV1(contentId, 0, edit);

		if(null != mHybridChannel) {
			mHybridChannel.sendMessageToAll(m, false);
		}
	}

	//
	// Lobby channel message handlers
	//

	private void onSessionSummaryRequestV1(Channel channel,
			String peerName,
			SessionSummaryRequestV1 m)
	{
		// The summary is built from the current session and sent only to the requesting node, over
		// the channel the request came on.
		SessionSummary summary = new SessionSummary(mSession);
		SessionSummaryInfoV1 r = new SessionSummaryInfoV1(summary);
		// 요청한 Peer node에 대해 Session의 요약 정보를 보낸다.
		channel.sendMessageToNode(peerName, r, false);
	}

	/**
	 * Handles a received {@link PageEditV1} message.
	 */
	private void onPageEditV1(
			Channel channel,
			String node,
			PageEditV1 m)
	{
		Logger.dx(getClass(), "onPageEditV1",
				null,
				"node", node,
				"message", m);

		// Applies a remote edit to the session's page state. If applying fails, the error is
		// logged and the delegate is still notified with the page state as it now stands.
		final String contentId = m.getContentId();
		final PageEditNode pageEdit = m.getPageEdit();
		final PageStateNode pageState = mSession.getPageState(contentId);

		try{
			pageEdit.apply(pageState);
		}catch(Exception e){
			e.printStackTrace();
			Logger.w("GP","e:"+ e.getMessage());
		}

		if (null != mDelegate) {
			mDelegate.onPageEdited(this,
					mSession,
					contentId,
					pageState,
					pageEdit);
		}
	}

	private void onManifestRequestV1(
			Channel channel,
			String node,
			FileRequestV1 m,
			String manifestId)
	{
		Logger.dx(getClass(), "onManifestRequestV1",
				null,
				"node", node,
				"manifestId", manifestId);

		// Reached from both the lobby and session listeners. A request is answered only when it
		// names the manifest this session currently holds.
		final Manifest manifest = mSession.getManifest();
		if (false == manifest.getManifestId().equals(manifestId)) {
			// Cannot provide manifest, ignore request
			return;
		}

		final String sessionId = mSession.getSessionId();
		final String path =
				SessionStorage.getSessionManifestFilePath(
						sessionId,
						manifestId);

		// Offers the stored manifest file to the requesting node alone, with the 60000 ms offer
		// timeout.
		FileIssueV1 issue =
				FileIssueV1.createFileIssueForManifest(sessionId, manifestId, path);
		channel.sendFileIssueToNode(
				node,
				issue,
				FILE_OFFER_TIMEOUT_MILLISECONDS);
	}

	public String getCurrentManifestPath()
	{
		// Returns an empty string when the session, its ID, its manifest or the manifest ID is
		// missing. Otherwise it returns the storage path for the current manifest.
		String result="";
		if( mSession == null || mSession.getSessionId() == null || mSession.getManifest() == null || mSession.getManifest().getManifestId() == null) {
			Logger.e(TAG, "something was null");
			return result;
		}
		result=SessionStorage.getSessionManifestFilePath(mSession.getSessionId(),mSession.getManifest().getManifestId());
		return result;
	}

	private void onContentRequestV1(
			Channel channel,
			String node,
			FileRequestV1 m,
			String contentId)
	{
		/*
		 * Check the content deliveries map
		 *
		 * If there are no outstanding deliveries for this ID,
		 * then request for content delivery.
		 *
		 * This ensures that only one remote file request is made per ID.
		 */

		Logger.dx(getClass(), "onContentRequestV1",
				null,
				"node", node,
				"contentId", contentId);

		// Without a delegate the request is dropped entirely and not queued, so nothing will later
		// offer the file to this node.
		if (null != mDelegate) {
			// Look up the pending content deliveries for this ID
			// If 'list' is returned as null then no delivery is pending

			synchronized (mContentDeliveryLock) {
				// The lock guards mContentDeliveries, which onContentDeliveryComplete and
				// onContentDeliveryProgress also read and change.
				boolean isRegistered = true;

				LinkedList<Map.Entry<Channel, String>> list = mContentDeliveries.get(contentId);
				// The first request for an ID creates its queue and triggers registration; later
				// ones only append. For example, A then B ask for c1: A creates [A] and registers,
				// and B makes [A, B] without registering again. A node asking twice appears twice.
				if (null == list) {
					isRegistered = false;
					list = new LinkedList<Map.Entry<Channel, String>>();
					mContentDeliveries.put(contentId, list);
				}

				// Add the node/channel pair to the queue
				Map.Entry<Channel, String> pair =
						new AbstractMap.SimpleEntry<Channel, String>(channel, node);
				list.add(pair);

				// Request delivery on new deliveries
				if (!isRegistered) {
					mDelegate.onRegisterForContentDelivery(this, contentId);
				}
			}
			// onContentDeliveryComplete will signal all delivery requests for this ID
		}
	}

	enum IsThisHostTheContentManagerType {
		HOST_TYPE_MANAGER_AP, 
		HOST_TYPE_MANAGER_P2P, 
		HOST_TYPE_GUEST_AP, 
		HOST_TYPE_GUEST_P2P, 
		HOST_TYPE_UNKOWN ,
	}
	/**
	 * Cached host role. It starts as unknown and is resolved on the first call to
	 * isThisHostTheContentManager.
	 */
	IsThisHostTheContentManagerType mIsThisHostTheContentManager = SharedExperienceManager.IsThisHostTheContentManagerType.HOST_TYPE_UNKOWN;

	private boolean isThisHostTheContentManager() {
		boolean res = false;
		// Only the manager roles return true. Guest roles fall to default and return false without
		// checking again.
		switch (mIsThisHostTheContentManager) {
		case HOST_TYPE_MANAGER_AP: // fall through
		case HOST_TYPE_MANAGER_P2P:
			res = true;
			break;
		case HOST_TYPE_UNKOWN:
			// On first use this reads the hybrid channel's user info, so the channel must be
			// acquired, that is the manager enabled. The result is cached as MANAGER_AP or
			// GUEST_AP.
			final UserInfo userInfo = mHybridChannel.getUserInfo(); 
			if (WifiUtils.IsHostOrAP(userInfo.getWifiIp())) {
				res = true;
				mIsThisHostTheContentManager = IsThisHostTheContentManagerType.HOST_TYPE_MANAGER_AP;
			} else {
				mIsThisHostTheContentManager = IsThisHostTheContentManagerType.HOST_TYPE_GUEST_AP;
			}
			break;
		default:
			break;
		}
		Logger.i(TAG, "res:"+res+",mType:"+mIsThisHostTheContentManager);
		return res;
	}

	public void onPeerJoined(Channel channel, String peerName)
	{
		Logger.dx(getClass(), "onPeerJoined",
				null,
				"channel", channel,
				"node", peerName);

		// For each collection whose local page is unknown, asks the joining peer for its current
		// page. The peer's answer comes back as a CurrentPageInfoV1 broadcast.
		final Manifest manifest = mSession.getManifest();
		final Set<String> collections = manifest.getCollections().keySet();

		for (String collectionName : collections) {
			CurrentPage currentPage = mSession.getCurrentPage(collectionName);
			if ((null == currentPage) || (false == currentPage.isKnown()))
			{
				Logger.dx(getClass(), "onPeerJoined",
						"collection ", collectionName," requesting current page from peer",
						"channel", channel,
						"node", peerName);

				CurrentPageRequestV1 m = new CurrentPageRequestV1(collectionName);
				channel.sendMessageToNode(peerName, m);
			}
		}

		if (null != mDelegate) {
			mDelegate.onPeerChanged();
			mDelegate.onViewerPeerChanged();
		}

		if (isThisHostTheContentManager()) {
			sendRemoteNetworkInfo(channel, peerName);
		}

		// Passes the channel's peer count to StatLog.updateMaxUser.
		StatLog.getInstance().updateMaxUser(channel.getPeerCount());
	}

	private void sendRemoteNetworkInfo(Channel channel, String peerName) {
		// Intentionally does nothing.
	}

	public void onPeerLeft(Channel channel, String peerName)
	{
		Logger.dx(getClass(), "onPeerLeft",
				null,
				"channel", channel,
				"node", peerName);

		// Handle departures from sessions channels
		if((mHybridChannel != null) && (mHybridChannel != null) && (channel.getChannelId().equals(mHybridChannel.getChannelId()))) {
		}

		// On departure only the delegate notifications have any effect. Nothing in the session is
		// changed.
		if(null != mDelegate) {
			mDelegate.onPeerChanged();
			mDelegate.onViewerPeerChanged();
		}
	}

	public void onParticipantInfoChanged(Channel channel, String peerName)
	{
		if (null != mDelegate) {
			mDelegate.onPeerChanged();
			mDelegate.onViewerPeerChanged();
		}
		// Each participant change re-evaluates the image and document collections, with the host
		// check on, so only the content manager prunes them.
		clearImgDocSession(channel, true);
	}

	public boolean hasActivity(String[] target, HashSet<String> joinedActivities) {
		boolean res = false;
		// A null set returns false. Any exception during the scan, such as a null target array, is
		// logged and also yields false.
		if ( null == joinedActivities) {
			Logger.logCallerInfo("joinedActivities is null");
			return res;
		}
		try {
			Iterator<String> joinedActivitiesIterator = joinedActivities.iterator();
			while (joinedActivitiesIterator.hasNext() ) {
				String joinedActivityName = joinedActivitiesIterator.next();
				for (String targetActivity : target) {
					// Returns true on the first name that appears in both inputs. For example,
					// target {"MyImages"} against joined {"Chat", "MyImages"} returns true.
					if(targetActivity.equals(joinedActivityName)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	private void clearCollectionFromManifest(ArrayList<String> collections) {
		Logger.logCallerInfo("clearCollectionFromManifest :"+collections);
		// Builds a copy of the manifest without the given collections, then stores it
		// asynchronously. The session changes only if the store succeeds.
		ManifestBuilder manifestBuilder = new ManifestBuilder(mSession.getManifest());
		for (String collection : collections) {
			manifestBuilder.removeCollection(collection);
		}
		Manifest manifest = manifestBuilder.toManifest();
		StorageAgent storage = new StorageAgent(getSession().getSessionId());
		StoreManifestRequest storeManifestRequest = storage.createStoreManifestRequest(manifest);
		storeManifestRequest.addListener(new StoreManifestListener(){
			@Override
			public void onComplete(StoreManifestRequest r, Result result) {
				if( Result.SUCCESS == result ) {
					// The previous manifest is captured before setManifest replaces it. Both
					// delegates are notified after any successful store, even if setManifest
					// returned early because the manifest was equal or invalid.
					Manifest previousManifest = mSession.getManifest();
					setManifest(r.getManifest());
					if (null != mDelegate) {
						mDelegate.onManifestChanged(
								SharedExperienceManager.this,
								mSession,
								previousManifest,
								r.getManifest() );
					}
					if(null != mDelegatePrivateMode) {
						mDelegatePrivateMode.onManifestChanged(
								SharedExperienceManager.this,
								mSession,
								previousManifest,
								r.getManifest() );
					}
				}
			}
		} );
		storeManifestRequest.start();
	}


	public int clearImgDocSession() {
		int result = CLEAR_IMGDOC_SESSION_RESULT_FAILED ;
		// The public form skips the host check. It returns FAILED when the manager is disabled
		// because no hybrid channel exists then.
		if( mHybridChannel != null) {
			Logger.logCallerInfo("not null : mHybridChannel");
			result = clearImgDocSession(mHybridChannel, false);
		} else {
			Logger.logCallerInfo("result : CLEAR_IMGDOC_SESSION_RESULT_FAILED");
		}
		return result;
	}
	/**
	 * Result codes for clearImgDocSession. OK is -1, and the others run from 0 to 4.
	 */
	public static final int CLEAR_IMGDOC_SESSION_RESULT_FAILED = 0;
	public static final int CLEAR_IMGDOC_SESSION_RESULT_DISABLED = 1;
	public static final int CLEAR_IMGDOC_SESSION_RESULT_NOT_HOST = 2;
	public static final int CLEAR_IMGDOC_SESSION_RESULT_HAS_ACTIVITY = 3;
	public static final int CLEAR_IMGDOC_SESSION_RESULT_PARTICIPANT_HAS_ACTIVITY = 4;
	public static final int CLEAR_IMGDOC_SESSION_RESULT_OK = -1;

	private int clearImgDocSession(Channel channel, boolean checkIsHost) {
		// Returns DISABLED when any peer has turned off contents reset, and NOT_HOST when the host
		// check is requested and this device is not the content manager.
		if (! isClearImgDocSessionEnabled(channel)) {
			Logger.logCallerInfo("result : CLEAR_IMGDOC_SESSION_RESULT_DISABLED");
			return CLEAR_IMGDOC_SESSION_RESULT_DISABLED;
		}
		if(checkIsHost && !isThisHostTheContentManager()) {
			Logger.logCallerInfo("not host return");
			Logger.logCallerInfo("result : CLEAR_IMGDOC_SESSION_RESULT_NOT_HOST");
			return CLEAR_IMGDOC_SESSION_RESULT_NOT_HOST;
		}
		Collection<String> usersName = channel.getUsersName(); 
		Iterator<String> userNamesIterator = usersName.iterator();
		Logger.logCallerInfo("clearImgDocSession :"+channel);
		int imgCnt = 0;
		int docCnt = 0;
		// Counts whether the local user has joined the image or document activity. Each count only
		// ever reaches 1.
		if (hasActivity(new String[] {"MyImages"}, channel.getUserInfo().getJoinedActivitiesHS())) {
			imgCnt++;
		}
		if (hasActivity(new String[] {"MyDocumentPages"}, channel.getUserInfo().getJoinedActivitiesHS())) {
			docCnt++;
		}
		Logger.logCallerInfo("imgCnt:"+imgCnt+",docCnt:"+docCnt);
		// If the local user has joined both activities, neither collection can be cleared.
		if ( 0<imgCnt && 0<docCnt) {
			Logger.logCallerInfo("result : CLEAR_IMGDOC_SESSION_RESULT_HAS_ACTIVITY");
			return CLEAR_IMGDOC_SESSION_RESULT_HAS_ACTIVITY;
		}
		// Scans the other participants until both activities are found. Participants without info
		// are skipped.
		while (userNamesIterator.hasNext()) {
			String name = userNamesIterator.next();
			ParticipantInfo participantInfo = channel.getParticipantInfo(name);
			if(participantInfo == null)                                     {
				continue;
			}
			if (imgCnt == 0 && hasActivity(new String[] {"MyImages"}, participantInfo.getJoinedActivities())) {
				imgCnt++;
			}
			if (docCnt == 0 && hasActivity(new String[] {"MyDocumentPages"}, participantInfo.getJoinedActivities())) {
				docCnt++;
			}
			if ( 0<imgCnt && 0<docCnt) {
				break;
			}
		}
		ArrayList<String> toDel = new ArrayList<String>();
		// Only collections that still exist in the manifest are queued for deletion. For example,
		// if no one joined MyDocumentPages and the manifest has it, toDel becomes
		// [MyDocumentPages].
		if(imgCnt == 0 && null != mSession.getManifest().getCollection("MyImages")) {
			toDel.add("MyImages");
		}
		if(docCnt == 0 && null != mSession.getManifest().getCollection("MyDocumentPages")) {
			toDel.add("MyDocumentPages");
		}
		Logger.logCallerInfo("imgCnt:"+imgCnt+",docCnt:"+docCnt);
		Logger.logCallerInfo("toDel:"+toDel);
		if(0<toDel.size()) {
			// OK is returned as soon as the store request starts. The manifest changes later, when
			// the store completes.
			clearCollectionFromManifest(toDel);
			Logger.logCallerInfo("result : CLEAR_IMGDOC_SESSION_RESULT_OK");
			return CLEAR_IMGDOC_SESSION_RESULT_OK;
		}  
		Logger.logCallerInfo("result : CLEAR_IMGDOC_SESSION_RESULT_PARTICIPANT_HAS_ACTIVITY");
		// This code is also returned when an activity is unused but its collection is already
		// absent from the manifest.
		return CLEAR_IMGDOC_SESSION_RESULT_PARTICIPANT_HAS_ACTIVITY;
	}

	//
	// Session channel message handlers
	//

	public void onCurrentPageRequestV1(Channel channel,
			String peerName,
			CurrentPageRequestV1 m) {
		Logger.logCallerInfo("---");
		// Answers only when the local page for that collection is known. The reply is broadcast to
		// all peers with its current age, not sent to the requester alone.
		CurrentPage currentPage = mSession.getCurrentPage(m.getCollectionName());
		if ((null == currentPage) || (false == currentPage.isKnown())) {
			return;
		}

		CurrentPageInfoV1 r = new CurrentPageInfoV1(
				m.getCollectionName(),
				currentPage.getContentId(),
				currentPage.getAge());

		mHybridChannel.sendMessageToAll(r);
	}

	private void onCurrentPageInfoV1(
			Channel channel,
			String peerName,
			CurrentPageInfoV1 m)
	{
		Logger.logCallerInfo("---");

		final String remoteCollectionName = m.getCollectionName();
		final String remoteContentId = m.getContentId();
		final long remoteAge = m.getAge();

		// Rebuilds the remote record with its reported age so the freshness comparison can be
		// made.
		final CurrentPage remoteCurrentPage =
				CurrentPage.existingPage(
						remoteCollectionName,
						remoteContentId,
						remoteAge);

		final CurrentPage localCurrentPage =
				mSession.getCurrentPage(m.getCollectionName());

		// The remote page is adopted when there is no local page or when it is fresher. Otherwise
		// the message is ignored.
		if ((null == localCurrentPage) ||
				(remoteCurrentPage.isFresher(localCurrentPage))) {
			mSession.setCurrentPage(remoteCollectionName, remoteCurrentPage);

			// Reschedule out of cycle propagation
			// as we just changed our own current page
			rescheduleCurrentPagePropagation();

			if (isPrivateMode()) {
				Logger.i(TAG, "private mode ignore current page");
				// In private mode the change is stored here instead of reported, and each new
				// change overwrites the last. If there was no local page, previousPage is null,
				// and setPrivateMode will not replay it.
				mLastPg_collectionName = remoteCollectionName;
				mLastPg_previousPage = localCurrentPage;
				mLastPg_page = remoteCurrentPage;
			} else {
				// Trigger delegate 
				if (null != mDelegate) {
					mDelegate.onCurrentPageChanged(this,
							mSession,
							remoteCollectionName,
							localCurrentPage,
							remoteCurrentPage);
				}
			}
		}
	}
	/**
	 * Page change held back during private mode, replayed once by setPrivateMode(false).
	 */
	private String mLastPg_collectionName = null;
	private CurrentPage mLastPg_previousPage = null;
	private CurrentPage mLastPg_page = null;

	public void onPageCommandV1(Channel channel,
			String peerName,
			PageCommandV1 m) {
		Logger.logCallerInfo("---");

		final String contentId = m.getContentId();
		final PageState pageState = mSession.getPageStateNEW(m.getContentId());

		// Look up the handler for this page command
		final PageCommandHandler h = mHandlers.get(m.getMessageType());

		boolean r2 = false ;

		if (null != h)
		{
			// A handler was found
			r2 = h.applyPageCommand(m, pageState);
		}else
		{
			// There's no handler
			Logger.dx(getClass(), "onPageCommandV1",
					"Getting PageCommandHandler for type '"+m.getMessageType()+"' failed");
		}

		// The delegate hears about the command only when the handler reports that it applied it.
		if (r2 && null != mDelegate) {
			mDelegate.onPageCommand(this, contentId, m, pageState);
		}
	}

	public PageState onSendPageCommand(PageCommandV1 m) {
		Logger.logCallerInfo("---");

		// Broadcasts a local command when enabled and returns the session's page state. The
		// command is not applied to that state here.
		final PageState pageState = mSession.getPageStateNEW(m.getContentId());

		if (null != mHybridChannel) {
			mHybridChannel.sendMessageToAll(m);
		}

		return pageState;
	}
	private void onManifestInfoV1(
			Channel channel,
			String node,
			ManifestInfoV1 m)
	{
		Logger.logCallerInfo("---");

		// While a fetch is pending, further manifest announcements are ignored, so at most one
		// fetch runs at a time.
		if (null == mFetchManifestRequest)
		{
			final String remoteManifestId = m.getManifestId();
			final long remoteManifestAge = m.getAge();

			final String localManifestId = mSession.getManifest().getManifestId();
			final long localManifestAge = mSession.getManifest().getAge();
			// An invalid local manifest is only logged and then falls through to fetch the remote
			// one.
			if(!mSession.getManifest().isValid()) {
				Logger.e(TAG, "onManifestInfoV1 local manifest is invalid..");
			} else if (localManifestId.equals(remoteManifestId) || (localManifestAge <= remoteManifestAge) ) {
				Logger.dx(
						getClass(), "onManifestInfoV1",
						"remote manifest is stale, ignoring",
						"remoteManifestId", remoteManifestId,
						"localManifestId", localManifestId,
						"localManifestAge", localManifestAge,
						"remoteManifestAge", remoteManifestAge);
				return;
			}

			Logger.dx(getClass(), "onManifestInfoV1",
					"remote manifest is fresh",
					"localManifestId", localManifestId);

			Logger.dx(getClass(), "onManifestInfoV1",
					"requesting remote manifest...",
					"remoteManifestId", remoteManifestId);

			// Turns the remote age into a timestamp on this device's elapsedRealtime clock. For
			// example, 100000 - 1200 = 98800, which is passed on to the read request.
			final long manifestTimestamp =
					SystemClock.elapsedRealtime() - remoteManifestAge;

			// remote manifest is fresh, fetch it
			mFetchManifestRequest = mManifestFetcher.createFetchManifestRequest(
					mSession.getSessionId(),
					remoteManifestId);

			mFetchManifestRequest.addListener(
					new FetchFileListener() {
						@Override
						public void onComplete(FetchFileRequest r,
								Result result,
								String path) {
							onFetchManifestComplete(r,
									result,
									path,
									manifestTimestamp);
						}
					});

			// Fly little request... fly!
			mFetchManifestRequest.start();

			/*
             * The listener attached above will be called back either with
             * an error result or a valid path to a downloaded manifest file.
             *
             * If the manifest file downloads successfully, a request to read
             * the manifest (parse it into an object) will be created.
             *
             * The request to read the manifest will either fail or return
             * a valid manifest.
             *
             * Only one outstanding manifest fetch will exist at any given time.
             */
		}
	}

	private void onFetchManifestComplete(
			FetchFileRequest r,
			Result result,
			String path,
			long manifestTimestamp)
	{
		Logger.logCallerInfo("---");

		// After disable() the fetch was invalidated and mEnabled is false, so a late completion is
		// ignored here.
		if (mEnabled)
		{
			Logger.logCallerInfo("---");

			// The IDs are read from the field before it is cleared. The field is non-null here
			// while enabled.
			final String sessionId = mFetchManifestRequest.getSessionId();
			final String manifestId = mFetchManifestRequest.getManifestId();

			// Unset the fetch request
			mFetchManifestRequest = null;

			// A failed fetch is not retried here. Because the field is now null, the next fresher
			// ManifestInfoV1 from a peer starts a new fetch.
			if (result.isError())
			{
				Logger.dx(getClass(), "onFetchManifestComplete",
						"manifest fetch failed",
						"request", r,
						"result", result,
						"path", path);
			}
			else
			{
				Logger.dx(getClass(), "onFetchManifestComplete",
						"manifest fetch succeeded",
						"request", r,
						"result", result,
						"path", path);

				// Manifest downloaded. Read it.
				final StorageAgent storageAgent = new StorageAgent(sessionId);
				// Parses the downloaded manifest for this session, carrying the timestamp computed
				// from the remote age.
				mReadManifestRequest =
						storageAgent.createReadManifestRequest(
								manifestId,
								manifestTimestamp);

				mReadManifestRequest.addListener(
						new ReadManifestListener() {
							@Override
							public void onComplete(ReadManifestRequest r,
									Result result,
									Manifest manifest) {
								onReadManifestRequestComplete(r,
										result,
										manifest);
							}
						});

				mReadManifestRequest.start();
			}
		}
	}

	private void onReadManifestRequestComplete(
			ReadManifestRequest r,
			Result result,
			Manifest manifest)
	{
		Logger.logCallerInfo("---");

		// The read request is cleared before the enabled check, so it is forgotten even when a
		// disabled manager ignores its result.
		final String sessionId = mReadManifestRequest.getSessionId();
		final String manifestId = mReadManifestRequest.getManifestId();

		// Unset the read request
		mReadManifestRequest = null;

		if (!mEnabled) {
			return;
		}

		if (result.isError())
		{
			Logger.dx(getClass(), "onReadManifestRequestComplete",
					"manifest read failed",
					"request", r,
					"result", result,
					"sessionId", sessionId,
					"manifestId", manifestId);
		}
		else
		{
			Logger.logCallerInfo("---");

			final Manifest previousManifest = mSession.getManifest();
			// The manifest is applied to the session directly instead of through setManifest, so
			// no immediate ManifestInfoV1 is sent. The short initial timer below announces it
			// instead.
			mSession.setManifest(manifest);

			// Reschedule manifestinfo propagation
			rescheduleManifestInfoPropagation(true);

			if (null != mDelegate) {
				mDelegate.onManifestChanged(
						this,
						mSession,
						previousManifest,
						manifest);
			}

			// Both the regular and the private-mode delegates learn of the new manifest.
			if (null != mDelegatePrivateMode) {
				mDelegatePrivateMode.onManifestChanged(
						this,
						mSession,
						previousManifest,
						manifest);
			}
		}
	}
	/**
	 * Gets the local session channel.
	 *
	 * Falls back to looking the channel up from the messaging client
	 * when there is no hybrid channel.
	 */
	public LocalChannel getLocalSessionChannel()
	{
		Logger.i(TAG, "this:"+this+",mHybridChannel:"+mHybridChannel);
		LocalChannel localChannel = null;
		// While disabled it falls back to the global MessagingClient instance, not the client
		// given to the constructor, and looks the channel up by session ID.
		if( null != mHybridChannel ) {
			localChannel = mHybridChannel.getLocalChannel();
		} else {
			Logger.i(TAG, "this:"+this+",mHybridChannel was null");
			localChannel = MessagingClient.GetInstance().getLocalChannel(LocalChannel.getChannelIdForSession(mSession));
		}

		return localChannel;
	}

	public HybridChannel getHybridChannel()
	{
		// Null while the manager is disabled.
		return mHybridChannel;
	}

	@Override
	public void onContentDeliveryComplete(String contentId,
			Result result,
			String fileName) {

		// On error the pending content deliveries are left in place
		if (result.isSuccess())
		{
			// On a failed delivery the queue stays in place, so later requests for that ID only
			// append and do not register again.
			LinkedList<Map.Entry<Channel, String>> list = null;

			synchronized (mContentDeliveryLock) {
				// The queue is removed and the delegate unregistered under the lock. The file
				// offers are sent after the lock is released.
				list = mContentDeliveries.get(contentId);
				mContentDeliveries.remove(contentId);

				if (null != mDelegate)
				{
					mDelegate.onUnregisterFromContentDelivery(this, contentId);
				}
			}

			if (null != list)
			{
				for (
						Iterator<Map.Entry<Channel, String>> i = list.iterator();
						i.hasNext();
						)
				{
					Map.Entry<Channel, String> pair = i.next();
					// Each waiting node is offered the file on the channel it asked on, with the
					// 60000 ms timeout. Entries are removed as they are served.
					FileIssueV1 issue =
							FileIssueV1.createFileIssueForContent(
									contentId,
									fileName);

					pair.getKey().sendFileIssueToNode(
							pair.getValue(),
							issue,
							FILE_OFFER_TIMEOUT_MILLISECONDS);
					i.remove();
				}

				list.clear();
			}
		}
	}

	public void onDrawingSyncResponseV1Real(Channel channel,
			String node,
			DrawingSyncNotificationV1 m)
	{
		// The drawing-sync handlers only log the message. They change no state.
		Logger.dx(getClass(), "onDrawingSyncResponseV1",
				"debug",
				"node", node,
				"message", m);
	}
	public void onDrawingSyncJsonRequestReal(Channel channel,
			String node,
			DrawingSyncJsonRequestV1 m)
	{
		Logger.dx(getClass(), "onDrawingSyncRequestV1",
				"debug",
				"node", node,
				"message", m);
	}
	public void onDrawingSyncJsonResponseV1Real(Channel channel,
			String node,
			DrawingSyncJsonResponseV1 m)
	{
		Logger.dx(getClass(), "onDrawingSyncJSONResponseV1",
				"debug",
				"node", node,
				"message", m);
	}

	@Override
	public void onContentDeliveryProgress(String contentId, Progress progress) {
		// While loading, every node waiting on this content is told availability 1 over the hybrid
		// channel, whichever channel it asked on. Duplicate entries get duplicate messages.
		if (progress.isLoading()) {
			synchronized (mContentDeliveryLock) {
				LinkedList<Map.Entry<Channel, String>> list = mContentDeliveries.get(contentId);
				if (list != null) {
					final DataKey dk = new DataKey("CONTENT", contentId);
					FileAvailabilityInfoV1 message = new FileAvailabilityInfoV1(dk,
							1);

					for (
							Iterator<Map.Entry<Channel, String>> i = list.iterator();
							i.hasNext();
							)
					{
						Map.Entry<Channel, String> pair = i.next();
						mHybridChannel.sendMessageToNode(pair.getValue(),
								message);
					}
				}
			}
		}
	}

	@Override
	public void onContentDeliveryAbort(String contentId) {
		// An abort only logs. The waiting queue is left untouched.
		Logger.logCallerInfo("---");
	}

	public Session getSession() {
		return mSession;
	}
	public void setPrivateMode(boolean pmode) {
		this.mPrivateMode = pmode;
		// Leaving private mode replays the held page change once and then clears it. If no
		// delegate is set, the change is kept for a later call.
		if( ! mPrivateMode ) {
			if( mLastPg_collectionName != null && mLastPg_previousPage != null && mLastPg_page != null && mDelegate != null) {
				mDelegate.onCurrentPageChanged(this, mSession, mLastPg_collectionName, mLastPg_previousPage, mLastPg_page);
				mLastPg_collectionName = null;
				mLastPg_previousPage = null;
				mLastPg_page = null;

			}
		}
	}

	private boolean mPrivateMode = false;
	public boolean isPrivateMode() {
		// Reflects only the flag set by setPrivateMode, which starts out false.
		return true == mPrivateMode;
	}
	public boolean isClearImgDocSessionEnabled() {
		// Returns false while disabled because there is no hybrid channel to inspect.
		boolean enabled = false;
		if( mHybridChannel != null) {
			Logger.logCallerInfo("not null : mLocalSessionChannel");
			enabled = isClearImgDocSessionEnabled(mHybridChannel); 
		}
		return enabled;
	}

	private boolean isClearImgDocSessionEnabled(Channel channel) {
		// Returns false as soon as any peer with known info has contents reset turned off. Peers
		// without info are skipped, and no peers at all gives true.
		Collection<String> usersPeer = channel.getPeers();
		Iterator<String> usersPeerIterator = usersPeer.iterator();
		while (usersPeerIterator.hasNext()) {
			String name = usersPeerIterator.next();
			ParticipantInfo participantInfo = channel.getParticipantInfo(name);
			if(participantInfo == null) {
				continue;
			}
			if(! participantInfo.getContentsResetEnabled()) {
				return false;
			}
		}
		return true;
	}

	//
	// Delegate interface
	//

	public interface SharedExperienceManagerDelegate {
		public boolean onPageEdited(SharedExperienceManager pageStateEditor,
				Session session,
				String contentId,
				PageStateNode pageState,
				PageEditNode pageEdit);

		public void onPageCommand(SharedExperienceManager sender,
				String contentId,
				PageCommandV1 message,
				PageState pageState);

		public void onViewerPeerChanged();
		public void onPeerChanged();

		public void onUserJoined(SharedExperienceManager sender,
				Session session,
				String node);

		public void onCurrentPageChanged(SharedExperienceManager sender,
				Session session,
				String collectionName,
				CurrentPage previousPage,
				CurrentPage currentPage);

		public void onManifestChanged(SharedExperienceManager sender,
				Session session,
				Manifest previousManifest,
				Manifest manifest);

		public void onRegisterForContentDelivery(
				SharedExperienceManager sender,
				String contentId);

		public void onUnregisterFromContentDelivery(
				SharedExperienceManager sender,
				String contentId);
	}

	//
	// Channel listener
	//

	private class LobbyChannelListener extends BaseChannelListener {
		/**
		 * The lobby listener handles only session summary and manifest requests. Other lobby
		 * messages go to the BaseChannelListener defaults.
		 */
		@Override
		public void onSessionSummaryRequestV1(Channel channel,
				String peerName,
				SessionSummaryRequestV1 m) {
			SharedExperienceManager.this.onSessionSummaryRequestV1(channel,
					peerName,
					m);
		}

		@Override
		protected void onManifestRequestV1(Channel channel,
				String peerName,
				FileRequestV1 m,
				String manifestId) {
			SharedExperienceManager.this.onManifestRequestV1(channel,
					peerName,
					m,
					manifestId);
		}
	}

	private class SessionChannelListener extends BaseChannelListener {
		/**
		 * The session listener forwards peer events and session messages to the outer handlers.
		 * Manifest requests are accepted here as well as on the lobby channel.
		 */
		public void onPeerJoined(Channel channel, String node){
			SharedExperienceManager.this.onPeerJoined(channel, node);
		}

		public void onPeerLeft(Channel channel, String node){
			SharedExperienceManager.this.onPeerLeft(channel, node);
		}

		public void onParticipantInfoChanged(Channel channel, String peerName){
			SharedExperienceManager.this.onParticipantInfoChanged(channel, peerName);
		}

		@Override
		public void onCurrentPageRequestV1(Channel channel,
				String peerName,
				CurrentPageRequestV1 m) {
			SharedExperienceManager.this.onCurrentPageRequestV1(channel,
					peerName,
					m);

		}

		@Override
		public void onCurrentPageInfoV1(Channel channel,
				String peerName,
				CurrentPageInfoV1 m) {
			SharedExperienceManager.this.onCurrentPageInfoV1(channel,
					peerName,
					m);
		}

		@Override
		public void onPageCommandV1(Channel channel,
				String peerName,
				PageCommandV1 m) {
			SharedExperienceManager.this.onPageCommandV1(channel,
					peerName,
					m);
		}

		@Override
		public void onManifestInfoV1(Channel channel,
				String peerName,
				ManifestInfoV1 m) {
			SharedExperienceManager.this.onManifestInfoV1(channel,
					peerName,
					m);
		}

		@Override
		public void onPageEditV1(Channel channel,
				String peerName,
				PageEditV1 m) {
			SharedExperienceManager.this.onPageEditV1(channel,
					peerName,
					m);
		}

		@Override
		protected void onManifestRequestV1(Channel channel,
				String peerName,
				FileRequestV1 m,
				String manifestId) {
			SharedExperienceManager.this.onManifestRequestV1(channel,
					peerName,
					m,
					manifestId);
		}

		@Override
		protected void onContentRequestV1(Channel channel,
				String peerName,
				FileRequestV1 m,
				String contentId) {
			SharedExperienceManager.this.onContentRequestV1(channel,
					peerName,
					m,
					contentId);
		}

		@Override
		public void onDrawingSyncJsonRequest(Channel channel,
				String peerName,
				DrawingSyncJsonRequestV1 m) {
			// The drawing-sync messages are forwarded to handlers that only log.
			SharedExperienceManager.this.onDrawingSyncJsonRequestReal(channel,
					peerName,
					m);
		}
		@Override
		public void onDrawingSyncResponseV1(Channel channel,
				String peerName,
				DrawingSyncNotificationV1 m) {
			SharedExperienceManager.this.onDrawingSyncResponseV1Real(channel,
					peerName,
					m);
		}
		@Override
		public void onDrawingSyncJSONResponseV1(Channel channel,
				String peerName,
				DrawingSyncJsonResponseV1 m) {
			SharedExperienceManager.this.onDrawingSyncJsonResponseV1Real(channel,
					peerName,
					m);
		}
	}


	//
	// Data
	//

	// Control
	private final Session mSession;
	private final MessagingClient mMessagingClient;
	private final PageStateManager mPageStateManager;
	/**
	 * Bound in the constructor to the session channel ID. It is enabled and disabled together with
	 * this manager.
	 */
	private final ManifestFetcher mManifestFetcher;
	private final ChannelListener mLobbyChannelListener =
			new LobbyChannelListener();
	private final ChannelListener mSessionChannelListener =
			new SessionChannelListener();

	// Messaging
	private ConnectionHandle mConnection;
	/**
	 * The lobby and hybrid channels are non-null only between enable() and disable().
	 */
	private LocalChannel mLobbyChannel;
	private HybridChannel mHybridChannel;

	// State
	private boolean mEnabled;

	// Transient
	private FetchManifestRequest mFetchManifestRequest;
	/**
	 * The pending manifest read, started after a successful fetch and cleared when it completes.
	 */
	private ReadManifestRequest mReadManifestRequest;
	private final Runnable mPropagateCurrentPageRunnable;
	private final Runnable mPropagateManifestInfoRunnable;
	private final Runnable mPropagatePingRequestRunnable;
	private final Random mRandom = new Random();

	/**
	 * Guards mContentDeliveries and the queues inside it.
	 */
	private Object mContentDeliveryLock = new Object();
	/**
	 * Maps a content ID to the (channel, node) pairs waiting for that content. A key exists from
	 * the first request until a successful delivery.
	 */
	private HashMap<String, LinkedList<Map.Entry<Channel, String>>>
	mContentDeliveries =
	new HashMap<String, LinkedList<Map.Entry<Channel, String>>>();

	/**
	 * Page command handlers keyed by message type, used by onPageCommandV1 and updated by both
	 * delegate setters.
	 */
	private final HashMap<String, PageCommandHandler> mHandlers= new HashMap<String, PageCommandHandler>(); 

	//
	private SharedExperienceManagerDelegate mDelegate; 
	/**
	 * The private-mode delegate is not cleared by disable(), unlike mDelegate.
	 */
	private SharedExperienceManagerDelegate mDelegatePrivateMode; 

	/**
	 * Next ping ID, incremented after each ping.
	 */
	private Integer mPingId;

	private ContentMap mContentMap = null;

}
