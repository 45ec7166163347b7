/*
 * Asks for a manifest under a data key built from the "MANIFEST" tag and the manifest ID. The
 * session ID plays no part in the key; it is kept alongside the manifest ID so the destination
 * path can be built once the file arrives.
 */
package com.samsung.groupcast.session.controller;

import com.samsung.groupcast.messaging.DataKey;
import com.samsung.groupcast.requests.Starter;
import com.samsung.groupcast.utility.Verify;

/**
 * A request to fetch the Manifest. 
 */
public class FetchManifestRequest extends FetchFileRequest
{
	private final String mSessionId;
	private final String mManifestId;
	
	public FetchManifestRequest(String sessionId, String manifestId, Starter starter)
	{
		super(new DataKey("MANIFEST", manifestId), starter);
		
		Verify.notNull("sessionId", sessionId);
		Verify.notNull("manifestId", manifestId);
		
		mSessionId = sessionId;
		mManifestId = manifestId;
	}
	
	/**
	 * @return The session ID.
	 */
	public String getSessionId()
	{
		return mSessionId;
	}
	
	/**
	 * @return The manifest ID.
	 */
	public String getManifestId()
	{
		return mManifestId;
	}
}
