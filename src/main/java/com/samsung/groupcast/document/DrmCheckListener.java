/*
 * Listener base for DRM checks whose onComplete, empty by default, receives the request, its
 * result and the document path.
 */
package com.samsung.groupcast.document;

import com.samsung.groupcast.requests.RequestListener;
import com.samsung.groupcast.requests.Result;

public abstract class DrmCheckListener extends RequestListener {
	public void onComplete(DrmCheckRequest request, Result result, String documentPath) {}
}
