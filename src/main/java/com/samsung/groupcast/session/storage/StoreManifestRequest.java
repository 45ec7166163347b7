/*
 * Holds the session id and Manifest for one asynchronous store and, on completion, calls
 * StoreManifestListener.onComplete with the Result. The Manifest is kept by reference, and
 * StorageAgent builds its JSON only when the queued write runs, so the stored file reflects the
 * Manifest's state at that time rather than when the request was made.
 */
package com.samsung.groupcast.session.storage;

import com.samsung.groupcast.requests.BaseRequest;
import com.samsung.groupcast.requests.Notifier;
import com.samsung.groupcast.requests.Request;
import com.samsung.groupcast.requests.RequestListener;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.requests.Starter;
import com.samsung.groupcast.session.model.Manifest;

/**
 * Class used internally to contain information about asynchronous requests to store a Manifest in the FileStore.
 */
public class StoreManifestRequest extends BaseRequest<StoreManifestListener> {

    private final String mSessionId;
    private final Manifest mManifest;

    public StoreManifestRequest(String sessionId, Manifest manifest, Starter starter) {
        super(starter);
        this.mSessionId = sessionId;
        this.mManifest = manifest;
    }

    public String getSessionId() { return this.mSessionId; }

    public Manifest getManifest() {
        return this.mManifest;
    }

    /**
     * StorageAgent calls this with SUCCESS or IO_ERROR and uses a flag so a store completes once;
     * result is final so the Notifier can capture it.
     */
    public void complete(final Result result) {
        complete(new Notifier() {
            @Override
            public void notifyListener(Request r, RequestListener l) {
                StoreManifestRequest request = (StoreManifestRequest) r;
                StoreManifestListener listener = (StoreManifestListener) l;
                listener.onComplete(request, result);
            }
        });
    }

}
