/*
 * Defines the "DS_NOTI_V1" message carrying one raw byte array. The public constructor writes the
 * array to the payload for sending. MESSAGE_CREATOR uses the private constructor to read it back
 * from a received payload. notifyListener delivers it to onDrawingSyncResponseV1, and getBytes
 * returns the array.
 */
package com.samsung.groupcast.messaging.v1;

import com.samsung.groupcast.messaging.BaseMessage;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ChannelListener;
import com.samsung.groupcast.messaging.Message;
import com.samsung.groupcast.messaging.MessageCreator;
import com.samsung.groupcast.utility.StringTools;

import java.util.List;

public class DrawingSyncNotificationV1 extends BaseMessage {

    public final static MessageCreator MESSAGE_CREATOR = new MessageCreator("DS_NOTI_V1") {
        public Message createMessage(List<byte[]> payload) {
            return new DrawingSyncNotificationV1(payload);
        }
    };

    private final byte[] mDrawing;

    public DrawingSyncNotificationV1(byte[] data) {
        super("DS_NOTI_V1");

        // Keeps the caller's array itself, so getBytes on the sender returns that same reference.
        mDrawing = data;

        writeByteArray(data);
    }

    private DrawingSyncNotificationV1(List<byte[]> payload) {
        super("DS_NOTI_V1", payload);

        // Reads the single byte array written by the sending constructor.
        this.mDrawing = readByteArray();
    }

    public byte[] getBytes() {
        return mDrawing;
    }

    @Override
    public void notifyListener(ChannelListener listener, Channel channel, String node) {
        listener.onDrawingSyncResponseV1(channel, node, this);
    }

    @Override
    public String toString() {
        return StringTools.getDebugString(this.getClass(), "object:", mDrawing);
    }
}
