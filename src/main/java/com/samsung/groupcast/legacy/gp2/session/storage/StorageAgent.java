/*
 * Runs manifest storage for one session: the create methods build StoreManifestRequest and
 * ReadManifestRequest objects whose Starters forward to static handlers. Both handlers post their
 * file work to IOQueue and finish by calling the request's complete from that posted task. A store
 * serializes the manifest's JSON representation to <session>/manifests/<manifestId>.manifest. A
 * read loads that file and rebuilds a Manifest stamped with the requested timestamp.
 */
package com.samsung.groupcast.legacy.gp2.session.storage;

import com.samsung.groupcast.application.IOQueue;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.legacy.gp2.session.model.Manifest;
import com.samsung.groupcast.misc.requests.Request;
import com.samsung.groupcast.misc.requests.Result;
import com.samsung.groupcast.misc.requests.Starter;
import com.samsung.groupcast.misc.utility.FileTools;
import com.samsung.groupcast.misc.utility.Verify;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageAgent
{

    // Private Members

    private final String mSessionId;



    // Constructors

    public StorageAgent(final String sessionId)
    {
        Verify.notNull("sessionId", sessionId);
        mSessionId = sessionId;
    }
    
    
    
    // Public Methods
    
    public StoreManifestRequest createStoreManifestRequest(final Manifest manifest)
    {
        // No IO happens here; the Starter below triggers the write.
        Verify.notNull("manifest", manifest);
        final StoreManifestRequest request = new StoreManifestRequest(mSessionId, manifest, new Starter()
        {

            @Override
            public void start(final Request r)
            {
                final StoreManifestRequest request = (StoreManifestRequest) r;
                StorageAgent.handleStoreManifestRequest(request);
            }
        });
        
        return request;
    }
    
    public ReadManifestRequest createReadManifestRequest(final String manifestId, final long manifestTimestamp)
    {
        Verify.notNull("manifestId", manifestId);
        // The session id is fixed at construction, so each request is tied to this agent's
        // session; the timestamp is passed through unchanged and later stored in the rebuilt
        // Manifest.
        final ReadManifestRequest request = new ReadManifestRequest(mSessionId, manifestId, manifestTimestamp, new Starter()
        {

            @Override
            public void start(final Request r)
            {
                final ReadManifestRequest request = (ReadManifestRequest) r;
                StorageAgent.handleReadManifestRequest(request);
            }
        });
        
        return request;
    }

    
    
    // Private Methods
    
    private static void handleStoreManifestRequest(final StoreManifestRequest request)
    {
        // All of the work, including directory creation and path resolution, runs on IOQueue, so a
        // manifest id rejected by SessionStorage throws on that queue rather than to the caller.
        IOQueue.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                final Manifest manifest = request.getManifest();
                final JSONObject manifestJson = manifest.getJsonRepresentation();
                final String manifestJsonString = manifestJson.toString();
                final String sessionId = request.getSessionId();
                final String manifestId = manifest.getManifestId();

                SessionStorage.createSessionManifestDirectory(sessionId);
                final String path = SessionStorage.getSessionManifestFilePath(sessionId, manifestId);
                BufferedOutputStream stream = null;
                // The flag makes each run complete the request exactly once: with IO_ERROR from a
                // write failure, otherwise with IO_ERROR from a close failure, otherwise with
                // SUCCESS below.
                Boolean wasError = false;
                try {
                    // Uses a 128 KiB buffer; the whole JSON string is written as bytes in the
                    // platform default charset, replacing any earlier file with the same name.
                    stream = new BufferedOutputStream(new FileOutputStream(path), 128 * 1024);
                    stream.write(manifestJsonString.getBytes());
                }
                catch (Exception e) {
                    Logger.dx(StorageAgent.class, "handleStoreManifestRequest", "exception while writing file",
                            "path", path, "exception", e.getMessage());
                    request.complete(Result.IO_ERROR);
                    wasError = true;
                }
                finally {
                    try {
                        // Closing flushes the buffer, so a failure here means the data may not
                        // have reached the file, and it is reported as an error.
                        stream.close();
                    }
                    catch (Exception ee) {
                        ee.printStackTrace();
                        if (!wasError) {
                            request.complete(Result.IO_ERROR);
                            wasError = true;
                        }
                    }
                }

                if (!wasError) {
                    Logger.dx(StorageAgent.class, "handleStoreManifestRequest", "manifest succesfully written", "path", path);
                    request.complete(Result.SUCCESS);
                }
            }
        });
    }

    private static void handleReadManifestRequest(final ReadManifestRequest request)
    {
        final String sessionId = request.getSessionId();
        final String manifestId = request.getManifestId();
        final long manifestTimestamp = request.getManifestTimestamp();
        
        // Unlike the store path, the file path is resolved on the calling thread before posting,
        // so an invalid session or manifest id throws IllegalArgumentException from the Starter's
        // start instead of completing the request.
        final String path = SessionStorage.getSessionManifestFilePath(sessionId, manifestId);
        
        IOQueue.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                Manifest manifest = null;
                final String data = FileTools.readFileAsString(path);
                if (data == null) {
                    Logger.dx(getClass(), "readSessionManifest", "failure occured while reading file",
                            "path", path);
                }
                else {
                    try {
                        final JSONObject json = new JSONObject(data);
                        manifest = new Manifest(json, manifestTimestamp);
                    }
                    catch (JSONException e) {
                        Logger.dx(getClass(), "readSessionManifest", "could not create manifest from Json",
                                "path", path, "exception", e.getMessage());
                    }
                }

                // A missing or unreadable file and malformed JSON both leave manifest null and
                // yield IO_ERROR with a null manifest; only a successfully built Manifest gives
                // SUCCESS.
                final Result result = manifest != null ? Result.SUCCESS : Result.IO_ERROR;
                request.complete(result, manifest);
            }
        });
    }

}
