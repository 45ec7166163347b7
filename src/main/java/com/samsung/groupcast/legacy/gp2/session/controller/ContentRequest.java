/*
 * A request for one content id that reports progress and completion to ContentListener instances
 * through the BaseRequest notification mechanism. setProgress stores the new value and notifies
 * every listener, and complete passes a result and a local path to each listener's onComplete.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import com.samsung.groupcast.misc.requests.BaseRequest;
import com.samsung.groupcast.misc.requests.Notifier;
import com.samsung.groupcast.misc.requests.Progress;
import com.samsung.groupcast.misc.requests.Request;
import com.samsung.groupcast.misc.requests.RequestListener;
import com.samsung.groupcast.misc.requests.Result;
import com.samsung.groupcast.misc.requests.Starter;
import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.misc.utility.Verify;

public class ContentRequest extends BaseRequest<ContentListener>
{
	//################################################################
	// Private Members
	//################################################################
	private Progress mProgress;
	private final String mContentId;
	
	//################################################################
	// Constructors
	//################################################################
	public ContentRequest(String contentId, Starter onStart) {
		super(onStart);

		// Starts as Progress.none() and is replaced by each setProgress call.
		mProgress = Progress.none();
		// This check runs after super(onStart), so the starter has already reached the base class
		// when the id is checked.
		Verify.notNull("contentId", contentId);
		mContentId = contentId;
	}
	
	//################################################################
	// Properties
	//################################################################
	public String getContentId() {
		return mContentId;
	}
	
	//################################################################
	// Progress Operations
	//################################################################
	public Progress getProgress() {
		return mProgress;
	}
	
	public void setProgress(final Progress progress)
	{
		Verify.notNull("progress", progress);
		mProgress = progress;
		
		// The notifier reads the mProgress field when it runs, not the progress argument, so a
		// listener sees whatever value is stored at that moment.
		updateListeners(new Notifier()
		{
			public void notifyListener(Request r, RequestListener l) {
				// The casts rely on BaseRequest passing this request and a listener of the
				// ContentListener type parameter.
				ContentRequest request = (ContentRequest)r;
				ContentListener listener = (ContentListener)l;
				listener.onProgress(request, mProgress);
			}
		});
	}
	
	//###############################################################
	// Completion Operations
	//###############################################################
	public void complete(final Result result, final String path)
	{
		// The path is passed through unchecked, so it may be null alongside a failed result.
		complete(new Notifier()
		{
			public void notifyListener(Request r, RequestListener l) {
				ContentRequest request = (ContentRequest)r;
				ContentListener listener = (ContentListener)l;
				listener.onComplete(request, result, path);
			}
		});
	}
	
	//################################################################
	// Overridden Methods
	//################################################################
	@Override
	public String toString() {
		return StringTools.getDebugString(
			getClass(),
			"contentId", mContentId
			);
	}
}
