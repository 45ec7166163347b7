package com.samsung.groupcast.session.storage;

import com.samsung.groupcast.requests.RequestListener;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.session.model.Manifest;

/**
 * A listener interface used internally to implement FileStore reads of Manifests stored
 * individually for each Session.
 */
public abstract class ReadManifestListener extends RequestListener {

    /**
     * Called to inform the listener that read request completed.
     */
    public void onComplete(ReadManifestRequest request, Result result, Manifest manifest) { }

}
