/*
 * Callback for delivery of content identified by id: progress updates, completion with a Result
 * and file name, and abort.
 */
package com.samsung.groupcast.application.viewer;

import com.samsung.groupcast.misc.requests.Progress;
import com.samsung.groupcast.misc.requests.Result;

public interface ContentDeliveryListener {

	public void onContentDeliveryProgress(String contentId, Progress progress);
	public void onContentDeliveryComplete(String contentId, Result result, String filename);
	public void onContentDeliveryAbort(String contentId);
}
