/*
 * No-op callbacks for invalidation and priority change; subclasses override either.
 */
package com.samsung.groupcast.misc.requests;

public abstract class RequestListener
{
    public void onInvalidated(Request request)
    {
    }

    public void onPriorityChanged(Request request)
    {
    }
}
