package com.samsung.groupcast.legacy.gp2.messaging.v1;

import com.samsung.groupcast.core.messaging.BaseMessage;
import com.samsung.groupcast.core.messaging.Channel;
import com.samsung.groupcast.core.messaging.ChannelListener;
import com.samsung.groupcast.core.messaging.DataKey;
import com.samsung.groupcast.core.messaging.FileRequest;
import com.samsung.groupcast.core.messaging.Message;
import com.samsung.groupcast.core.messaging.MessageCreator;
import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.misc.utility.Verify;

import java.util.List;

/**
 * V1 implementation of the
 * {@link com.samsung.groupcast.core.messaging.FileRequest} interface.
 * {@hide}
 */
public class FileRequestV1 extends BaseMessage implements FileRequest {
    /**
     * Message creator used when receiving messages of this type.
     */
    public static final MessageCreator MESSAGE_CREATOR =
            new MessageCreator("FILE_REQUEST_V1") {
        @Override
        public Message createMessage(List<byte[]> payload) {
            return new FileRequestV1(payload);
        }
    };

    private final DataKey mDataKey;

    /**
     * Creates a new instance using the specified data info.
     * @param dataKey a {@link DataKey} object representing the type and ID of the data
     * @throws IllegalArgumentException if <code>dataKey</code> is null
     */
    public FileRequestV1(DataKey dataKey) {
        super("FILE_REQUEST_V1");
        Verify.notNull("dataKey", dataKey);
        mDataKey = dataKey;
        writeString(mDataKey.getDataType());
        writeString(mDataKey.getDataId());
    }

    /**
     * Reads a message from the input.
     * @param payload the message input
     */
    private FileRequestV1(List<byte[]> payload) {
        super("FILE_REQUEST_V1", payload);
        String dataType = readString();
        String dataId = readString();
        mDataKey = new DataKey(dataType, dataId);
    }

    @Override
    public DataKey getDataKey() {
        return mDataKey;
    }

    @Override
    public void notifyListener(ChannelListener listener, Channel channel, String node) {
        listener.onFileRequestV1(channel, node, this);
    }

    @Override
    public String toString() {
        return StringTools.getDebugString(getClass(), "dataKey", mDataKey);
    }
}
