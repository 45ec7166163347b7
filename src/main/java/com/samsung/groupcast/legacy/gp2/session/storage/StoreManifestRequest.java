/*
 * Holds the session id and manifest for one manifest write; its Starter performs the write, and
 * complete reports the outcome to StoreManifestListeners through a Notifier.
 */
package com.samsung.groupcast.legacy.gp2.session.storage;

import com.samsung.groupcast.legacy.gp2.session.model.Manifest;
import com.samsung.groupcast.misc.requests.BaseRequest;
import com.samsung.groupcast.misc.requests.Notifier;
import com.samsung.groupcast.misc.requests.Request;
import com.samsung.groupcast.misc.requests.RequestListener;
import com.samsung.groupcast.misc.requests.Result;
import com.samsung.groupcast.misc.requests.Starter;

public class StoreManifestRequest extends BaseRequest<StoreManifestListener>
{

    // Private Members

    private final String mSessionId;

    private final Manifest mManifest;
    
    

    // Constructors

    public StoreManifestRequest(final String sessionId, final Manifest manifest, Starter starter)
    {
        super(starter);
        mSessionId = sessionId;
        mManifest = manifest;
    }



    // Public Methods

    public String getSessionId()
    {
        return mSessionId;
    }

    public Manifest getManifest()
    {
        return mManifest;
    }
    
    /**
     * Wraps the result in a Notifier for BaseRequest.complete; the Notifier casts the generic
     * request and listener to the store types so onComplete receives them typed. StorageAgent
     * calls this once per write, with SUCCESS or IO_ERROR.
     */
    public void complete(final Result result)
    {
        complete(new Notifier()
        {
            
            @Override
            public void notifyListener(final Request r, final RequestListener l)
            {
                final StoreManifestRequest request = (StoreManifestRequest) r;
                final StoreManifestListener listener = (StoreManifestListener) l;
                listener.onComplete(request, result);
            }
        });
    }

}
