/*
 * A render request carrying its RenderPageParams. complete hands BaseRequest a Notifier that casts
 * the request and each listener back to their render types and passes the result and page path to
 * onComplete.
 */
package com.samsung.groupcast.document;

import com.samsung.groupcast.requests.BaseRequest;
import com.samsung.groupcast.requests.Notifier;
import com.samsung.groupcast.requests.Request;
import com.samsung.groupcast.requests.RequestListener;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.requests.Starter;
import com.samsung.groupcast.utility.StringTools;

public class RenderPageRequest
	extends BaseRequest<RenderPageListener>
{
	private final RenderPageParams mParams;
	
	public RenderPageRequest( RenderPageParams params,
			Starter starter )
	{
		super( starter );
		
		mParams = params;
	}
	
	public RenderPageParams getParams()
	{
		return mParams;
	}
	
	public void complete( final Result result, final String pagePath )
	{
		// Result and path are captured by the Notifier; the casts rely on listeners of this
		// request being RenderPageListener instances, as the type parameter declares.
		complete( new Notifier()
		{
			@Override
			public void notifyListener( Request r, RequestListener l )
			{
				final RenderPageRequest request = (RenderPageRequest)r;
				final RenderPageListener listener = (RenderPageListener)l;
				listener.onComplete( request, result, pagePath );
			}
		});
	}
	
	@Override
	public String toString()
	{
		return StringTools.getDebugString( getClass(),
				"params", mParams );
	}
}
