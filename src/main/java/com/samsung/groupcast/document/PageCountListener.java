/*
 * Listener base for page counts whose onComplete, empty by default, receives the request, its
 * result and the page count.
 */
package com.samsung.groupcast.document;

import com.samsung.groupcast.requests.RequestListener;
import com.samsung.groupcast.requests.Result;

public abstract class PageCountListener extends RequestListener {
	public void onComplete(PageCountRequest request, Result result, int pageCount) {}
}
