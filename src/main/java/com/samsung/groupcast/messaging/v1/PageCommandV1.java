/*
 * Carries a named command for one content item plus a small table of typed values keyed by
 * integers. The public constructor writes the three header strings at once, while values added
 * later with putInt, putFloat or putString sit in a map and are appended only when getPayload
 * runs. The payload constructor reads the header, then a count and each key, type code and value,
 * rebuilding the same map on the receiving side. MESSAGE_CREATOR is how a raw payload tagged with
 * the page command type becomes an instance.
 */
package com.samsung.groupcast.messaging.v1;

import com.samsung.groupcast.messaging.BaseMessage;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ChannelListener;
import com.samsung.groupcast.messaging.Message;
import com.samsung.groupcast.messaging.MessageCreator;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class PageCommandV1 extends BaseMessage
{

	public static final MessageCreator MESSAGE_CREATOR = new MessageCreator(ProtocolV1.TYPE_PAGE_COMMAND)
	{
		@Override
		public Message createMessage(List<byte[]> payload)
		{
			return new PageCommandV1(payload);
		}
	};

	/**
	 * Type codes written before each value, so the reader knows whether an int, a float or a
	 * string comes next.
	 */
	private final int TYPE_INT = 0;
	private final int TYPE_FLOAT = 1;
	private final int TYPE_STRING = 2;
	
	/**
	 * Values keyed by caller-chosen integers; putting the same key again replaces the earlier
	 * value, so each key is sent once.
	 */
	private HashMap<Integer, Object> mValues = new HashMap<Integer, Object>();
	
	private final String mContentId;
	private final String mType;
	private final String mCommandName;

	public PageCommandV1(String contentId, String type, String commandName)
	{
		super(ProtocolV1.TYPE_PAGE_COMMAND);
		Verify.notNull("contentId", contentId);
		Verify.notNull("type", type);
		Verify.notNull("commandName", commandName);
		
		mContentId = contentId;
		mType = type;
		mCommandName = commandName;
		
		writeString(contentId);
		writeString(type);
		writeString(commandName);
	}

	private PageCommandV1(List<byte[]> payload)
	{
		super(ProtocolV1.TYPE_PAGE_COMMAND, payload);
		mContentId = readString();
		mType = readString();
		mCommandName = readString();
		int count = readInt();
		for (int i = 0; i < count; i++) {
			int key = readInt();
			int type = readInt();
			// A type code other than 0, 1 or 2 matches no case and adds no entry to the map.
			switch (type) {
				case TYPE_INT:
					mValues.put(key, readInt());
					break;
				case TYPE_FLOAT:
					mValues.put(key, readFloat());
					break;
				case TYPE_STRING:
					mValues.put(key, readString());
					break;
			}
		}
	}
	
	public String getContentId()
	{
		return mContentId;
	}
	
	public void putInt(int key, int value)
	{
		mValues.put(key, Integer.valueOf(value));
	}
	
	public void putFloat(int key, float value)
	{
		mValues.put(key, Float.valueOf(value));
	}
	
	public void putString(int key, String value)
	{
		mValues.put(key, value);
	}

	public String getMessageType()
	{
		return mType;
	}
	
	public String getCommandName()
	{
		return mCommandName;
	}
	
	/**
	 * A key that was never put gives null, which throws NullPointerException on unboxing; a key
	 * holding another type throws ClassCastException.
	 */
	public int getInt(int key)
	{
		return ((Integer)mValues.get(key)).intValue();
	}

	public float getFloat(int key)
	{
		return ((Float)mValues.get(key)).floatValue();
	}
	
	public String getString(int key)
	{
		return (String)mValues.get(key);
	}
	
	@Override
	public List<byte[]> getPayload()
	{
		// For example, after putInt(5, 7) alone this writes 1, then 5, 0, 7. Entries come out in
		// HashMap order, which the reader does not rely on because it stores each value by key.
		int count = mValues.size();
		
		writeInt(count);
		
		Set<Entry<Integer, Object>> entries = mValues.entrySet();
		for (Entry<Integer, Object> entry : entries) {
			Object value = entry.getValue();
			writeInt(entry.getKey());
			if (value instanceof Integer) {
				writeInt(TYPE_INT);
				writeInt((int)(Integer)value);
			} else if (value instanceof Float) {
				writeInt(TYPE_FLOAT);
				writeFloat((float)(Float)value);
			} else if (value instanceof String) {
				writeInt(TYPE_STRING);
				writeString((String)value);
			} else {
				// A null passed to putString ends up here, since null is not an instance of
				// String.
				throw new RuntimeException("Invalid value for PageCommand message");
			}
		}
		
		return super.getPayload();
	}

	@Override
	public void notifyListener(ChannelListener listener, Channel channel, String fromAddress)
	{
		listener.onPageCommandV1(channel, fromAddress, this);
	}

	@Override
	public String toString()
	{
		return StringTools.getDebugString(this.getClass(), "contentId", mContentId, "commandName", mCommandName);
	}

}
