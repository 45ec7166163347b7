/*
 * A file fetch request whose data key joins the fixed type "CONTENT" with a content id, which lets
 * FileFetcher match offers for that item by key. The id is also kept on its own so callers can
 * read it back.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import com.samsung.groupcast.core.messaging.DataKey;
import com.samsung.groupcast.misc.requests.Starter;
import com.samsung.groupcast.misc.utility.Verify;

public class FetchContentRequest extends FetchFileRequest
{
	//################################################################
	//# Private Members
	//################################################################
	private final String mContentId;
	
	//################################################################
	//# Constructors
	//################################################################
	public FetchContentRequest(String contentId, Starter onStart)
	{
		super(new DataKey("CONTENT", contentId), onStart);
		// The key has already been built from contentId when this check runs.
		Verify.notNull("contentId", contentId);
		mContentId = contentId;
	}
	
	//################################################################
	//# Public Operations
	//################################################################
	public String getContentId() {
		return mContentId;
	}
}
