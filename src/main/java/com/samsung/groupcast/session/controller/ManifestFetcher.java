package com.samsung.groupcast.session.controller;

import com.samsung.groupcast.messaging.FileInfo;
import com.samsung.groupcast.messaging.MessagingClient;
import com.samsung.groupcast.requests.Request;
import com.samsung.groupcast.requests.Starter;
import com.samsung.groupcast.session.storage.SessionStorage;

/**
 * A SessionFileController helper class for fetching the session manifest. 
 */
public class ManifestFetcher extends FileFetcher
{
	/**
	 * Creates a new ManifestFetcher.
	 * @param messagingClient The messaging client to use for retreiving the data. 
	 * @param channelId The ID of the channel to request the manifest from.
	 */
	public ManifestFetcher(MessagingClient messagingClient, String channelId)
	{
		super(messagingClient, channelId);
	}
	
	public FetchManifestRequest createFetchManifestRequest(String sessionId, String manifestId)
	{
		return new FetchManifestRequest(sessionId, manifestId, new Starter() {
			@Override
			public void start(Request baseRequest)
			{
				FetchManifestRequest request = (FetchManifestRequest)baseRequest;
				startRequest(request);
			}
		});
	}
	
	@Override
	protected String onGetDestinationPath(FetchFileRequest baseRequest, FileInfo fileInfo)
	{
		FetchManifestRequest request = (FetchManifestRequest)baseRequest;
		
		final String sessionId = request.getSessionId();
		final String manifestId = request.getManifestId();
		
		// The path depends only on the session and manifest IDs; FileInfo is ignored, unlike
		// content, which takes its extension from the sender.
		return SessionStorage.getSessionManifestFilePath(sessionId, manifestId);
	}	
}
