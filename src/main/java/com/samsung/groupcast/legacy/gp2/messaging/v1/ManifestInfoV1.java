package com.samsung.groupcast.legacy.gp2.messaging.v1;

import com.samsung.groupcast.core.messaging.BaseMessage;
import com.samsung.groupcast.core.messaging.Channel;
import com.samsung.groupcast.core.messaging.ChannelListener;
import com.samsung.groupcast.core.messaging.Message;
import com.samsung.groupcast.core.messaging.MessageCreator;
import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.misc.utility.Verify;

import java.util.List;

/**
 * A {@link Message} containing information about the age of a manifest.
 * {@hide}
 */
public class ManifestInfoV1 extends BaseMessage {
    /**
     * Message creator used when receiving messages of this type.
     */
    public static final MessageCreator MESSAGE_CREATOR =
            new MessageCreator("MANIFEST_INFO_V1") {
        @Override
        public Message createMessage(List<byte[]> payload) {
            return new ManifestInfoV1(payload);
        }
    };

    private final String mManifestId;
    private final long mAge;

    /**
     * Creates a new instance with the specified information.
     * @param manifestId the ID of the manifest for the collection
     * @param age the number of units (e.g. milliseconds) since the collection
     * was last updated
     * @throws IllegalArgumentException if <code>manifestId</code> is null
     */
    public ManifestInfoV1(String manifestId, long age) {
        super("MANIFEST_INFO_V1");
        Verify.notNull("manifestId", manifestId);
        mManifestId = manifestId;
        mAge = age;
        writeString(manifestId);
        writeLong(age);
    }

    /**
     * Reads a message from the input.
     * @param payload the message input
     */
    private ManifestInfoV1(List<byte[]> payload) {
        super("MANIFEST_INFO_V1", payload);
        mManifestId = readString();
        mAge = readLong();
    }

    /**
     * Gets the ID of the manifest for the collection.
     * @return the ID of the manifest for the collection
     */
    public String getManifestId() {
        return mManifestId;
    }

    /**
     * Gets the age of the manifest.
     * @return the number of units (e.g. milliseconds) since the collection was
     * last updated to the latest manifest version
     */
    public long getAge() {
        return mAge;
    }

    @Override
    public void notifyListener(ChannelListener listener, Channel channel, String node) {
        listener.onManifestInfoV1(channel, node, this);
    }

    @Override
    public String toString() {
        return StringTools.getDebugString(getClass(), "manifestId", mManifestId, "age", mAge);
    }
}
