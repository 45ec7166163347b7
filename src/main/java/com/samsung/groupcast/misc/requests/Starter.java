/*
 * Begins a request's actual work; BaseRequest calls it from MainQueue.
 */
package com.samsung.groupcast.misc.requests;

public interface Starter
{
    public void start(Request request);
}
