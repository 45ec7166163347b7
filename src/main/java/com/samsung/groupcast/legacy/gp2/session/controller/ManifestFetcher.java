/*
 * A FileFetcher for session manifests. It creates FetchManifestRequest objects whose starter hands
 * them to startRequest. It stores each received manifest at the session storage path for the
 * request's session and manifest ids.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import com.samsung.groupcast.core.messaging.FileInfo;
import com.samsung.groupcast.core.messaging.MessagingClient;
import com.samsung.groupcast.legacy.gp2.session.storage.SessionStorage;
import com.samsung.groupcast.misc.requests.Request;
import com.samsung.groupcast.misc.requests.Starter;

public class ManifestFetcher extends FileFetcher
{
	//################################################################
	//# Constructors
	//################################################################
	public ManifestFetcher(MessagingClient messagingClient, String channelId) {
		super(messagingClient, channelId);
	}
	
	//################################################################
	//# Request Factory
	//################################################################
	public FetchManifestRequest createFetchManifestRequest(String sessionId, String manifestId)
	{
		// The request does nothing on the channel until it is started; the starter then registers
		// it with this fetcher, which must be enabled for its broadcasts to be sent.
		return new FetchManifestRequest(sessionId, manifestId, new Starter() {
			@Override
			public void start(Request r)
			{
				FetchManifestRequest request = (FetchManifestRequest)r;
				startRequest(request);
			}
		});
	}

	//################################################################
	//# Internal Implementation
	//################################################################
	@Override
	protected String onGetDestinationPath(FetchFileRequest request, FileInfo info)
	{
		// The cast holds for requests made by createFetchManifestRequest, the only factory this
		// class defines.
		FetchManifestRequest manifestRequest = (FetchManifestRequest)request;
		String sessionId = manifestRequest.getSessionId();
		String manifestId = manifestRequest.getManifestId();
		return SessionStorage.getSessionManifestFilePath(sessionId, manifestId);
	}
}
