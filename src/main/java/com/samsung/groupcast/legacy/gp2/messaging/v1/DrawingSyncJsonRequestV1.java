package com.samsung.groupcast.legacy.gp2.messaging.v1;

import com.samsung.groupcast.core.messaging.BaseMessage;
import com.samsung.groupcast.core.messaging.Channel;
import com.samsung.groupcast.core.messaging.ChannelListener;
import com.samsung.groupcast.core.messaging.Message;
import com.samsung.groupcast.core.messaging.MessageCreator;
import com.samsung.groupcast.misc.utility.StringTools;

import java.util.List;

/**
 * A {@link Message} requesting drawing data as a json array.
 * {@hide}
 */
public class DrawingSyncJsonRequestV1 extends BaseMessage {
    /**
     * Message creator used when receiving messages of this type.
     * {@hide}
     */
    public static final MessageCreator MESSAGE_CREATOR =
            new MessageCreator("DS_REQ_V1") {
        @Override
        public Message createMessage(List<byte[]> payload) {
            return new DrawingSyncJsonRequestV1(payload);
        }
    };

    /**
     * Creates a new instance.
     * {@hide}
     */
    public DrawingSyncJsonRequestV1() {
        super("DS_REQ_V1");
    }

    /**
     * Reads a message from the input.
     * @param payload the message input
     * {@hide}
     */
    private DrawingSyncJsonRequestV1(List<byte[]> payload) {
        // No fields to read, since the sending side writes nothing.
        super("DS_REQ_V1", payload);
    }

    @Override
    public void notifyListener(ChannelListener listener, Channel channel, String node) {
        listener.onDrawingSyncJsonRequest(channel, node, this);
    }

    @Override
    public String toString() {
        return StringTools.getDebugString(getClass());
    }
}
