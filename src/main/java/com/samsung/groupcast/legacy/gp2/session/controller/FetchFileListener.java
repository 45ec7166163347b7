/*
 * Supplies no-op handlers for FetchFileRequest progress and completion, so a listener overrides
 * only the callbacks it needs, as FileFetcher does with onInvalidated.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import com.samsung.groupcast.misc.requests.Progress;
import com.samsung.groupcast.misc.requests.RequestListener;
import com.samsung.groupcast.misc.requests.Result;

public abstract class FetchFileListener extends RequestListener
{
	public void onProgress(FetchFileRequest request, Progress progress) {
		// no action
	}
	
	public void onComplete(FetchFileRequest request, Result result, String path) {
		// no action
	}
}
