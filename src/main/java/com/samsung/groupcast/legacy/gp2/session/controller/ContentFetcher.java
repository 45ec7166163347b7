/*
 * Specialises FileFetcher for one session: it fetches over the session's local channel and creates
 * FetchContentRequests whose starter passes them to the inherited startRequest. Each received file
 * is stored in the session's content storage, at a path built from the session id, the request's
 * content id and the extension of the file name reported in the FileInfo.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import com.samsung.groupcast.core.messaging.FileInfo;
import com.samsung.groupcast.core.messaging.LocalChannel;
import com.samsung.groupcast.core.messaging.MessagingClient;
import com.samsung.groupcast.legacy.gp2.session.model.Session;
import com.samsung.groupcast.legacy.gp2.session.storage.SessionStorage;
import com.samsung.groupcast.misc.requests.Request;
import com.samsung.groupcast.misc.requests.Starter;
import com.samsung.groupcast.misc.utility.FileTools;
import com.samsung.groupcast.misc.utility.Verify;

public class ContentFetcher extends FileFetcher
{
    private final Session mSession;

    public ContentFetcher(MessagingClient messagingClient, Session session)
    {
        // super must come first, so the channel id is derived from the session before Verify
        // checks it.
        super(messagingClient, LocalChannel.getChannelIdForSession(session));
        Verify.notNull("session", session);
        mSession = session;
    }

    //
    //FetchContentRequests
    //

    public FetchContentRequest createFetchContentRequest(String contentId)
    {
        // Requests do nothing until started; the starter then hands them to startRequest.
        return new FetchContentRequest(contentId, new Starter()
        {
            @Override
            public void start(Request req)
            {
                FetchContentRequest request = (FetchContentRequest)req;
                startRequest(request);
            }
        });
    }

    //
    //FileFetcher overrides
    //
    @Override
    protected String onGetDestinationPath(FetchFileRequest fileRequest, FileInfo info)
    {
        FetchContentRequest request = (FetchContentRequest)fileRequest;

        final String sessionId = mSession.getSessionId();
        final String contentId = request.getContentId();
        // Index 2 holds the file name
        final String filename = info.get(2);
        final String extension = FileTools.getExtension(filename);

        // Files for the same content id with the same extension resolve to the same path.
        String path = SessionStorage.getSessionContentFilePath(sessionId, contentId, extension);
        return path;
    }
}
