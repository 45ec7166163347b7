/*
 * Delivers one notification from a request to one listener.
 */
package com.samsung.groupcast.misc.requests;

public interface Notifier
{
    public void notifyListener(Request request, RequestListener listener);
}
