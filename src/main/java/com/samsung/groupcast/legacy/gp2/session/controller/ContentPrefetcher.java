/*
 * Fetches content ids whose local path is still unknown, one at a time. It registers itself with
 * the delivery delegate for the current id and moves to the next id when that delivery completes.
 * New ids go to the front of mContentList and the next id is taken from the back, so waiting ids
 * are fetched oldest first. All state changes under mLock, and after invalidate every call is
 * ignored.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import com.samsung.groupcast.application.viewer.ContentDeliveryListener;
import com.samsung.groupcast.misc.requests.Progress;
import com.samsung.groupcast.misc.requests.Result;

import java.util.LinkedList;

public class ContentPrefetcher implements ContentDeliveryListener
{
	//################################################################
	// Private Members
	//################################################################
	Object mLock = new Object();
	LinkedList<String> mContentList = new LinkedList<String>();
	String mCurrentContent = null;
	/**
	 * True while a delivery registration is outstanding; addRequest registers directly only when
	 * this is false.
	 */
	boolean mWorking = false;
	boolean mInvalidated = false;
	ContentBroker mContentBroker;
	ContentDeliveryManagerDelegate mDeliveryDelegate;
	
	//################################################################
	// Constructors
	//################################################################
	public ContentPrefetcher(ContentBroker broker, ContentDeliveryManagerDelegate delegate) {
		mContentBroker = broker;
		mDeliveryDelegate = delegate;
	}
	
	//################################################################
	// Internal Operation
	//################################################################
	public void addRequest(String contentId)
	{
		synchronized (mLock)
		{
			if (!mInvalidated)
			{
				if (mContentBroker.getContentMap().getContentPath(contentId) == null)
				{
					if (!mContentList.contains(contentId)) {
						// A duplicate id keeps its old place in the queue.
						mContentList.addFirst(contentId);
					}
					
					if (!mWorking)
					{
						mWorking = true;
						// The id just added becomes current, even when older ids are still
						// waiting.
						mCurrentContent = contentId;
						mDeliveryDelegate.onRegisterForContentDelivery(contentId, this);
					}
				}
			}
		}
	}
	
	public void invalidate()
	{
		synchronized (mLock)
		{
			mDeliveryDelegate.onUnregisterFromContentDelivery(mCurrentContent, this);
			mInvalidated = true;
			mWorking = false;
		}
	}
	
	//################################################################
	// ContentDeliveryListener Implementation
	//################################################################
	public void onContentDeliveryComplete(String contentId, Result result, String localPath)
	{
		synchronized (mLock)
		{
			if (!mInvalidated)
			{
				mContentList.remove(contentId);
				mDeliveryDelegate.onUnregisterFromContentDelivery(contentId, this);
				
				// put failed content request back in the queue.
				if (Result.SUCCESS != result) {
					// The id was removed and unregistered above, so a failure moves it to the
					// front, to be retried after every other waiting id.
					mContentList.addFirst(contentId);
				}
				
				if (!mContentList.isEmpty())
				{
					contentId = mContentList.getLast();
					mCurrentContent = contentId;
					mDeliveryDelegate.onRegisterForContentDelivery(contentId, this);
				}
				else {
					mWorking = false;
				}
			}
		}
	}
	
	public void onContentDeliveryProgress(String contentId, Progress progress) {
		// no action
	}
	
	public void onContentDeliveryAbort(String contentId)
	{
		synchronized (mLock)
		{
			if (!mInvalidated)
			{
				mContentList.remove(contentId);
				mContentList.addFirst(contentId);
				// No next id is registered here; work resumes only on the next addRequest.
				mWorking = false;
			}
		}
	}
}
