/*
 * Callback base for manifest reads: subclasses override onComplete to receive the request, its
 * result and the manifest; by default it does nothing.
 */
package com.samsung.groupcast.legacy.gp2.session.storage;

import com.samsung.groupcast.legacy.gp2.session.model.Manifest;
import com.samsung.groupcast.misc.requests.RequestListener;
import com.samsung.groupcast.misc.requests.Result;

public abstract class ReadManifestListener extends RequestListener
{

    // Public Methods

    public void onComplete(final ReadManifestRequest request, final Result result, final Manifest manifest) {}

}
