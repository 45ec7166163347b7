/*
 * Encodes and decodes an announcement of a manifest id with an age. The public constructor checks
 * the id, then writes it followed by the age as a long. The private constructor is used by
 * MESSAGE_CREATOR for MANIFEST_INFO_V1 payloads and reads the string and the long back in that
 * order. notifyListener hands the message to onManifestInfoV1.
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

// format: <manifestId><age>
public class ManifestInfoV1 extends BaseMessage {
    public static final MessageCreator MESSAGE_CREATOR;
    static {
        MESSAGE_CREATOR = new MessageCreator("MANIFEST_INFO_V1") {
            @Override
            public Message createMessage(List<byte[]> payload) {
                return new ManifestInfoV1(payload);
            }
        };
    }
    
    private final String mManifestId;
    private final long mAge;
    
    public ManifestInfoV1(String manifestId, long age) {
        super("MANIFEST_INFO_V1");
        // Only the id is checked; the age is a primitive long, and any value, including zero or a
        // negative one, is written as is.
        Verify.notNull("manifestId", manifestId);
        mManifestId = manifestId;
        mAge = age;
        writeString(manifestId);
        writeLong(age);
    }

    private ManifestInfoV1(List<byte[]> payload) {
        super("MANIFEST_INFO_V1", payload);
        mManifestId = readString();
        mAge = readLong();
    }

    public String getManifestId() {
        return mManifestId;
    }
    
    public long getAge() {
        return mAge;
    }
    
    @Override
    public void notifyListener(ChannelListener listener, Channel channel, String recipientId) {
        listener.onManifestInfoV1(channel, recipientId, this);
    }
    
    @Override
    public String toString() {
        return StringTools.getDebugString(getClass(), "manifestId", mManifestId, "age", mAge);
    }
}
