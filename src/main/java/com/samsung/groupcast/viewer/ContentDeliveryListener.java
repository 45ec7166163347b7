/*
 * Callbacks through which one content id's delivery reports completion with a result and file
 * name, progress, or abort.
 */
package com.samsung.groupcast.viewer;

import com.samsung.groupcast.requests.Progress;
import com.samsung.groupcast.requests.Result;

public interface ContentDeliveryListener
{
	void onContentDeliveryComplete(String contentId, Result r, String fileName);
	void onContentDeliveryProgress(String contentId, Progress p);
	void onContentDeliveryAbort(String contentId);
}
