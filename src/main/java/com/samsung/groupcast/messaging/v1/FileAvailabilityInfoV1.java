/*
 * Encodes and decodes a report of how available a piece of data is, identified by a DataKey and an
 * integer status. The public constructor writes the key's data type, then its data id, then the
 * status. The private constructor is used by MESSAGE_CREATOR under the type
 * CONTENT_AVAILABILITY_INFO_V1; it reads the values in the same order and rebuilds the DataKey.
 * The three predicates compare the status with fixed codes, and notifyListener passes the message
 * to onFileAvailabilityInfoV1.
 */
package com.samsung.groupcast.messaging.v1;

import com.samsung.groupcast.messaging.BaseMessage;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ChannelListener;
import com.samsung.groupcast.messaging.DataKey;
import com.samsung.groupcast.messaging.Message;
import com.samsung.groupcast.messaging.MessageCreator;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.util.List;

// format: <dataType><dataId><status>
public class FileAvailabilityInfoV1 extends BaseMessage {
	public static final MessageCreator MESSAGE_CREATOR;
	static {
		MESSAGE_CREATOR = new MessageCreator("CONTENT_AVAILABILITY_INFO_V1") { 
            @Override
            public Message createMessage(List<byte[]> payload) {
                return new FileAvailabilityInfoV1(payload);
            }
        };
    }

	private final DataKey mDataKey;
	/**
	 * Kept as a raw int, so any value survives encoding; a status of 3, for example, makes
	 * isAvailable, isLoading and isUnavailable all return false.
	 */
	private final int mStatus;
    
	public FileAvailabilityInfoV1(DataKey dataKey, int status) {
		super("CONTENT_AVAILABILITY_INFO_V1");
		Verify.notNull("dataKey", dataKey);
		mDataKey = dataKey;
		mStatus = status;
        writeString(mDataKey.getDataType());
        writeString(mDataKey.getDataId());
		writeInt(mStatus);
	}
    
    private FileAvailabilityInfoV1(List<byte[]> payload) {
        super("CONTENT_AVAILABILITY_INFO_V1", payload);
        final String dataType = readString();
        final String dataId = readString();
        mDataKey = new DataKey(dataType, dataId);
        mStatus = readInt();
    }

    public DataKey getDataKey() {
		return mDataKey;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	// status values: 0 = available, 1 = loading, 2 = unavailable
	public boolean isAvailable() {
		return mStatus == 0;
	}
	
	public boolean isLoading() {
		return mStatus == 1;
	}
	
	public boolean isUnavailable() {
		return mStatus == 2;
	}
	
    @Override
    public void notifyListener(ChannelListener listener, Channel channel, String recipientId) {
    	listener.onFileAvailabilityInfoV1(channel, recipientId, this);
	}
	
    @Override
    public String toString() {
        return StringTools.getDebugString(getClass(), "dataKey", mDataKey, "status", mStatus);
    }	
}
