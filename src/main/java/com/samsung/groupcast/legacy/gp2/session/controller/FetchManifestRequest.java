/*
 * A file fetch request for a session manifest. Its data key is built from the fixed type
 * "MANIFEST" and the manifest id. The session id travels alongside so ManifestFetcher can choose
 * the storage path.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import com.samsung.groupcast.core.messaging.DataKey;
import com.samsung.groupcast.misc.requests.Starter;
import com.samsung.groupcast.misc.utility.Verify;

public class FetchManifestRequest extends FetchFileRequest
{
	//################################################################
	//# Private Members
	//################################################################
	private final String mSessionId;
	private final String mManifestId;
	
	//################################################################
	//# Constructors
	//################################################################
	public FetchManifestRequest(String sessionId, String manifestId, Starter onStart)
	{
		super(new DataKey("MANIFEST", manifestId), onStart);
		Verify.notNull("sessionId", sessionId);
		Verify.notNull("manifestId", manifestId);
		
		// The session id is not part of the data key, so requests for one manifest in two sessions
		// share a transfer and differ only in destination.
		mSessionId = sessionId;
		mManifestId = manifestId;
	}
	
	//################################################################
	//# Public Operations
	//################################################################
	public String getSessionId() {
		return mSessionId;
	}
	
	public String getManifestId() {
		return mManifestId;
	}
}
