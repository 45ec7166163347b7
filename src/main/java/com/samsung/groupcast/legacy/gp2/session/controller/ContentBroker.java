/*
 * Serves content requests for a session's manifest items by completing them with a local file
 * path, and downloads content through a ContentFetcher with at most MAX_CONCURRENT_DOWNLOADS
 * fetches running at once. Each started ContentRequest is recorded in mContentRequests under its
 * content id. A path already in the ContentMap, or a missing manifest item, completes every
 * request for that id through MainQueue. Downloads wait in a high-priority or a normal queue and
 * move into mRunningFetchRequests when started. On completion they record the path, complete the
 * waiting requests and start the next download; the three fetch maps are only touched while
 * holding mFetchLock.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import com.samsung.groupcast.application.IOQueue;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.core.messaging.MessagingClient;
import com.samsung.groupcast.legacy.gp2.session.model.ContentItem;
import com.samsung.groupcast.legacy.gp2.session.model.Session;
import com.samsung.groupcast.legacy.gp2.session.storage.SessionStorage;
import com.samsung.groupcast.misc.requests.Progress;
import com.samsung.groupcast.misc.requests.Request;
import com.samsung.groupcast.misc.requests.Result;
import com.samsung.groupcast.misc.requests.Starter;
import com.samsung.groupcast.misc.utility.FileTools;
import com.samsung.groupcast.misc.utility.MultiMap;
import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.misc.utility.Verify;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

//
//Coordinates asynchronous content retrieval, processing, and storage
//
public class ContentBroker
{
    /**
     * Upper bound on mRunningFetchRequests.size(), enforced by processNextDownloadFetchRequest.
     */
    private static final int MAX_CONCURRENT_DOWNLOADS = 3;
    private final Session      mSession;
    private final ContentMap   mContentMap;
    private final ContentFetcher   mContentFetcher;
    private boolean mEnabled;
    private ContentBrokerDelegate mDelegate;
    /**
     * Content id to every started ContentRequest still waiting on it; entries go on completion or
     * invalidation.
     */
    private final MultiMap<String, ContentRequest> mContentRequests            = new MultiMap<String, ContentRequest>();
    /**
     * Per content id, the content requests that depend on it; read and pruned by
     * cleanupContentRequest.
     */
    private final HashMap<String, RenderPageRequestRecord> mRenderPageRequestRecords = new HashMap<String, RenderPageRequestRecord>();

    /**
     * Keyed by content id; insertion order matters for the waiting maps because
     * processNextDownloadFetchRequest picks entries by position.
     */
    private LinkedHashMap<String, FetchContentRequest> mRunningFetchRequests = new LinkedHashMap<String, FetchContentRequest>();
    private LinkedHashMap<String, FetchContentRequest> mWaitingFetchRequests = new LinkedHashMap<String, FetchContentRequest>();
    /**
     * Fetches created for priority-2 requests; processNextDownloadFetchRequest drains this queue
     * before the normal one.
     */
    private LinkedHashMap<String, FetchContentRequest> mWaitingFetchRequestsHP = new LinkedHashMap<String, FetchContentRequest>();
    private Object mFetchLock = new Object();

    public interface ContentBrokerDelegate
    {
        void onContentAvailable(ContentBroker contentBroker, String contentId, String path);
    }

    public ContentBroker(MessagingClient messagingClient, Session session, ContentMap contentMap)
    {
        Verify.notNull("messagingClient", messagingClient);
        Verify.notNull("session", session);
        Verify.notNull("contentMap", contentMap);
        Logger.dx(this.getClass(), "ContentBroker", null, "sessionId", session.getSessionId(), "contentMap", contentMap);

        mSession = session;
        mContentMap = contentMap;
        mContentFetcher = new ContentFetcher(messagingClient, session);
    }

    public void setDelegate(ContentBrokerDelegate delegate)
    {
        mDelegate = delegate;
    }

    public ContentMap getContentMap()
    {
        return mContentMap;
    }

    /**
     * Repeated calls have no effect; the first also enables the fetcher.
     */
    public void enable()
    {
        if (!mEnabled)
        {
            Logger.dx(this.getClass(), "enable");
            mEnabled = true;
            mContentFetcher.enable();
        }
    }

    /**
     * Invalidates and removes every waiting and running fetch under mFetchLock before disabling
     * the fetcher, leaving all three maps empty; requests in mContentRequests are not completed
     * here.
     */
    public void disable()
    {
        if (mEnabled)
        {
            synchronized (mFetchLock)
            {
                // Remove the content waiting to be started
                Iterator<Map.Entry<String, FetchContentRequest>> it = mWaitingFetchRequests.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry<String,FetchContentRequest> pair = it.next();
                    it.remove();
                    FetchContentRequest request = pair.getValue();
                    request.invalidate();
                }

                Iterator<Map.Entry<String, FetchContentRequest>> ith = mWaitingFetchRequestsHP.entrySet().iterator();
                while (ith.hasNext())
                {
                    Map.Entry<String,FetchContentRequest> pair = ith.next();
                    ith.remove();
                    FetchContentRequest request = pair.getValue();
                    request.invalidate();
                }

                // Stop the content already running
                Iterator<Map.Entry<String, FetchContentRequest>> itr = mRunningFetchRequests.entrySet().iterator();
                while (itr.hasNext())
                {
                    Map.Entry<String,FetchContentRequest> pair = itr.next();
                    itr.remove();
                    FetchContentRequest request = pair.getValue();
                    request.invalidate();
                }
            }


            Logger.dx(this.getClass(), "disable");
            mEnabled = false;
            mContentFetcher.disable();
        }
    }

    /**
     * The session id is captured now, and the session directory is deleted later on IOQueue.
     */
    public void deleteCachedContent()
    {
        Logger.dx(this.getClass(), "deleteCachedContent");
        final String sessionId = mSession.getSessionId();

        IOQueue.post(new Runnable()
        {
            @Override
            public void run()
            {
                String path = SessionStorage.getSessionDirectoryPath(sessionId);
                FileTools.deleteDirectoryRecursively(path);
            }
        });
    }

    //
    //ContentRequests
    //

    public ContentRequest createContentRequest(String contentId)
    {
        // The returned request does nothing until started, when its starter hands it to
        // handleContentRequest; invalidation removes it from the bookkeeping, and priority changes
        // go to reprioritizeContentRequest.
        Verify.notNull("contentId", contentId);
        ContentRequest request = new ContentRequest(contentId, new Starter()
        {
            @Override
            public void start(Request req)
            {
                ContentRequest request = (ContentRequest)req;
                handleContentRequest(request);
            }
        });
        request.addListener(new ContentListener()
        {
            @Override
            public void onInvalidated(Request req)
            {
                ContentRequest request = (ContentRequest)req;
                cleanupContentRequest(request);
                mContentRequests.remove(request.getContentId(), request);
            }

            @Override
            public void onPriorityChanged(Request req)
            {
                ContentRequest request = (ContentRequest)req;
                reprioritizeContentRequest(request);
            }
        });
        return request;
    }

    /**
     * The request is recorded before lookup so that any completion for its id finds it; results
     * are posted to MainQueue rather than completed inline.
     */
    private void handleContentRequest(ContentRequest request)
    {
        final String contentId = request.getContentId();

        mContentRequests.put(contentId, request);

        ContentItem item = mSession.getManifest().getItem(contentId);
        if (item == null)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    Logger.dx(this.getClass(), "handleContentRequest", "manifest does not contain item", "contentId", contentId);
                    completeContentRequests(contentId, Result.INVALID_ID_ERROR, null);
                }
            };
            MainQueue.post(runnable);
        }
        else
        {
            boolean handled;
            synchronized (mFetchLock)
            {
                // Each handler returns true once it has dealt with the request, so the later ones
                // are skipped.
                handled = handleContentRequestViaContentMap(request);
                if (!handled)
                    handled = handleContentRequestViaLocalProcessing(request);

                if (!handled)
                    handled = handleContentRequestViaNetworkRetrieval(request);
            }

        }
    }

    /**
     * Returns false when the ContentMap has no path for the id; otherwise posts a successful
     * completion with that path for all requests on the id.
     */
    private boolean handleContentRequestViaContentMap(ContentRequest request)
    {
        boolean handled = false;

        final String contentId = request.getContentId();
        ContentItem item = mSession.getManifest().getItem(contentId);

        final String path = mContentMap.getContentPath(contentId);

        if (path != null)
        {
            Logger.dx(this.getClass(), "handleContentRequestViaContentMap", "success", "item", item, "path", path);

            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    completeContentRequests(contentId, Result.SUCCESS, path);
                }
            };
            MainQueue.post(runnable);
            handled = true;
        }

        return handled;
    }

    private boolean handleContentRequestViaLocalProcessing(ContentRequest contentRequest)
    {
        return true;
    }

    /**
     * Always returns true; the fetch listener closes over contentId and reports progress and
     * completion to every request waiting on that id.
     */
    private boolean handleContentRequestViaNetworkRetrieval(ContentRequest contentRequest)
    {
        //
        //If fetch has not been initiated, start it now
        //
        ContentItem item = mSession.getManifest().getItem(contentRequest.getContentId());
        Logger.dx(this.getClass(), "handleContentRequestViaNetworkRetrieval", null, "item", item);
        final String contentId = item.getContentId();

        synchronized (mFetchLock)
        {
            // If a fetch for this contentId is already running or waiting in either queue, no
            // second fetch is created. The request simply waits in mContentRequests.
            FetchContentRequest fetchContentRequest = mRunningFetchRequests.get(contentId);
            if (fetchContentRequest == null)
            {
                FetchContentRequest waitingFetchRequest = mWaitingFetchRequests.get(contentId);
                if (waitingFetchRequest == null && !mWaitingFetchRequestsHP.containsKey(contentId))
                {
                    fetchContentRequest = mContentFetcher.createFetchContentRequest(contentId);
                    fetchContentRequest.addListener(new FetchFileListener()
                    {
                        @Override
                        public void onProgress(FetchFileRequest request, Progress progress)
                        {
                            Logger.dx(this.getClass(), "onProgress", null, "request", request, "progress", progress);
                            synchronized (mFetchLock)
                            {
                                progressContentRequests(contentId, progress);
                            }
                        }

                        @Override
                        public void onComplete(FetchFileRequest request, Result result, String path)
                        {
                            Logger.dx(this.getClass(), "onComplete", null, "request", request, "result", result, "path", path);
                            synchronized (mFetchLock)
                            {
                                // Only a successful fetch is added to the ContentMap, so later
                                // requests are served from it; a failure still completes the
                                // waiting requests with the fetcher's result.
                                if (result.isSuccess())
                                {
                                    mContentMap.addItemMapping(contentId, path);
                                }
                                completeContentRequests(contentId, result, path);
                                // Removing the finished fetch frees a slot before the next one is
                                // started.
                                mRunningFetchRequests.remove(contentId);
                                processNextDownloadFetchRequest();
                            }
                        }
                    });

                    // Priority 2 goes to the high priority queue
                    if (2 == contentRequest.getPriority())
                        mWaitingFetchRequestsHP.put(contentId, fetchContentRequest);
                    else
                        mWaitingFetchRequests.put(contentId, fetchContentRequest);

                    // Starts the new fetch at once if fewer than MAX_CONCURRENT_DOWNLOADS are
                    // running; otherwise it stays queued until a running fetch completes.
                    processNextDownloadFetchRequest();
                }
            }
        }

        return true;
    }

    /**
     * Fills free slots: each pass starts the oldest high-priority fetch and loops, or, with that
     * queue empty, starts only the most recently queued normal fetch and stops. Example: one
     * running, high-priority H, normal A then B; H starts (two running), then B starts and the
     * loop ends, leaving A queued.
     */
    private void processNextDownloadFetchRequest()
    {
        synchronized (mFetchLock)
        {
            while (MAX_CONCURRENT_DOWNLOADS > mRunningFetchRequests.size())
            {
                // Process HIGH_PRIORITY
                boolean HPDownloadScheduled = false;
                Iterator<Map.Entry<String, FetchContentRequest>> ith = mWaitingFetchRequestsHP.entrySet().iterator();
                if (ith.hasNext()) {
                    Map.Entry<String, FetchContentRequest> pair = ith.next();
                    mRunningFetchRequests.put(pair.getKey(), pair.getValue());
                    pair.getValue().start();
                    ith.remove();
                    HPDownloadScheduled = true;
                }

                if (HPDownloadScheduled == true) {
                    continue;
                }

                // Process NORMAL_PRIORITY
                Iterator<Map.Entry<String, FetchContentRequest>> it = mWaitingFetchRequests.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry<String, FetchContentRequest> pair = it.next();
                    if(!it.hasNext()) {
                        HPDownloadScheduled = true;
                        mRunningFetchRequests.put(pair.getKey(), pair.getValue());
                        pair.getValue().start();
                        it.remove();
                    }
                }
                break;
            }
        }
    }

    /**
     * Completes every request waiting on the id, then drops the id's entry; the delegate is called
     * once per request and only when a path is given, so failures never reach it.
     */
    private void completeContentRequests(String contentId, Result result, String path)
    {
        for (ContentRequest request : mContentRequests.get(contentId))
        {
            request.complete(result, path);
            cleanupContentRequest(request);

            if (mDelegate != null && path != null)
                mDelegate.onContentAvailable(this, contentId, path);
        }
        mContentRequests.remove(contentId);
    }

    /**
     * Passes fetch progress to every request waiting on the id.
     */
    private void progressContentRequests(String contentId, Progress progress)
    {
        for (ContentRequest request : mContentRequests.get(contentId))
        {
            request.setProgress(progress);
        }
    }

    /**
     * Drops the request from its content id's record and removes the record once no dependent
     * request remains.
     */
    private void cleanupContentRequest(ContentRequest request)
    {
        String contentId = request.getContentId();
        RenderPageRequestRecord record = mRenderPageRequestRecords.get(contentId);
        if (record != null)
        {
            record.dependentContentRequests.remove(request);
            if (record.dependentContentRequests.isEmpty())
            {
                mRenderPageRequestRecords.remove(contentId);
            }
        }
    }

    private void reprioritizeContentRequest(ContentRequest request)
    {
        String contentId = request.getContentId();
        RenderPageRequestRecord record = mRenderPageRequestRecords.get(contentId);
    }

    /**
     * Forgets the waiting requests without completing or invalidating them.
     */
    public void clearContentRequests()
    {
        mContentRequests.clear();
    }

    private static class RenderPageRequestRecord
    {
        HashSet<ContentRequest> dependentContentRequests = new HashSet<ContentRequest>();
    }

    //
    //Miscellaneous
    //
    @Override
    public String toString()
    {
        return StringTools.getDebugString(this.getClass(), "sessionId", mSession.getSessionId());
    }
}
