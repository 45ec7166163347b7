/*
 * Callback that does a request's actual work after BaseRequest.start posts it.
 */
package com.samsung.groupcast.requests;

public interface Starter {
    public void start(Request request);
}
