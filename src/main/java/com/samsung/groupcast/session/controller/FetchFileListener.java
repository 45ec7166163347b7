package com.samsung.groupcast.session.controller;

import com.samsung.groupcast.requests.Progress;
import com.samsung.groupcast.requests.RequestListener;
import com.samsung.groupcast.requests.Result;

/**
 * A RequestListener for work that fetches files. Used exclusively in the {@link FileFetcher} family of classes. 
 */
public abstract class FetchFileListener extends RequestListener
{
	/**
	 * Called when the work has made progress.
	 * @param request The request.
	 * @param progress The progress.
	 */
	public void onProgress(FetchFileRequest request, Progress progress) {}
	
	/**
	 * Called when the work has completed either in success or failure.
	 * @param request The request.
	 * @param result The result.
	 * @param destinationPath The path to the file.
	 */
	public void onComplete(FetchFileRequest request, Result result, String destinationPath) {}
}
