package com.samsung.groupcast.legacy.gp2.messaging.v1;

import com.samsung.groupcast.core.messaging.BaseMessage;
import com.samsung.groupcast.core.messaging.Channel;
import com.samsung.groupcast.core.messaging.ChannelListener;
import com.samsung.groupcast.core.messaging.Message;
import com.samsung.groupcast.core.messaging.MessageCreator;
import com.samsung.groupcast.misc.utility.StringTools;

import java.util.List;

import org.json.JSONArray;

/**
 * A {@link Message} response for drawing data.
 */
public class DrawingSyncJsonResponseV1 extends BaseMessage {
    public static final MessageCreator MESSAGE_CREATOR =
            new MessageCreator("DS_RSP_V1") {
        @Override
        public Message createMessage(List<byte[]> payload) {
            return new DrawingSyncJsonResponseV1(payload);
        }
    };

    private JSONArray mJsonA=null;
    /**
     * Creates a new instance with the specified information.
     * 
     * @param jsonA
     *            the drawing data as a json array
     */
    public DrawingSyncJsonResponseV1(JSONArray jsonA) {
        super("DS_RSP_V1");
        mJsonA = jsonA;
        writeString(jsonA.toString());
    }

    /**
     * Reads a message from the input.
     * 
     * @param payload
     *            the message input
     */
    private DrawingSyncJsonResponseV1(List<byte[]> payload) {
        super("DS_RSP_V1", payload);
        String jsonString = readString();
		// If the text does not parse, the error is printed and mJsonA is an empty array.
		try {
			mJsonA=new JSONArray(jsonString);
		} catch (Exception e) {
			e.printStackTrace();
			mJsonA=new JSONArray();
		}
    }

    public JSONArray getJson() {
        return mJsonA;
    }
    
    @Override
    public void notifyListener(ChannelListener listener, Channel channel, String node) {
        listener.onDrawingSyncJSONResponseV1(channel, node, this);
    }

    @Override
    public String toString() {
        return StringTools.getDebugString(getClass(), "json:",mJsonA.toString());
    }
}
