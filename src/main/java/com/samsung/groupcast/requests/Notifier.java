/*
 * Strategy a request calls once per listener to deliver one event.
 */
package com.samsung.groupcast.requests;

public interface Notifier {
    public void notifyListener(Request request, RequestListener listener);
}
