/*
 * Abstract factory that binds a fixed type string to a subclass rule building a Message from
 * byte-array parts.
 */
package com.samsung.groupcast.messaging;

import java.util.List;

public abstract class MessageCreator {

    private final String mType;

    // RULE: To prevent threading issues, no state is allowed in MessageCreator objects!
    public MessageCreator(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public abstract Message createMessage(List<byte[]> data);
}
