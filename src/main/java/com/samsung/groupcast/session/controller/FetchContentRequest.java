package com.samsung.groupcast.session.controller;

import com.samsung.groupcast.messaging.DataKey;
import com.samsung.groupcast.requests.Starter;
import com.samsung.groupcast.utility.Verify;

/**
 * A request to fetch a {@link Content} item. 
 */
public class FetchContentRequest extends FetchFileRequest
{
	/**
	 * Kept separately because the DataKey already wraps the ID under the "CONTENT" type.
	 */
	private final String mContentId;
	
	public FetchContentRequest(String contentId, Starter starter)
	{
		// The DataKey pairs the type with the ID, so content and manifest requests with equal IDs
		// never collide in FileFetcher's request map.
		super(new DataKey("CONTENT", contentId), starter);
		
		Verify.notNull("contentId", contentId);
		mContentId = contentId;
	}
	
	/**
	 * @return The ID of the {@link Content} item to fetch.
	 */
	public String getContentId()
	{
		return mContentId;
	}
}
