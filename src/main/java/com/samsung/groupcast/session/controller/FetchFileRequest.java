package com.samsung.groupcast.session.controller;

import com.samsung.groupcast.messaging.DataKey;
import com.samsung.groupcast.requests.BaseRequest;
import com.samsung.groupcast.requests.Notifier;
import com.samsung.groupcast.requests.Progress;
import com.samsung.groupcast.requests.Request;
import com.samsung.groupcast.requests.RequestListener;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.requests.Starter;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

/**
 * A base {@link Request} for {@link FileFetcher} family of classes.
 */
public class FetchFileRequest extends BaseRequest<FetchFileListener> 
{
	/**
	 * Starts as none; FileFetcher moves it to searching, then downloading, as offers arrive.
	 */
	private Progress mProgress = Progress.none();
	private final DataKey mDataKey;
	
	/**
	 * Creates a new request. 
	 * @param dataKey A {@link DataKey} identifying what we want to pull.
	 * @param starter The starter that begins the request.
	 */
	public FetchFileRequest(DataKey dataKey, Starter starter)
	{
		super(starter);
		
		Verify.notNull("dataKey", dataKey);
		// Requests with equal DataKeys share one transfer in FileFetcher, so the key decides which
		// requests complete together.
		mDataKey = dataKey;
	}
	
	/**
	 * @return The {@link DataKey}.
	 */
	public DataKey getDataKey()
	{
		return mDataKey;
	}
	
	/**
	 * @return The current {@link Progress}.
	 */
	public Progress getProgress()
	{
		return mProgress;
	}
	
	/**
	 * Sets the current progress of the request.
	 * @param progress The progress change.
	 */
	public void setProgress(Progress progress)
	{
		Verify.notNull("progress", progress);
		// Assigned before notifying, so listeners that read getProgress see the new value.
		mProgress = progress;
		
		updateListeners(new Notifier() {
			@Override
			public void notifyListener(Request baseRequest, RequestListener baseListener)
			{
				FetchFileRequest request = (FetchFileRequest)baseRequest;
				FetchFileListener listener = (FetchFileListener)baseListener;
				listener.onProgress(request, mProgress);
			}
		});
	}
	
	/**
	 * Completes the request.
	 * @param result The result.
	 * @param destinationPath The result's destination path.
	 */
	public void complete(final Result result, final String destinationPath)
	{
		// The destination path is null on timeout or fetch failure and set on success or IO error.
		complete(new Notifier() 
		{
			@Override
			public void notifyListener(Request baseRequest, RequestListener baseListener)
			{
				FetchFileRequest request = (FetchFileRequest)baseRequest;
				FetchFileListener listener = (FetchFileListener)baseListener;
				listener.onComplete(request, result, destinationPath);
			}
		});
	}
	
	@Override
	public String toString()
	{
		return StringTools.getDebugString(
			getClass(),
			"dataKey", mDataKey);
	}
}
