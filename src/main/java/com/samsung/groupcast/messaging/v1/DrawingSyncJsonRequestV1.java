/*
 * Defines a drawing-sync request message tagged "DS_REQ_V1" that carries no payload.
 * MESSAGE_CREATOR rebuilds a received copy from its payload, and notifyListener hands it to
 * onDrawingSyncJsonRequest.
 */
package com.samsung.groupcast.messaging.v1;

import com.samsung.groupcast.messaging.BaseMessage;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ChannelListener;
import com.samsung.groupcast.messaging.Message;
import com.samsung.groupcast.messaging.MessageCreator;
import com.samsung.groupcast.utility.StringTools;

import java.util.List;

public class DrawingSyncJsonRequestV1 extends BaseMessage {

    /**
     * The tag string must match the one passed to super, so a received message is rebuilt as this
     * type.
     */
    public final static MessageCreator MESSAGE_CREATOR = new MessageCreator("DS_REQ_V1") {
        public Message createMessage(List<byte[]> payload) {
            return new DrawingSyncJsonRequestV1(payload);
        }
    };

    public DrawingSyncJsonRequestV1() {
        super("DS_REQ_V1");
    }

    private DrawingSyncJsonRequestV1(List<byte[]> payload) {
        super("DS_REQ_V1", payload);
    }

    @Override
    public void notifyListener(ChannelListener listener, Channel channel, String node) {
        listener.onDrawingSyncJsonRequest(channel, node, this);
    }

    @Override
    public String toString() {
        return StringTools.getDebugString(this.getClass());
    }
}
