/*
 * Listener for RenderPageRequest results; onComplete does nothing here, so a subclass overrides it
 * to receive the result and the rendered page path.
 */
package com.samsung.groupcast.document;

import com.samsung.groupcast.requests.RequestListener;
import com.samsung.groupcast.requests.Result;

public abstract class RenderPageListener
	extends RequestListener
{
	public void onComplete( RenderPageRequest request, Result result, String pagePath )
	{
	}
}
