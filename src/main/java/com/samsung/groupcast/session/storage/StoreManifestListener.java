package com.samsung.groupcast.session.storage;

import com.samsung.groupcast.requests.RequestListener;
import com.samsung.groupcast.requests.Result;

/**
 * A listener interface used internally to implement FileStore stores of Manifests.
 */
public abstract class StoreManifestListener extends RequestListener {

    /**
     * Called to inform the listener that store request completed.
     */
    public void onComplete(StoreManifestRequest request, Result result) { }

}
