/*
 * Content request listener with empty progress and completion callbacks, so subclasses override
 * only the events they need.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import com.samsung.groupcast.misc.requests.Progress;
import com.samsung.groupcast.misc.requests.RequestListener;
import com.samsung.groupcast.misc.requests.Result;

public abstract class ContentListener extends RequestListener
{
    public void onProgress(ContentRequest request, Progress progress)
    {
    }

    public void onComplete(ContentRequest request, Result result, String path)
    {
    }
}
