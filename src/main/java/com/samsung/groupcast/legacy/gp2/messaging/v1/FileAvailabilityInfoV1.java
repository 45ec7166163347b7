package com.samsung.groupcast.legacy.gp2.messaging.v1;

import com.samsung.groupcast.core.messaging.BaseMessage;
import com.samsung.groupcast.core.messaging.Channel;
import com.samsung.groupcast.core.messaging.ChannelListener;
import com.samsung.groupcast.core.messaging.DataKey;
import com.samsung.groupcast.core.messaging.Message;
import com.samsung.groupcast.core.messaging.MessageCreator;
import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.misc.utility.Verify;

import java.util.List;

/**
 * A {@link Message} containing information about the availability of content on
 * a device.
 * {@hide}
 */
public class FileAvailabilityInfoV1 extends BaseMessage {
    /**
     * Message creator used when receiving messages of this type.
     */
    public static final MessageCreator MESSAGE_CREATOR =
            new MessageCreator("CONTENT_AVAILABILITY_INFO_V1") {
        @Override
        public Message createMessage(List<byte[]> payload) {
            return new FileAvailabilityInfoV1(payload);
        }
    };

    private final DataKey mDataKey;
    private final int mStatus;

    /**
     * Creates a new instance with the specified information.
     * @param dataKey data type and ID of the content
     * @param status status of the content on the device
     * @throws IllegalArgumentException if <code>dataKey</code> is null
     */
    public FileAvailabilityInfoV1(DataKey dataKey, int status) {
        // The type name on the wire is CONTENT_AVAILABILITY_INFO_V1, not the class name; the
        // receiving side matches on this string.
        super("CONTENT_AVAILABILITY_INFO_V1");
        Verify.notNull("dataKey", dataKey);
        mDataKey = dataKey;
        mStatus = status;
        // The key travels as data type then data ID, followed by the status int; the payload
        // constructor reads the same order.
        writeString(mDataKey.getDataType());
        writeString(mDataKey.getDataId());
        writeInt(mStatus);
    }

    /**
     * Reads a message from the input.
     * @param payload the message input
     */
    private FileAvailabilityInfoV1(List<byte[]> payload) {
        super("CONTENT_AVAILABILITY_INFO_V1", payload);
        String dataType = readString();
        String dataId = readString();
        mDataKey = new DataKey(dataType, dataId);
        mStatus = readInt();
    }

    /**
     * Gets the data type and ID of the content.
     * @return a {@link DataKey} object representing the type and ID of the
     * content
     */
    public DataKey getDataKey() {
        return mDataKey;
    }

    /**
     * Gets the status of the content on the device.
     * @return the status of the content on the device
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * Determines if the content is available.
     * @return true if the content is available; otherwise, false
     */
    public boolean isAvailable() {
        return mStatus == 0;
    }

    /**
     * Determines if the content is loading.
     * @return true if the content is loading; otherwise, false
     */
    public boolean isLoading() {
        return mStatus == 1;
    }

    /**
     * Determines if the content is unavailable.
     * @return true if the content is unavailable; otherwise, false
     */
    public boolean isUnavailable() {
        return mStatus == 2;
    }

    @Override
    public void notifyListener(ChannelListener listener, Channel channel, String node) {
        listener.onFileAvailabilityInfoV1(channel, node, this);
    }

    @Override
    public String toString() {
        return StringTools.getDebugString(getClass(),
                                          "dataKey", mDataKey,
                                          "status", mStatus);
    }
}
