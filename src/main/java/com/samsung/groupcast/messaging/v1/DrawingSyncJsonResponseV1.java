/*
 * Defines the "DS_RSP_V1" reply, which carries a JSONArray written as one string in the payload.
 * The public constructor serializes the array for sending, and MESSAGE_CREATOR uses the private
 * constructor to parse it back on receipt. notifyListener passes the message to
 * onDrawingSyncJSONResponseV1, where getJson gives the array.
 */
package com.samsung.groupcast.messaging.v1;

import com.samsung.groupcast.messaging.BaseMessage;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ChannelListener;
import com.samsung.groupcast.messaging.Message;
import com.samsung.groupcast.messaging.MessageCreator;
import com.samsung.groupcast.utility.StringTools;

import java.util.List;

import org.json.JSONArray;

public class DrawingSyncJsonResponseV1 extends BaseMessage {

    public final static MessageCreator MESSAGE_CREATOR = new MessageCreator("DS_RSP_V1") {
        public Message createMessage(List<byte[]> payload) {
            return new DrawingSyncJsonResponseV1(payload);
        }
    };

    private JSONArray mJsonA = null;

    public DrawingSyncJsonResponseV1(final JSONArray jsonA) {
        super("DS_RSP_V1");

        mJsonA = jsonA;

        // The array is written once here, so later changes to it do not reach the payload.
        writeString(jsonA.toString());
    }

    private DrawingSyncJsonResponseV1(List<byte[]> payload) {
        super("DS_RSP_V1", payload);

        // Reads the same single string the sending constructor wrote.
        String jsonString = readString();
        try {
            mJsonA = new JSONArray(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            mJsonA = new JSONArray();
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
        return StringTools.getDebugString(this.getClass(), "json:", mJsonA.toString());
    }
}
