package com.samsung.groupcast.legacy.gp2.messaging.v1;

import com.samsung.groupcast.core.messaging.BaseMessage;
import com.samsung.groupcast.core.messaging.Channel;
import com.samsung.groupcast.core.messaging.ChannelListener;
import com.samsung.groupcast.core.messaging.Message;
import com.samsung.groupcast.core.messaging.MessageCreator;
import com.samsung.groupcast.misc.utility.StringTools;

import java.util.List;

/**
 * A {@link Message} requesting information from all devices about the current
 * page of a content collection.
 * {@hide}
 */
public class CurrentPageRequestV1 extends BaseMessage {
    /**
     * Message creator used when receiving messages of this type.
     */
    public static final MessageCreator MESSAGE_CREATOR =
            new MessageCreator("CURRENT_PAGE_REQUEST_V1") {
        @Override
        public Message createMessage(List<byte[]> payload) {
            return new CurrentPageRequestV1(payload);
        }
    };

    private final String mCollectionName;
    /**
     * Creates a new instance with the specified information.
     * @param collectionName the name of the collection
     */
    public CurrentPageRequestV1(String collectionName) {
        super("CURRENT_PAGE_REQUEST_V1");
        mCollectionName = collectionName;
        writeString(collectionName);
    }

    /**
     * Reads a message from the input.
     * @param payload the message input
     */
    private CurrentPageRequestV1(List<byte[]> payload) {
        // Reads back the single string that the public constructor wrote.
        super("CURRENT_PAGE_REQUEST_V1", payload);
        mCollectionName = readString();
    }

    public String getCollectionName() {
        return mCollectionName;
    }

    @Override
    public void notifyListener(ChannelListener listener, Channel channel, String node) {
        listener.onCurrentPageRequestV1(channel, node, this);
    }

    @Override
    public String toString() {
        // Prints only the class, without the collection name.
        return StringTools.getDebugString(getClass());
    }
}
