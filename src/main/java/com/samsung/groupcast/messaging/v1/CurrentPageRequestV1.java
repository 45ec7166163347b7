/*
 * Encodes and decodes a request naming a collection, with the collection name as its only field.
 * The public constructor writes the name. The private constructor, reached through MESSAGE_CREATOR
 * from MessageFactory, reads it back, and notifyListener dispatches to onCurrentPageRequestV1.
 */
package com.samsung.groupcast.messaging.v1;

import com.samsung.groupcast.messaging.BaseMessage;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ChannelListener;
import com.samsung.groupcast.messaging.Message;
import com.samsung.groupcast.messaging.MessageCreator;
import com.samsung.groupcast.utility.StringTools;

import java.util.List;

// format: <mCollectionName>
public class CurrentPageRequestV1 extends BaseMessage {
    public static final MessageCreator MESSAGE_CREATOR;
    static {
        MESSAGE_CREATOR = new MessageCreator("CURRENT_PAGE_REQUEST_V1") {
            @Override
            public Message createMessage(List<byte[]> payload) {
                return new CurrentPageRequestV1(payload);
            }
        };
    }
    
    private final String mCollectionName;
    
    public CurrentPageRequestV1(String collectionName) {
        super("CURRENT_PAGE_REQUEST_V1");
        mCollectionName = collectionName;
        writeString(collectionName);
    }

    /**
     * Used only through MESSAGE_CREATOR; it reads one string, the same single value the public
     * constructor writes.
     */
    private CurrentPageRequestV1(List<byte[]> payload) {
        super("CURRENT_PAGE_REQUEST_V1", payload);
        mCollectionName = readString();
    }
    
    public String getCollectionName() {
        return mCollectionName;
    }
    
    @Override
    public void notifyListener(ChannelListener listener, Channel channel, String recipientId) {
        listener.onCurrentPageRequestV1(channel, recipientId, this);
    }

    @Override
    public String toString() {
        // The debug string lists only the class, not the collection name.
        return StringTools.getDebugString(getClass());
    }
}
