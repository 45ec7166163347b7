/*
 * Carries the session id, manifest id and timestamp of one manifest read; the Starter given to the
 * constructor performs the read, and complete hands the result and manifest to the request's
 * ReadManifestListeners through a Notifier.
 */
package com.samsung.groupcast.legacy.gp2.session.storage;

import android.os.SystemClock;

import com.samsung.groupcast.legacy.gp2.session.model.Manifest;
import com.samsung.groupcast.misc.requests.BaseRequest;
import com.samsung.groupcast.misc.requests.Notifier;
import com.samsung.groupcast.misc.requests.Request;
import com.samsung.groupcast.misc.requests.RequestListener;
import com.samsung.groupcast.misc.requests.Result;
import com.samsung.groupcast.misc.requests.Starter;

public class ReadManifestRequest extends BaseRequest<ReadManifestListener>
{

    // Private Members

    private final String mSessionId;

    private final String mManifestId;

    private final long mManifestTimestamp;
    
    

    // Constructors

    public ReadManifestRequest(final String sessionId, final String manifestId, final long manifestTimestamp, Starter starter)
    {
        super(starter);
        mSessionId = sessionId;
        mManifestId = manifestId;
        mManifestTimestamp = manifestTimestamp;
    }



    // Public Methods

    public String getSessionId()
    {
        return mSessionId;
    }

    public String getManifestId()
    {
        return mManifestId;
    }

    public long getManifestTimestamp()
    {
        return mManifestTimestamp;
    }
    
    /**
     * Milliseconds since the manifest timestamp on the elapsedRealtime clock, so it only makes
     * sense for timestamps taken from that clock; for example, timestamp 10000 with current time
     * 25000 gives 15000.
     */
    public long getManifestAge()
    {
        return SystemClock.elapsedRealtime() - mManifestTimestamp;
    }
    
    public void complete(final Result result, final Manifest manifest)
    {
        // The anonymous Notifier captures result and manifest and casts the generic request and
        // listener back to their concrete types, so onComplete gets typed arguments.
        complete(new Notifier()
        {
            
            @Override
            public void notifyListener(final Request r, final RequestListener l)
            {
                final ReadManifestRequest request = (ReadManifestRequest) r;
                final ReadManifestListener listener = (ReadManifestListener) l;
                listener.onComplete(request, result, manifest);
            }
        });
    }

}
