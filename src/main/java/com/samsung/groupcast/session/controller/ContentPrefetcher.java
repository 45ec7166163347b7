package com.samsung.groupcast.session.controller;

import com.samsung.groupcast.requests.Progress;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.viewer.ContentDeliveryListener;

import java.util.LinkedList;

/**
 * Handles prefetching of all content related to the session. 
 */
public class ContentPrefetcher implements ContentDeliveryListener 
{
	/**
	 * Guards every field below; delivery callbacks and addRequest may come from different threads.
	 */
	Object mLock = new Object();
	
	ContentBroker mContentBroker;
	LinkedList<String> mContentList = new LinkedList<String>();
	
	ContentDeliveryManagerDelegate mDeliveryDelegate;
	
	String mCurrentContent = null;
	boolean mWorking = false;
	boolean mInvalidated = false;

	/**
	 * Creates a new ContentPrefetcher. 
	 * @param contentBroker A ContentBroker owning thiscontentfetcher.
	 * @param viewerDelegate A ContentDeliveryManagerDelegate hooked up to the ContentDeliveryManager.
	 */
	public ContentPrefetcher(ContentBroker contentBroker, ContentDeliveryManagerDelegate viewerDelegate)
	{
		mContentBroker = contentBroker;
		mDeliveryDelegate = viewerDelegate;
	}
	
	/**
	 * Adds a request for this Content. 
	 * @param contentId The ContentId of the content to prefetch.
	 */
	public void addRequest(String contentId)
	{
		synchronized (mLock)
		{
			if (mInvalidated)
				return;
			
			// Content that already has a path is never queued again.
			if (mContentBroker.getContentMap().getContentPath(contentId) != null)
				return;
			
			if (!mContentList.contains(contentId))
				mContentList.addFirst(contentId);

			// Only one registration is outstanding at a time; later additions wait until a
			// completion picks the next item.
			if (!mWorking)
			{
				mWorking = true;
				mCurrentContent = contentId;
				mDeliveryDelegate.onRegisterForContentDelivery(contentId, this);
			}
		}
	}
	
	/**
	 * Stops the prefetching of all current content and prevents new content from being prefetched. 
	 */
	public void invalidate()
	{
		synchronized (mLock)
		{
			// Unregisters whatever is current, which may be null if nothing was ever requested.
			mDeliveryDelegate.onUnregisterFromContentDelivery(mCurrentContent, this);
			mInvalidated = true;
			mWorking = false;
		}
	}
	
	@Override
	public void onContentDeliveryProgress(String contentId, Progress progress) 
	{
		// Do nothing, since we don't care about progress.
	}

	@Override
	public void onContentDeliveryComplete(String contentId, Result result, String contentPath) 
	{
		synchronized (mLock)
		{
			if (mInvalidated)
				return;

			mContentList.remove(contentId);
			// The finished ID is unregistered before the next one is registered, so at most one
			// delivery registration is held.
			mDeliveryDelegate.onUnregisterFromContentDelivery(contentId, this);
			
			if (Result.SUCCESS != result)
			{
				// if something goes horribly wrong, we'll just put it on the end of the queue. 
				// it will be processed again, and perhaps the error was transient.
				// as long as a download error'ing out doesn't prevent other downloads from occurring
				// we should be okay
				
				mContentList.addFirst(contentId);
			}

			if (!mContentList.isEmpty())
			{
				// Takes from the back, giving first-in, first-out order with addFirst.
				String nextContent = mContentList.getLast();
				mCurrentContent = nextContent;

				mDeliveryDelegate.onRegisterForContentDelivery(nextContent, this);
			}
			else
			{
				mWorking = false;
			}	
		}
	}

	@Override
	public void onContentDeliveryAbort(String contentId) 
	{
		synchronized (mLock)
		{
			if (!mInvalidated)
			{
				mContentList.remove(contentId);
				// Moved to the front, so aborted content is retried after everything else.
				// mWorking is cleared, but nothing is registered again until the next addRequest.
				mContentList.addFirst(contentId);
				mWorking = false;
			}
		}
	}
}
