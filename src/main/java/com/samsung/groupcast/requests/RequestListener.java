/*
 * Base listener with no-op callbacks, so subclasses override only the events they need.
 */
package com.samsung.groupcast.requests;

public abstract class RequestListener {

    public void onPriorityChanged(Request request) { }
    public void onInvalidated(Request request) { }

}
