/*
 * Carries the session id, manifest id and elapsed-realtime timestamp of one asynchronous Manifest
 * read, and turns its completion into a typed onComplete call on ReadManifestListener. The Starter
 * given to the constructor goes to BaseRequest. The reader then calls complete with a Result and
 * the Manifest it parsed. StorageAgent passes a null Manifest with IO_ERROR when the file can't be
 * read or parsed.
 */
package com.samsung.groupcast.session.storage;

import android.os.SystemClock;

import com.samsung.groupcast.requests.BaseRequest;
import com.samsung.groupcast.requests.Notifier;
import com.samsung.groupcast.requests.Request;
import com.samsung.groupcast.requests.RequestListener;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.requests.Starter;
import com.samsung.groupcast.session.model.Manifest;

/**
 * Class used internally to contain information about asynchronous requests to read a Manifest
 * in the FileStore.
 */
public class ReadManifestRequest extends BaseRequest<ReadManifestListener> {

    private final String mSessionId;
    private final String mManifestId;
    private final long mManifestTimestamp;

    public ReadManifestRequest(String sessionId, String manifestId, long manifestTimestamp, Starter starter) {
        super(starter);
        this.mSessionId = sessionId;
        this.mManifestId = manifestId;
        this.mManifestTimestamp = manifestTimestamp;
    }

    public String getSessionId() { return this.mSessionId; }

    public String getManifestId() { return this.mManifestId; }

    public long getManifestTimestamp() {
        return this.mManifestTimestamp;
    }

    /**
     * Age in milliseconds on the same SystemClock.elapsedRealtime clock as the timestamp: a
     * timestamp of 5000 read at 8000 gives 3000.
     */
    public long getManifestAge() {
        return SystemClock.elapsedRealtime() - this.mManifestTimestamp;
    }

    /**
     * result and manifest are final so the anonymous Notifier can capture them and hand them to
     * the listener with this request.
     */
    public void complete(final Result result, final Manifest manifest) {
        complete(new Notifier() {
            @Override
            public void notifyListener(Request r, RequestListener l) {
                ReadManifestRequest request = (ReadManifestRequest) r;
                ReadManifestListener listener = (ReadManifestListener) l;
                listener.onComplete(request, result, manifest);
            }
        });
    }

}
