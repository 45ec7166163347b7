/*
 * Callback base for manifest writes: subclasses override onComplete to receive the request and its
 * result; by default it does nothing.
 */
package com.samsung.groupcast.legacy.gp2.session.storage;

import com.samsung.groupcast.misc.requests.RequestListener;
import com.samsung.groupcast.misc.requests.Result;

public abstract class StoreManifestListener extends RequestListener
{

    // Public Methods

    public void onComplete(final StoreManifestRequest request, final Result result) {}

}
