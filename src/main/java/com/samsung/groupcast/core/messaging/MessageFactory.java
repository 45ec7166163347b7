/*
 * Turns a received message type string and its list of byte-array payloads into a typed Message by
 * looking up a creator registered under that type. The static block fills one map at class load,
 * keyed by each creator's getType(), so lookups work from the first call onward. A lookup miss or
 * an exception from a creator is logged and yields null instead of propagating, so callers must
 * null-check the result.
 */
package com.samsung.groupcast.core.messaging;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.legacy.gp2.messaging.v1.CurrentPageInfoV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.CurrentPageRequestV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.DrawingSyncJsonRequestV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.DrawingSyncJsonResponseV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.DrawingSyncNotificationV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.FileAvailabilityInfoV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.FileOfferV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.FileRequestV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.ManifestInfoV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.PageCommandV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.PageEditV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.PingV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.PongV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.SessionSummaryInfoV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.SessionSummaryRequestV1;

import java.util.HashMap;
import java.util.List;

public class MessageFactory {

    /**
     * Keyed by the string each creator reports from getType(); written only by
     * registerMessageCreator during static initialization and only read afterwards.
     */
    private static final HashMap<String, MessageCreator> mMessageCreators = new HashMap<String, MessageCreator>();

    static {
        registerMessageCreator(PingV1.MESSAGE_CREATOR);
        registerMessageCreator(PongV1.MESSAGE_CREATOR);
        registerMessageCreator(SessionSummaryRequestV1.MESSAGE_CREATOR);
        registerMessageCreator(SessionSummaryInfoV1.MESSAGE_CREATOR);
        registerMessageCreator(CurrentPageRequestV1.MESSAGE_CREATOR);
        registerMessageCreator(CurrentPageInfoV1.MESSAGE_CREATOR);
        registerMessageCreator(ManifestInfoV1.MESSAGE_CREATOR);
        registerMessageCreator(FileAvailabilityInfoV1.MESSAGE_CREATOR);
        registerMessageCreator(PageEditV1.MESSAGE_CREATOR);
        registerMessageCreator(FileRequestV1.MESSAGE_CREATOR);
        registerMessageCreator(PageCommandV1.MESSAGE_CREATOR);
        registerMessageCreator(DrawingSyncNotificationV1.MESSAGE_CREATOR);
        registerMessageCreator(DrawingSyncJsonRequestV1.MESSAGE_CREATOR);
        registerMessageCreator(DrawingSyncJsonResponseV1.MESSAGE_CREATOR);
    }

    /**
     * Returns null in two cases: no creator is registered for messageType, or the creator throws
     * while building from the payloads. Both failure paths log payloads.size(), so payloads must
     * be non-null. Example: an unregistered type "Foo" with 3 payloads logs type Foo and
     * payloadCount 3 and returns null.
     */
    public static Message createMessage(String messageType, List<byte[]> payloads) {
        Message message = null;
        MessageCreator messageCreator = mMessageCreators.get(messageType);
        if (messageCreator == null) {
            Logger.wx(MessageFactory.class, "createMessage", "no creator found for type",
                    "type", messageType,
                    "payloadCount", payloads.size());
        } else {
            try {
                // Any Exception the creator throws, including runtime ones from malformed peer
                // payloads, is caught below and leaves message as null.
                message = messageCreator.createMessage(payloads);
            } catch (Exception ex) {
                Logger.wx(MessageFactory.class, "createMessage", "exception while creating message",
                        "type", messageType,
                        "payloadCount", payloads.size(),
                        "exception", ex.getMessage());
            }
        }
        return message;
    }

    /**
     * Builds the outgoing offer in the V1 format, the same version as every creator registered in
     * the static block.
     */
    public static FileOffer createFileOffer(String type, FileInfo fileInfo, FileOfferToken token) {
        return new FileOfferV1(fileInfo, token);
    }

    /**
     * HashMap.put overwrites, so a later registration for the same type replaces the earlier
     * creator.
     */
    private static void registerMessageCreator(MessageCreator messageCreator) {
        String messageType = messageCreator.getType();
        mMessageCreators.put(messageType, messageCreator);
    }
}
