package com.samsung.groupcast.session.storage;

import com.samsung.groupcast.application.IOQueue;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.requests.Request;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.requests.Starter;
import com.samsung.groupcast.session.model.Manifest;
import com.samsung.groupcast.utility.FileTools;
import com.samsung.groupcast.utility.Verify;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The StorageAgent provides an interface for the storage operations associated with a Session.
 */
public class StorageAgent {

    /**
     * Every request built by this agent is bound to this session id.
     */
    private final String mSessionId;

    public StorageAgent(String sessionId) {
        Verify.notNull("sessionId", sessionId);
        this.mSessionId = sessionId;
    }

    /**
     * Create a new request to store the current state of the given Manifest.
     * The manifest is stored within the session directory.
     * @return StoreManifestRequest describes the request to be processed.
     */
    public StoreManifestRequest createStoreManifestRequest(Manifest manifest) {
        Verify.notNull("manifest", manifest);
        // The Starter defers the work until the request is started, so creating a request writes
        // nothing.
        return new StoreManifestRequest(mSessionId, manifest, new Starter() {
            @Override
            public void start(Request r) {
                StoreManifestRequest request = (StoreManifestRequest)r;
                handleStoreManifestRequest(request);
            }
        });
    }

    /**
     * Create a new request to read a Manifest with a given id.
     * @param manifestId the id of the manifest to read.
     * @return ReadManifestRequest describes the request to be processed.
     */
    public ReadManifestRequest createReadManifestRequest(String manifestId, long manifestTimestamp) {
        Verify.notNull("manifestId", manifestId);
        return new ReadManifestRequest(mSessionId, manifestId, manifestTimestamp, new Starter() {
            @Override
            public void start(Request r) {
                ReadManifestRequest request = (ReadManifestRequest)r;
                handleReadManifestRequest(request);
            }
        });
    }

    /**
     * Handle an asynchronous request to store a Manifest.
     * @param request the object defining the request made to the FileStore.
     */
    private static void handleStoreManifestRequest(final StoreManifestRequest request) {
        // The write runs on the IOQueue instead of the caller's thread, and completion is
        // signalled from that task.
        IOQueue.post(new Runnable() {
            @Override
            public void run() {
                Manifest manifest = request.getManifest();
                // The JSON is taken when the task runs, not when the request was created, so
                // changes made to the manifest before then are stored.
                JSONObject manifestJson = manifest.getJsonRepresentation();
                String jsonString = manifestJson.toString();
                String sessionId = request.getSessionId();
                String manifestId = manifest.getManifestId();
                boolean success;

                // FileOutputStream fails when the parent directory is missing, so the directory is
                // ensured first.
                SessionStorage.createSessionManifestDirectory(sessionId);

                String manifestPath = SessionStorage.getSessionManifestFilePath(sessionId, manifestId);
                BufferedOutputStream manifestStream = null;
                Boolean errorFlag = false;

                try {
                    // An existing file for the same manifest id is truncated and overwritten. The
                    // buffer is 128 * 1024 = 131072 bytes.
                    manifestStream = new BufferedOutputStream(new FileOutputStream(manifestPath), 128 * 1024);
                    manifestStream.write(jsonString.getBytes());

                } catch(Exception ex) {
                    Logger.dx(StorageAgent.class, "handleStoreManifestRequest", "exception while writing file", "path", manifestPath, "exception", ex.getMessage());
                    // The error completion happens here, and errorFlag stops the SUCCESS
                    // completion below, so each request completes once. A failure while closing
                    // also completes with IO_ERROR unless an error was already reported.
                    request.complete(Result.IO_ERROR);
                    errorFlag = true;
                } finally {

                    try {
                        if(manifestStream != null) {
                            manifestStream.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if(!errorFlag) {
                            request.complete(Result.IO_ERROR);
                            errorFlag = true;
                        }
                    }
                    success = !errorFlag;
                }

                if(success) {
                    Logger.dx(StorageAgent.class, "handleStoreManifestRequest", "manifest succesfully written", "path", manifestPath);
                    request.complete(Result.SUCCESS);
                }
            }
        });
    }

    /**
     * Handle an asynchronous request to read a specific Manifest from the session file store.
     * @param request the object defining the request made to read the given Manifest.
     */
    private static void handleReadManifestRequest(final ReadManifestRequest request) {
        final String sessionId = request.getSessionId();
        final String manifestId = request.getManifestId();
        final long manifestTimestamp = request.getManifestTimestamp();
        // The path is computed on the caller's thread before posting; only the file read runs on
        // the IOQueue.
        final String path = SessionStorage.getSessionManifestFilePath(sessionId, manifestId);

        IOQueue.post(new Runnable() {
            @Override
            public void run() {
                Manifest manifest = null;
                // Null means the file was missing or could not be read.
                String fileContents = FileTools.readFileAsString(path);

                if(fileContents == null) {
                    Logger.dx(getClass(), "readSessionManifest", "failure occured while reading file", "path", path);

                } else {
                    try {
                        JSONObject json = new JSONObject(fileContents);
                        // Rebuilt with the request's timestamp instead of the read time, so the
                        // manifest's age continues from when it was first bound.
                        manifest = new Manifest(json, manifestTimestamp);
                    } catch (JSONException e) {
                        Logger.dx(getClass(), "readSessionManifest", "could not create manifest from Json", "path", path, "exception", e.getMessage());
                    }
                }

                // A read failure and a JSON failure both give IO_ERROR with a null manifest, so
                // SUCCESS always comes with a non-null manifest.
                Result result = manifest != null ? Result.SUCCESS : Result.IO_ERROR;
                request.complete(result, manifest);
            }
        });
    }
}
