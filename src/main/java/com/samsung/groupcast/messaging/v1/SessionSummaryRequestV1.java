/*
 * Asks peers for their session summary; the message has no payload, so MESSAGE_CREATOR ignores the
 * bytes it gets and returns a fresh instance, and listeners receive it through
 * onSessionSummaryRequestV1.
 */
package com.samsung.groupcast.messaging.v1;

import com.samsung.groupcast.messaging.BaseMessage;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ChannelListener;
import com.samsung.groupcast.messaging.Message;
import com.samsung.groupcast.messaging.MessageCreator;
import com.samsung.groupcast.utility.StringTools;

import java.util.List;

public class SessionSummaryRequestV1 extends BaseMessage
{

	/**
	 * Holds the same string as ProtocolV1.TYPE_SESSION_SUMMARY_REQUEST; the two need to stay equal
	 * to name one message type.
	 */
	private static final String TYPE = "SESSION_SUMMARY_REQUEST_V1";
	public static final MessageCreator MESSAGE_CREATOR = new MessageCreator(TYPE)
	{
		@Override
		public Message createMessage(List<byte[]> payload)
		{
			return new SessionSummaryRequestV1();
		}
	};
	
	public SessionSummaryRequestV1()
	{
		super(TYPE);
	}
	
	@Override
	public void notifyListener(ChannelListener listener, Channel channel, String fromAddress)
	{
		listener.onSessionSummaryRequestV1(channel, fromAddress, this);
	}

	@Override
	public String toString()
	{
		return StringTools.getDebugString(this.getClass());
	}

	
}
