/*
 * Fetches a content item of one session over that session's channel. A request is created first,
 * and it only begins when its starter runs, which hands it to the inherited retrying fetch logic.
 * Once a file arrives, this class decides where the copy goes: under the session's storage, named
 * by the content ID, with the extension of the offered file.
 */
package com.samsung.groupcast.session.controller;

import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.FileInfo;
import com.samsung.groupcast.messaging.MessagingClient;
import com.samsung.groupcast.requests.Request;
import com.samsung.groupcast.requests.Starter;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.session.storage.SessionStorage;
import com.samsung.groupcast.utility.FileTools;
import com.samsung.groupcast.utility.Verify;

/**
 * A SessionFileController helper class for fetching {@link Content} items. 
 */
public class ContentFetcher extends FileFetcher
{
	/**
	 * The session whose ID picks the channel and, later, the storage folder for every fetched
	 * file.
	 */
	private final Session mSession;
	
	/**
	 * Creates a new ContentFetcher.
	 * @param messagingClient The messaging client to use for retreiving the data. 
	 * @param session The session whose content we care about.
	 */
	public ContentFetcher(MessagingClient messagingClient, Session session)
	{
		// The channel ID is derived from the session before the null check runs, because the
		// superclass constructor must be called first.
		super(messagingClient, Channel.getChannelIdForSession(session));
		
		Verify.notNull("session", session);
		mSession = session;
	}
	
	/**
	 * Only builds the request; nothing is sent until its starter runs and passes it to
	 * startRequest.
	 */
	public FetchContentRequest createFetchContentRequest(String contentId)
	{
		return new FetchContentRequest(contentId, new Starter () {
			@Override
			public void start(Request baseRequest)
			{
				FetchContentRequest request = (FetchContentRequest)baseRequest;
				startRequest(request);
			}
		});
	}
	
	/**
	 * Every request this fetcher starts comes from createFetchContentRequest, so the cast holds.
	 */
	@Override
	protected String onGetDestinationPath(FetchFileRequest baseRequest, FileInfo fileInfo)
	{
		FetchContentRequest request = (FetchContentRequest)baseRequest;

		final String sessionId = mSession.getSessionId();
		final String contentId = request.getContentId();
		final String sourceFilename = fileInfo.get(2);
		
		// The extension is taken from the value at index 2 of the file info, so the stored copy
		// keeps the offered file's type.
		final String extension = FileTools.getExtension(sourceFilename);
		return SessionStorage.getSessionContentFilePath(sessionId, contentId, extension);
	}	
}
