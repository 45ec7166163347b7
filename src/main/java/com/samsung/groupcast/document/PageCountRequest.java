/*
 * Carries a non-null document path for a page-count query; complete passes a result and count to
 * the request's PageCountListeners.
 */
package com.samsung.groupcast.document;

import com.samsung.groupcast.requests.BaseRequest;
import com.samsung.groupcast.requests.Notifier;
import com.samsung.groupcast.requests.Request;
import com.samsung.groupcast.requests.RequestListener;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.requests.Starter;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

public class PageCountRequest extends BaseRequest<PageCountListener> {
	private final String mPath;
	
	public PageCountRequest(String path, Starter starter) {
		super(starter);
		Verify.notNull("path", path);
		mPath = path;
	}
	
	public String getDocumentPath() {
		return mPath;
	}
	
	/**
	 * Wraps the result and count in a Notifier that BaseRequest calls for each attached
	 * PageCountListener.
	 */
	public void complete(final Result result, final int pageCount) {
		complete(new Notifier() {
			@Override
			public void notifyListener(Request baseRequest, RequestListener baseListener) {
				PageCountRequest request = (PageCountRequest)baseRequest;
				PageCountListener listener = (PageCountListener)baseListener;
				listener.onComplete(request, result, pageCount);
			}
		});
	}
	
	@Override
	public String toString() {
		return StringTools.getDebugString(getClass(),
				"path", mPath);
	}
}
