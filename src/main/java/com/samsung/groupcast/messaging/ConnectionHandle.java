/*
 * Wraps a requester id, checked for null, in an immutable handle whose string form is the id
 * itself.
 */
package com.samsung.groupcast.messaging;

import com.samsung.groupcast.utility.Verify;

public class ConnectionHandle {

    private final String mId;

    public ConnectionHandle(String requesterId) {
        Verify.notNull("requesterId", requesterId);
        mId = requesterId;
    }

    public String getRequesterId() {
        return mId;
    }

    @Override
    public String toString() {
        return mId;
    }
}
