/*
 * A request for a file named by a DataKey, which reports progress and a final result with a path
 * to FetchFileListener instances. FileFetcher groups requests by key, moves their progress from
 * searching to downloading, and completes them with the copied file's path, or with null on
 * timeout or failure. Subclasses only decide how the key is formed.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import com.samsung.groupcast.core.messaging.DataKey;
import com.samsung.groupcast.misc.requests.BaseRequest;
import com.samsung.groupcast.misc.requests.Notifier;
import com.samsung.groupcast.misc.requests.Progress;
import com.samsung.groupcast.misc.requests.Request;
import com.samsung.groupcast.misc.requests.RequestListener;
import com.samsung.groupcast.misc.requests.Result;
import com.samsung.groupcast.misc.requests.Starter;
import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.misc.utility.Verify;

public class FetchFileRequest extends BaseRequest<FetchFileListener>
{
	//################################################################
	//# Private Members
	//################################################################
	private Progress mProgress;
	/**
	 * FileFetcher uses this as the lookup key for messages and offers, so requests with equal keys
	 * share one transfer.
	 */
	private final DataKey mDataKey;
	
	//################################################################
	//# Constructors
	//################################################################
	public FetchFileRequest(DataKey dataKey, Starter onStart) {
		super(onStart);

		// Begins as Progress.none(); FileFetcher sets it to searching when the request starts.
		mProgress = Progress.none();
		Verify.notNull("dataKey", dataKey);
		mDataKey = dataKey;
	}
	
	//################################################################
	//# Properties
	//################################################################
	public DataKey getDataKey() {
		return mDataKey;
	}
	
	//################################################################
	//# Progress Operations
	//################################################################
	public Progress getProgress() {
		return mProgress;
	}
	
	public void setProgress(final Progress progress)
	{
		Verify.notNull("progress", progress);
		mProgress = progress;
		
		// The notifier reads the mProgress field at notification time rather than the argument.
		updateListeners(new Notifier()
		{
			public void notifyListener(Request r, RequestListener l) {
				FetchFileRequest request = (FetchFileRequest)r;
				FetchFileListener listener = (FetchFileListener)l;
				listener.onProgress(request, mProgress);
			}
		});
	}
	
	//###############################################################
	//# Completion Operations
	//###############################################################
	public void complete(final Result result, final String path)
	{
		complete(new Notifier()
		{
			public void notifyListener(Request r, RequestListener l) {
				FetchFileRequest request = (FetchFileRequest)r;
				FetchFileListener listener = (FetchFileListener)l;
				// FileFetcher passes a null path with the TIMEOUT_ERROR and FETCH_FAILURE_ERROR
				// results.
				listener.onComplete(request, result, path);
			}
		});
	}
	
	//################################################################
	//# Overridden Methods
	//################################################################
	@Override
	public String toString() {
		return StringTools.getDebugString(
			getClass(),
			"dataKey", mDataKey
			);
	}
}
