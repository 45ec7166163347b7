/*
 * Answers a ping with the sender's details: the ping ID, name, Wi-Fi IP, list of joined activities
 * and a contents-reset flag, all taken from a UserInfo. The sending constructor writes them in
 * that order, with the list as a count followed by one string each and the flag as an int; the
 * payload constructor reads them back in the same order. Decoding checks the list count and
 * tolerates a failure on the final flag.
 */
package com.samsung.groupcast.messaging.v1;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.messaging.BaseMessage;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ChannelListener;
import com.samsung.groupcast.messaging.Message;
import com.samsung.groupcast.messaging.MessageCreator;
import com.samsung.groupcast.session.model.UserInfo;
import com.samsung.groupcast.utility.BooleanTool;
import com.samsung.groupcast.utility.StringTools;

import java.util.List;

public class PongV1
    extends BaseMessage
{

	public static final MessageCreator MESSAGE_CREATOR = new MessageCreator(ProtocolV1.TYPE_PONG)
	{
		@Override
		public Message createMessage(List<byte[]> payload)
		{
			return new PongV1(payload);
		}
	};

    private final Integer mId;
    private final String mName;
    private final String mWifiIp;
    private final String[] mJoinedActivities;
    private boolean mContentsResetEnabled;

    /**
     * userInfo must be non-null and must return a non-null activity array, because the array's
     * length is written directly.
     */
    public PongV1(Integer pingId, UserInfo userInfo)
    {
        super(ProtocolV1.TYPE_PONG);

        mId = pingId;
        mName = userInfo.getName();
        mWifiIp = userInfo.getWifiIp();
        mJoinedActivities = userInfo.getJoinedActivities();
        mContentsResetEnabled = userInfo.getContentsResetEnabled();

        writeInt(mId);
        writeString(mName);
        writeString(mWifiIp);
        writeInt(mJoinedActivities.length);
        for (int i = 0; i < mJoinedActivities.length; i++) {
        	writeString(mJoinedActivities[i]);
        }
        writeInt(BooleanTool.booleanToInt(mContentsResetEnabled));
    }

    public PongV1(List<byte[]> payload)
    {
        super(ProtocolV1.TYPE_PONG, payload);
        mId = readInt();
        mName = readString();
        mWifiIp = readString();
        int joinedCount = readInt();
        // Negative counts and counts above the number of payload elements are rejected before the
        // array is allocated, so a corrupt count cannot ask for an invalid or huge array.
        if (joinedCount < 0 || joinedCount > payload.size()) {
        	throw new RuntimeException("invalid joined activity count in payload: " + joinedCount);
        }
        mJoinedActivities = new String[joinedCount];
        for (int i = 0; i < mJoinedActivities.length; i++) {
        	mJoinedActivities[i] = readString();
        }
        // If reading the flag throws, the error is logged and the flag falls back to false instead
        // of failing the whole decode.
        try {
        	mContentsResetEnabled = BooleanTool.intToBoolean(readInt());
        } catch (Exception e) {
        	Logger.e(getClass().toString(), "payloadCount = " + e.getMessage());
        	mContentsResetEnabled = false;
        }
    }

    public Integer getId()
    {
        return mId;
    }
    
    public String getName()
    {
    	return mName;
    }
    
    public String getWifi() {
    	return mWifiIp;
    }
    
    /**
     * Returns the internal array itself, so changes made by the caller show up in this message.
     */
    public String[] getJoinedActivities() {
    	return mJoinedActivities;
    }
    
    public boolean getContentsResetEnabled() {
    	return mContentsResetEnabled;
    }

    @Override
    public void notifyListener(ChannelListener listener, Channel channel, String fromAddress)
    {
        listener.onPongV1(channel, fromAddress, this);
    }

    @Override
    public String toString()
    {
        return StringTools.getDebugString(this.getClass(), "id", mId, "name", mName, "wifiIp", mWifiIp, "contentsResetEnabled", mContentsResetEnabled);
    }
}
