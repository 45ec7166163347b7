/*
 * Resolves content requests by content id to a local file path, trying three sources in order: a
 * path already recorded in the ContentMap, rendering a document page from a document mapped
 * outside the session content directory, and a network fetch through ContentFetcher. Requests for
 * the same id are grouped in a multimap, so a single result completes all of them and notifies the
 * delegate per request. Fetches wait in a high-priority and a normal queue and move to a running
 * set of at most three; each completion starts more. mFetchLock guards the request map and fetch
 * queues, and disable() invalidates every queued or running fetch.
 */
package com.samsung.groupcast.session.controller;

import com.samsung.groupcast.application.IOQueue;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.document.DocumentEngine;
import com.samsung.groupcast.document.RenderPageListener;
import com.samsung.groupcast.document.RenderPageParams;
import com.samsung.groupcast.document.RenderPageRequest;
import com.samsung.groupcast.messaging.MessagingClient;
import com.samsung.groupcast.requests.Progress;
import com.samsung.groupcast.requests.Request;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.requests.Starter;
import com.samsung.groupcast.session.model.ContentItem;
import com.samsung.groupcast.session.model.DocumentPageItem;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.session.storage.SessionStorage;
import com.samsung.groupcast.utility.FileTools;
import com.samsung.groupcast.utility.MultiMap;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContentBroker {
	public interface ContentBrokerDelegate {
		void onContentAvailable(ContentBroker broker, String contentId, String path);
	}
	
	/**
	 * One page render shared by every content request that needs that page; the render is
	 * invalidated when its last dependent request leaves.
	 */
	private static class RenderPageRequestRecord {
		RenderPageRequest renderPageRequest;
		HashSet<ContentRequest> dependentContentRequests = new HashSet<ContentRequest>();
	}
	
	/**
	 * Cap on the size of mRunningFetchRequests; waiting fetches start as slots free up.
	 */
	private static final int MAX_CONCURRENT_DOWNLOADS = 3;
	
	/**
	 * Pending content requests keyed by content id; several requests may wait on the same id.
	 */
	private final MultiMap<String, ContentRequest> mContentRequests = new MultiMap<String, ContentRequest>();
	private final HashMap<String, RenderPageRequestRecord> mRenderPageRequestRecords = new HashMap<String, RenderPageRequestRecord>();
	/**
	 * Keyed by content id; an id sits in at most one of these three maps, since a fetch is created
	 * only when all three lack it and every move removes it from the old map.
	 */
	private LinkedHashMap<String, FetchContentRequest> mRunningFetchRequests = new LinkedHashMap<String, FetchContentRequest>();
	/**
	 * Insertion order matters: the normal queue is served from its newest entry, the high-priority
	 * queue from its oldest.
	 */
	private LinkedHashMap<String, FetchContentRequest> mWaitingFetchRequests = new LinkedHashMap<String, FetchContentRequest>();
	private LinkedHashMap<String, FetchContentRequest> mWaitingFetchRequestsHP = new LinkedHashMap<String, FetchContentRequest>();
	private Object mFetchLock = new Object();
	
	private final Session mSession;
	private final ContentMap mContentMap;
	private final ContentFetcher mContentFetcher;
	private ContentBrokerDelegate mDelegate;
	private boolean mEnabled;

	public ContentBroker(MessagingClient messagingClient, Session session, ContentMap contentMap) {
		Verify.notNull("messagingClient", messagingClient);
		Verify.notNull("session", session);
		Verify.notNull("contentMap", contentMap);
		
		Logger.dx(getClass(), "ContentBroker", null, "sessionId", session.getSessionId(), "contentMap", contentMap);
		mSession = session;
		mContentMap = contentMap;
		mContentFetcher = new ContentFetcher(messagingClient, session);
	}
	
	public void setDelegate(ContentBrokerDelegate delegate) {
		mDelegate = delegate;
	}
	
	public ContentMap getContentMap() {
		return mContentMap;
	}

	public void enable() {
		if (!mEnabled) {
			Logger.dx(getClass(), "enable");
			mEnabled = true;
			mContentFetcher.enable();
		}
	}

	public void disable() {
		if (mEnabled) {
			// 자원 정리
			{
				// Waiting queues are emptied before the running set, and each removed fetch is
				// invalidated, so processNextDownloadFetchRequest cannot start any of them again.
				synchronized(mFetchLock)
				{
					{
						Iterator<Map.Entry<String, FetchContentRequest>> iter = mWaitingFetchRequests.entrySet().iterator();
						while(iter.hasNext())
						{
							Map.Entry<String, FetchContentRequest> entry = iter.next();
							iter.remove();
							
							FetchContentRequest request = entry.getValue();
							request.invalidate();
						}
					}
					
					{
						Iterator<Map.Entry<String, FetchContentRequest>> iter = mWaitingFetchRequestsHP.entrySet().iterator();
						while(iter.hasNext())
						{
							Map.Entry<String, FetchContentRequest> entry = iter.next();
							iter.remove();
							
							FetchContentRequest request = entry.getValue();
							request.invalidate();
						}
					}
					
					{
						Iterator<Map.Entry<String, FetchContentRequest>> iter = mRunningFetchRequests.entrySet().iterator();
						while(iter.hasNext())
						{
							Map.Entry<String, FetchContentRequest> entry = iter.next();
							iter.remove();
							
							FetchContentRequest request = entry.getValue();
							request.invalidate();
						}
					}
				}
			}
			
			Logger.dx(getClass(), "disable");
			mEnabled = false;
			// The fetcher is disabled only after all its requests are invalidated and dropped from
			// the maps.
			mContentFetcher.disable();
		}
	}
	
	public void deleteCachedContent() {
		Logger.dx(getClass(), "deleteCachedContent");

		// The id is read now on the caller's thread; the recursive delete of the session directory
		// runs later on the IO queue.
		final String sessionId = mSession.getSessionId();

		IOQueue.post(new Runnable() {
			@Override
			public void run() {
				String path = SessionStorage.getSessionDirectoryPath(sessionId);
				FileTools.deleteDirectoryRecursively(path);
			}
		});		
	}
	
	public ContentRequest createContentRequest(String contentId) {
		Verify.notNull("contentId", contentId);
		
		// Content Request 생성.
		ContentRequest request = new ContentRequest(contentId, new Starter() {
			@Override
			public void start(Request r) {
				ContentRequest request = (ContentRequest)r;
				handleContentRequest(request);
			}	
		});
		
		request.addListener(new ContentListener() {
			@Override
			public void onInvalidated(Request r) {
				ContentRequest request = (ContentRequest)r;
				cleanupContentRequest(request);
				mContentRequests.remove(request.getContentId(), request);
			}

			@Override
			public void onPriorityChanged(Request r) {
				// A priority change raises the shared render's priority and may move a waiting
				// fetch between queues.
				ContentRequest request = (ContentRequest)r;
				reprioritizeContentRequest(request);				
			}
		});
		
		return request;
	}
	
	private void handleContentRequest(ContentRequest request) {
		// 해당 content 에 대한 Content Request 추가.
		final String contentId = request.getContentId();		
		synchronized(mFetchLock)
		{
			// Registered before any source is tried, so a completion fired right after still finds
			// this request.
			mContentRequests.put(contentId, request);
		}
		
		// Content Id 의 contentItem 이 manifest 에 없으면 progressing 처리 skip.
		ContentItem item = mSession.getManifest().getItem(contentId);
		// The error completion is posted to the main queue instead of running inline within the
		// start call.
		if (item == null) {
			final String cId = contentId;
			MainQueue.post(new Runnable() {
				@Override
				public void run() {
					Logger.dx(getClass(), "handleContentRequest", "manifest does not contain item", "contentId", cId);
					completeContentRequests(cId, Result.INVALID_ID_ERROR, null);
				}				
			});
			return;
		}

		// 핸들링 처리
		synchronized(mFetchLock)
		{
			// The three sources are tried in order under the lock; the network path always claims
			// the request.
			if (!handleContentRequestViaContentMap(request)) {
				if (!handleContentRequestViaLocalProcessing(request)) {
					handleContentRequestViaNetworkRetrieval(request);
				}
			}
		}
	}
	
	private boolean handleContentRequestViaContentMap(ContentRequest request) {
		boolean handled = false;
		final String contentId = request.getContentId();
		ContentItem item = mSession.getManifest().getItem(contentId);
		// Only the path decides the outcome here; item is used for logging alone.
		final String path = mContentMap.getContentPath(contentId);
		
		if (path == null) {
			return false;
		}
		
		Logger.dx(getClass(), "handleContentRequestViaContentMap", "success", "item", item, "path", path);
	
		// 해당 contentId 의 progressing 을 success 로 변경.
		MainQueue.post(new Runnable() {
			@Override
			public void run() {
				completeContentRequests(contentId, Result.SUCCESS, path);
			}
		});

		handled = true;
		
		return handled;
	}
	
	private boolean handleContentRequestViaLocalProcessing(ContentRequest contentRequest) {
		boolean handled = false;
		String contentId = contentRequest.getContentId();
		ContentItem item = mSession.getManifest().getItem(contentId);

		// Only items of type 2 are handled here, and they are cast to DocumentPageItem; any other
		// item falls through to network retrieval.
		if (item.getType() != 2) {
			return false;
		}

		DocumentPageItem pageItem = (DocumentPageItem)item;
		String documentId = pageItem.getDocumentId();
		String documentPath = mContentMap.getContentPath(documentId);
		int index = pageItem.getIndex();

		// The page can be rendered only when its parent document already has a local path.
		if (documentPath == null) {
			return false;
		}
		
		// A document path that starts with the session content directory string is declined, so
		// such pages go to network retrieval instead of local rendering.
		if(documentPath.regionMatches(0, SessionStorage.getSessionContentDirectoryPath(mSession.getSessionId()), 0, SessionStorage.getSessionContentDirectoryPath(mSession.getSessionId()).length())) {
			return false;
		}
				
		// One render request per content id is shared; an existing record means a render is
		// already under way for this page.
		RenderPageRequestRecord record = mRenderPageRequestRecords.get(contentId);
		boolean hasValidRenderPageRequest = record != null;
		if (record == null) {
			Logger.dx(getClass(), "handleContentRequestViaLocalProcessing", "document available, rendering page", "path", documentPath, "index", index);
			record = new RenderPageRequestRecord();
			record.renderPageRequest = createRenderPageRequest(contentId, index, documentPath);
			mRenderPageRequestRecords.put(contentId, record);
		}
		Logger.dx(getClass(), "handleContentRequestViaLocalProcessing", "render page request already exists", "documentPath", documentPath, "index", index);
		
		record.dependentContentRequests.add(contentRequest);
		RenderPageRequest renderPageRequest = record.renderPageRequest;
		record.dependentContentRequests.add(contentRequest);

		// Update the priority to match the most important request.
		int priority = Math.max(renderPageRequest.getPriority(), contentRequest.getPriority());
		renderPageRequest.setPriority(priority);

		// Only a newly created render is started; joining requests just wait on it.
		if (!hasValidRenderPageRequest) {
			renderPageRequest.start();
		}

		// Indicate that a load operation is occurring.
		Logger.dx(getClass(), "handleContentRequestViaLocalProcessing", "### UPDATING PROGRESS TO LOADING ###");
		// The request reports loading whether it started the render or joined one.
		contentRequest.setProgress(Progress.loading());
		
		handled = true;
		
		return handled;
	}
	
	private boolean handleContentRequestViaNetworkRetrieval(final ContentRequest contentRequest) {		
		ContentItem item = mSession.getManifest().getItem(contentRequest.getContentId());
		Logger.dx(getClass(), "handleContentRequestViaNetworkRetrieval", null, "item", item);		
		// item is non-null here because handleContentRequest returned early for ids missing from
		// the manifest.
		final String contentId = item.getContentId();
		
		synchronized(mFetchLock)
		{
			// A fetch already running or waiting in either queue is reused. Its completion
			// serves this request through mContentRequests.
			FetchContentRequest fetchContentRequest = mRunningFetchRequests.get(contentId);
			if(fetchContentRequest == null)
			{
				fetchContentRequest = mWaitingFetchRequests.get(contentId);
				if(fetchContentRequest == null) {
					fetchContentRequest = mWaitingFetchRequestsHP.get(contentId);
				}
				if(fetchContentRequest == null)
				{
					fetchContentRequest = mContentFetcher.createFetchContentRequest(contentId);
					fetchContentRequest.addListener(new FetchFileListener() {
						@Override
						public void onProgress(FetchFileRequest request, Progress progress) {
							Logger.dx(getClass(), "onProgress", null, "request", request, "progress", progress);
							synchronized(mFetchLock)
							{
								progressContentRequests(contentId, progress);
							}
						}
			
						@Override
						public void onComplete(FetchFileRequest request, Result result, String path) {
							Logger.dx(getClass(), "onComplete", null, "request", request, "result", result, "path", path);
							synchronized(mFetchLock)
							{
								// Recording the path lets later requests for this id resolve
								// straight through the ContentMap.
								if (result.isSuccess()) {
									mContentMap.addItemMapping(contentId, path);
								}
				
								// Order: complete every waiting request, free the running slot,
								// then fill free slots from the queues.
								completeContentRequests(contentId, result, path);
								mRunningFetchRequests.remove(contentId);
								processNextDownloadFetchRequest();
							}
						}
					});
					
					// Priority 2 routes the fetch to the high-priority queue; any other value goes
					// to the normal queue.
					if(2 == contentRequest.getPriority()) {
						mWaitingFetchRequestsHP.put(contentId, fetchContentRequest);
					} else {
						mWaitingFetchRequests.put(contentId, fetchContentRequest);
					}
					
					// The new fetch may start at once if fewer than three are running.
					processNextDownloadFetchRequest();
				}
			}
		}
		
		return true;
	}
	
	private void processNextDownloadFetchRequest() {
		synchronized(mFetchLock)
		{
			// Example: one running, high-priority A, B, C and normal X, Y waiting: A then B start,
			// filling three slots, while C, X and Y wait. With the high-priority queue empty, only
			// the newest normal entry starts and the loop breaks, so at most one normal fetch
			// starts per call; with X, Y, Z waiting and none running, only Z starts.
			while(MAX_CONCURRENT_DOWNLOADS > mRunningFetchRequests.size()) {
				boolean found = false;
				
				{
					Iterator<Map.Entry<String, FetchContentRequest>> iter = mWaitingFetchRequestsHP.entrySet().iterator();
					if(iter.hasNext())
					{
						found = true;
						
						Map.Entry<String, FetchContentRequest> entry = iter.next();
						
						mRunningFetchRequests.put(entry.getKey(), entry.getValue());
						entry.getValue().start();
						iter.remove();
					}
				}
				
				if(!found)
				{
					Iterator<Map.Entry<String, FetchContentRequest>> iter = mWaitingFetchRequests.entrySet().iterator();
					while(iter.hasNext())
					{
						Map.Entry<String, FetchContentRequest> entry = iter.next();
						if (!iter.hasNext()) // start the most recently queued request
						{
							mRunningFetchRequests.put(entry.getKey(), entry.getValue());
							entry.getValue().start();
							iter.remove();
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Renders into the session temp directory, using a shared renderpage working directory and an
	 * output base named after the content id.
	 */
	private RenderPageRequest createRenderPageRequest(final String contentId, final int index, final String documentPath) {
		RenderPageParams.Builder builder = new RenderPageParams.Builder();
		builder.documentPath = documentPath;
		String tempDirectory = SessionStorage.getSessionTempDirectoryPath(mSession.getSessionId());
		builder.workingDirectoryPath = tempDirectory + "/renderpage";
		builder.outputBasePath = tempDirectory + "/" + contentId;
		builder.pageIndex = index;
		RenderPageParams params = builder.toParams();
		RenderPageRequest renderPageRequest = DocumentEngine.createRenderPageRequest(params);
		renderPageRequest.addListener(new RenderPageListener() {
			@Override
			public void onComplete(RenderPageRequest renderPageRequest, Result result, String outputPath) {
				// Success records the output path so later requests hit the ContentMap; on failure
				// every waiting request still completes, with the failed result.
				if (result.isSuccess()) {
					Logger.dx(getClass(), "createRenderPageRequest", "render page succeeded, mapping content");
					mContentMap.addItemMapping(contentId, outputPath);
				} else {
					Logger.dx(getClass(), "createRenderPageRequest", "render page failed", "documentPath", documentPath, "index", index);
				}

				completeContentRequests(contentId, result, outputPath);
			}
		});
		return renderPageRequest;
	}
	
	private void completeContentRequests(String contentId, Result result, String path) {
		// 해당 contentRequestId 에 대한 contentRequest complete 처리.
		for (ContentRequest request : mContentRequests.get(contentId)) {
			request.complete(result, path);
			// Each completed request also leaves any render record, which invalidates the render
			// once no dependents remain.
			cleanupContentRequest(request);
					
			// The delegate is called once per waiting request, so three requests for one id give
			// three calls with the same path; a null path, as with the invalid-id error, gives no
			// call.
			if ((mDelegate != null) && (path != null)) {
				mDelegate.onContentAvailable(this, contentId, path);
			}
		}

		// All requests for the id are dropped together after completion.
		mContentRequests.remove(contentId);
	}
	
	private void progressContentRequests(String contentId, Progress progress) {
		for (ContentRequest request : mContentRequests.get(contentId)) {
			request.setProgress(progress);
		}
	}
	
	/**
	 * Called on completion and on invalidation; a request whose content id has no render record is
	 * left as is.
	 */
	private void cleanupContentRequest(ContentRequest request) {
		String contentId = request.getContentId();
		
		RenderPageRequestRecord record = mRenderPageRequestRecords.get(contentId);
		if (record != null) {
			record.dependentContentRequests.remove(request);
			if (record.dependentContentRequests.isEmpty()) {
				record.renderPageRequest.invalidate();
				mRenderPageRequestRecords.remove(contentId);
			}
		}
	}
	
	private void reprioritizeContentRequest(ContentRequest contentRequest) {
		String contentId = contentRequest.getContentId();
		
		RenderPageRequestRecord record = mRenderPageRequestRecords.get(contentId);
		if (record != null) {
			RenderPageRequest renderPageRequest = record.renderPageRequest;

			// Update the priority to match the most important request.
			int priority = Math.max(renderPageRequest.getPriority(), contentRequest.getPriority());
			renderPageRequest.setPriority(priority);
		}
		
		// Priority 2 moves a waiting fetch from the normal to the high-priority queue, any other
		// value moves it back, and running fetches are untouched. One request's priority moves the
		// shared fetch for every request on that id. The moved entry goes to the end of its new
		// map and nothing starts here, so the change counts at the next
		// processNextDownloadFetchRequest call.
		if(2 == contentRequest.getPriority()) {
			synchronized(mFetchLock)
			{
				FetchContentRequest fetchContentRequest = mWaitingFetchRequests.get(contentId);
				if(fetchContentRequest != null)
				{
					mWaitingFetchRequests.remove(contentId);
					mWaitingFetchRequestsHP.put(contentId, fetchContentRequest);
				}
			}
		} else {
			synchronized(mFetchLock)
			{
				FetchContentRequest fetchContentRequest = mWaitingFetchRequestsHP.get(contentId);
				if(fetchContentRequest != null)
				{
					mWaitingFetchRequestsHP.remove(contentId);
					mWaitingFetchRequests.put(contentId, fetchContentRequest);
				}
			}
		}
	}
	
	public void clearContentRequests() {
		// Drops every pending request without completing or invalidating it; later results
		// complete none of the dropped requests.
		mContentRequests.clear();
	}
	
	@Override
	public String toString() {
		return StringTools.getDebugString(getClass(), "sessionId", mSession.getSessionId());
	}
}
