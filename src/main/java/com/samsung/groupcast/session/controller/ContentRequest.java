/*
 * Tracks one content ID through its lifecycle and fans progress and completion out to its
 * listeners. Progress is stored and then broadcast, so getProgress can report the latest value to
 * a caller that was not registered when it changed. Completion carries a result and a path to
 * every listener's onComplete.
 */
package com.samsung.groupcast.session.controller;

import com.samsung.groupcast.requests.BaseRequest;
import com.samsung.groupcast.requests.Notifier;
import com.samsung.groupcast.requests.Progress;
import com.samsung.groupcast.requests.Request;
import com.samsung.groupcast.requests.RequestListener;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.requests.Starter;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

public class ContentRequest extends BaseRequest<ContentListener> 
{
	/**
	 * Starts as none, so getProgress never returns null before the first update.
	 */
	private Progress mProgress = Progress.none();
	private final String mContentId;
	
	public ContentRequest(String contentId, Starter starter)
	{
		super(starter);
		
		Verify.notNull("contentId", contentId);
		
		mContentId = contentId;
	}
	
	public String getContentId()
	{
		return mContentId;
	}
	
	public Progress getProgress()
	{
		return mProgress;
	}
	
	public void setProgress(Progress progress)
	{
		Verify.notNull("progress", progress);
		mProgress = progress;
		
		// Each listener receives the value just stored in mProgress, not a copy taken when the
		// notifier was built.
		updateListeners(new Notifier() {
			@Override
			public void notifyListener(Request baseRequest, RequestListener baseListener)
			{
				ContentRequest request = (ContentRequest)baseRequest;
				ContentListener listener = (ContentListener)baseListener;
				listener.onProgress(request, mProgress);
			}
		});
	}
	
	public void complete(final Result result, final String path)
	{
		// Result and path are captured in the notifier, and the base class's complete decides when
		// each listener is called.
		complete(new Notifier() 
		{
			@Override
			public void notifyListener(Request baseRequest, RequestListener baseListener)
			{
				ContentRequest request = (ContentRequest)baseRequest;
				ContentListener listener = (ContentListener)baseListener;
				listener.onComplete(request, result, path);
			}
		});
	}
	
	@Override
	public String toString()
	{
		return StringTools.getDebugString(
			getClass(),
			"contentId", mContentId);
	}
}
