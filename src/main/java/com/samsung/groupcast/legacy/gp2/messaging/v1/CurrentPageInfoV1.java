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
 * A {@link Message} containing information about the current page of a content
 * collection.
 * {@hide}
 */
public class CurrentPageInfoV1 extends BaseMessage {
    /**
     * Message creator used when receiving messages of this type.
     */
    public static final MessageCreator MESSAGE_CREATOR =
            new MessageCreator("CURRENT_PAGE_INFO_V1") {
        @Override
        public Message createMessage(List<byte[]> payload) {
            return new CurrentPageInfoV1(payload);
        }
    };

    private final String mCollectionName;
    private final String mContentId;
    private final long mAge;

    /**
     * Creates a new instance with the specified information.
     * @param collectionName the name of the collection
     * @param contentId the ID of the content on the current page
     * @param age the number of age units (e.g. milliseconds) for the current
     * page
     * @throws IllegalArgumentException if <code>contentId</code> or
     * <code>collectionName</code> is null
     */
    public CurrentPageInfoV1(String collectionName, String contentId, long age) {
        super("CURRENT_PAGE_INFO_V1");
        Verify.notNull("contentId", contentId);
        Verify.notNull("collectionName", collectionName);
        mCollectionName = collectionName;
        mContentId = contentId;
        mAge = age;
        // The write order here (collection name, content ID, age) must match the read order in the
        // payload constructor, or fields are decoded into the wrong members.
        writeString(collectionName);
        writeString(contentId);
        writeLong(age);
    }

    /**
     * Reads a message from the input.
     * @param payload the message input
     */
    private CurrentPageInfoV1(List<byte[]> payload) {
        // Fields are read in the same order the public constructor wrote them; this is the
        // constructor MESSAGE_CREATOR uses for incoming messages.
        super("CURRENT_PAGE_INFO_V1", payload);
        mCollectionName = readString();
        mContentId = readString();
        mAge = readLong();
    }

    public String getCollectionName() {
        return mCollectionName;
    }

    /**
     * Gets the ID of the content on the current page.
     * @return the ID of the content on the current page
     */
    public String getContentId() {
        return mContentId;
    }

    /**
     * Gets the age of the current page in the content collection.
     * @return the age of the current page
     */
    public long getAge() {
        return mAge;
    }

    @Override
    public void notifyListener(ChannelListener listener, Channel channel, String node) {
        listener.onCurrentPageInfoV1(channel, node, this);
    }

    @Override
    public String toString() {
        // The collection name is not included in the debug string.
        return StringTools.getDebugString(getClass(), "contentId", mContentId, "age", mAge);
    }
}
