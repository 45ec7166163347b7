/*
 * Carries a single integer ping ID, written on construction and read back from the payload;
 * receivers get it through onPingV1, and PongV1 carries an ID of the same kind back.
 */
package com.samsung.groupcast.messaging.v1;

import com.samsung.groupcast.messaging.BaseMessage;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ChannelListener;
import com.samsung.groupcast.messaging.Message;
import com.samsung.groupcast.messaging.MessageCreator;

import java.util.List;

public class PingV1
    extends BaseMessage
{

	public static final MessageCreator MESSAGE_CREATOR = new MessageCreator(ProtocolV1.TYPE_PING)
	{
		@Override
		public Message createMessage(List<byte[]> payload)
		{
			return new PingV1(payload);
		}
	};

    private final Integer mId;

    public PingV1(Integer pingId)
    {
        super(ProtocolV1.TYPE_PING);

        mId = pingId;
        writeInt(mId);
    }

    /**
     * Public, so an instance can be built straight from a raw payload as well as through
     * MESSAGE_CREATOR.
     */
    public PingV1(List<byte[]> payload)
    {
        super(ProtocolV1.TYPE_PING, payload);
        mId = readInt();
    }

    public Integer getId()
    {
        return mId;
    }

    @Override
    public void notifyListener(ChannelListener listener, Channel channel, String fromAddress)
    {
        listener.onPingV1(channel, fromAddress, this);
    }

}
