/*
 * Lets a listener receive progress and completion for a content request, with the content path on
 * completion; both callbacks default to doing nothing.
 */
package com.samsung.groupcast.session.controller;

import com.samsung.groupcast.requests.Progress;
import com.samsung.groupcast.requests.RequestListener;
import com.samsung.groupcast.requests.Result;

public abstract class ContentListener extends RequestListener
{
	public void onProgress(ContentRequest request, Progress progress) {}
	public void onComplete(ContentRequest request, Result result, String contentPath) {}
}
