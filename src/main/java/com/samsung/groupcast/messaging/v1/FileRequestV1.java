/*
 * Encodes and decodes a request for the data identified by a DataKey. The public constructor
 * writes the key's data type and then its data id. The private constructor is reached through
 * MESSAGE_CREATOR when MessageFactory sees FILE_REQUEST_V1; it reads the two strings in the same
 * order and rebuilds the key. notifyListener dispatches to onFileRequestV1.
 */
package com.samsung.groupcast.messaging.v1;

import com.samsung.groupcast.messaging.BaseMessage;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ChannelListener;
import com.samsung.groupcast.messaging.DataKey;
import com.samsung.groupcast.messaging.FileRequest;
import com.samsung.groupcast.messaging.Message;
import com.samsung.groupcast.messaging.MessageCreator;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.util.List;

// format: <dataType><dataId>
public class FileRequestV1 extends BaseMessage implements FileRequest {
	public static final MessageCreator MESSAGE_CREATOR;
	static {
		MESSAGE_CREATOR = new MessageCreator("FILE_REQUEST_V1") { 
            @Override
            public Message createMessage(List<byte[]> payload) {
                return new FileRequestV1(payload);
            }
        };
    }

	private final DataKey mDataKey;
    
	public FileRequestV1(DataKey dataKey) {
		super("FILE_REQUEST_V1");
		
		Verify.notNull("dataKey", dataKey);
		
        mDataKey = dataKey;
        // Type before id: swapping this order without also swapping the reads below would build a
        // DataKey with its two parts exchanged.
        writeString(mDataKey.getDataType());
        writeString(mDataKey.getDataId());
	}
    
    private FileRequestV1(List<byte[]> payload) {
        super("FILE_REQUEST_V1", payload);
        final String dataType = readString();
        final String dataId = readString();
        // Each decoded message gets its own new DataKey built from the two strings.
        mDataKey = new DataKey(dataType, dataId);
    }

    @Override
    public DataKey getDataKey() {
		return mDataKey;
	}
	
	@Override
    public void notifyListener(ChannelListener listener, Channel channel, String recipientId) {
    	listener.onFileRequestV1(channel, recipientId, this);
	}
	
    @Override
    public String toString() {
        return StringTools.getDebugString(getClass(), "dataKey", mDataKey);
    }
}
