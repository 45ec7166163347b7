/*
 * Encodes and decodes a message carrying a collection name, a content id and an age. The public
 * constructor checks and stores the fields and writes them in that order. The private constructor
 * is used by MESSAGE_CREATOR when MessageFactory decodes a CURRENT_PAGE_INFO_V1 payload, and it
 * reads the fields back in the same order. notifyListener hands a decoded message to
 * onCurrentPageInfoV1.
 */
package com.samsung.groupcast.messaging.v1;

import com.samsung.groupcast.messaging.BaseMessage;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ChannelListener;
import com.samsung.groupcast.messaging.Message;
import com.samsung.groupcast.messaging.MessageCreator;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.util.List;

// format: <mCollectionName><mContentId><mAge>
public class CurrentPageInfoV1 extends BaseMessage {
	public static final MessageCreator MESSAGE_CREATOR;
	static {
		// This type string must match the one passed to super in both constructors, since
		// MessageFactory looks the creator up by it.
		MESSAGE_CREATOR = new MessageCreator("CURRENT_PAGE_INFO_V1") { 
			@Override
			public Message createMessage(List<byte[]> payload) {
				return new CurrentPageInfoV1(payload);
			}
		};
	}

	private final String mCollectionName;
	private final String mContentId;
	private final long mAge;
	
	public CurrentPageInfoV1(String collectionName, String contentId, long age) {
		super("CURRENT_PAGE_INFO_V1");
		Verify.notNull("contentId", contentId);
		Verify.notNull("collectionName", collectionName);
		mCollectionName = collectionName;
		mContentId = contentId;
		mAge = age;
        writeString(collectionName);
		writeString(contentId);
		writeLong(age);
	}
	
	private CurrentPageInfoV1(List<byte[]> payload) {
		super("CURRENT_PAGE_INFO_V1", payload);
		// Reads must stay in write order: string, string, long.
		mCollectionName = readString();
		mContentId = readString();
		mAge = readLong();
	}

	public String getCollectionName() {
		return mCollectionName;
	}
	
    public String getContentId() {
		return mContentId;
	}
    
    public long getAge() {
		return mAge;
	}
	
    @Override
    public void notifyListener(ChannelListener listener, Channel channel, String recipientId) {
    	listener.onCurrentPageInfoV1(channel, recipientId, this);
    }

	@Override
    public String toString() {
		return StringTools.getDebugString(getClass(), "contentId", mContentId, "age", mAge);
	}
}
