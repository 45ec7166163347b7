package com.samsung.groupcast.legacy.gp2.messaging.v1;

import com.samsung.groupcast.core.messaging.BaseMessage;
import com.samsung.groupcast.core.messaging.Channel;
import com.samsung.groupcast.core.messaging.ChannelListener;
import com.samsung.groupcast.core.messaging.Message;
import com.samsung.groupcast.core.messaging.MessageCreator;
import com.samsung.groupcast.misc.utility.StringTools;

import java.util.List;

/**
 * A {@link Message} contains drawing document.
 * {@hide}
 */
public class DrawingSyncNotificationV1 extends BaseMessage {
    /**
     * Message creator used when receiving messages of this type.
     */
    public static final MessageCreator MESSAGE_CREATOR =
            new MessageCreator("DS_NOTI_V1") {
        @Override
        public Message createMessage(List<byte[]> payload) {
            return new DrawingSyncNotificationV1(payload);
        }
    };
    
    private final byte[] mDrawing;

    /**
     * Creates a new instance with the specified information.
     * @param data the drawing bytes
     * {@hide}
     */
    public DrawingSyncNotificationV1(byte[] data) {
        super("DS_NOTI_V1");
        mDrawing = data;
        writeByteArray(data);
    }

    /**
     * Reads a message from the input.
     * @param payload the message input
     * {@hide}
     */
    private DrawingSyncNotificationV1(List<byte[]> payload) {
        super("DS_NOTI_V1", payload);
        mDrawing = readByteArray();
    }

    /**
     * Return drawing bytes.
     * @return the drawing bytes
     * {@hide}
     */
    public byte[] getBytes() {
        return mDrawing;
    }

    @Override
    public void notifyListener(ChannelListener listener, Channel channel, String node) {
        // Goes to the listener's drawing sync response callback even though this message type is a
        // notification.
        listener.onDrawingSyncResponseV1(channel, node, this);
    }

    @Override
    public String toString() {
        return StringTools.getDebugString(getClass(), "object:",mDrawing);
    }


}
