/*
 * Turns a type string and a list of byte arrays into a typed Message by looking the type up in a
 * static table of MessageCreator objects. The static initializer fills the table once, from the
 * MESSAGE_CREATOR constant that each V1 message class exposes, so decoding needs no instance.
 * Unknown types and any exception thrown while decoding are logged and returned as null, so
 * callers must check the result. File offers take a separate path: they are built directly from a
 * FileInfo and a token rather than decoded from a payload.
 */
package com.samsung.groupcast.messaging;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.messaging.v1.CurrentPageInfoV1;
import com.samsung.groupcast.messaging.v1.CurrentPageRequestV1;
import com.samsung.groupcast.messaging.v1.FileAvailabilityInfoV1;
import com.samsung.groupcast.messaging.v1.FileOfferV1;
import com.samsung.groupcast.messaging.v1.FileRequestV1;
import com.samsung.groupcast.messaging.v1.ManifestInfoV1;
import com.samsung.groupcast.messaging.v1.PageCommandV1;
import com.samsung.groupcast.messaging.v1.PageEditV1;
import com.samsung.groupcast.messaging.v1.PingV1;
import com.samsung.groupcast.messaging.v1.PongV1;
import com.samsung.groupcast.messaging.v1.SessionSummaryInfoV1;
import com.samsung.groupcast.messaging.v1.SessionSummaryRequestV1;

import java.util.HashMap;
import java.util.List;

public class MessageFactory {

    /**
     * Keyed by the string each creator returns from getType; if two creators share a type, only
     * the one registered last is kept.
     */
    private static final HashMap<String, MessageCreator> mMessageCreators;

    static {
        // Must run before the registrations below, since registerMessageCreator writes into this
        // map.
        mMessageCreators = new HashMap<String, MessageCreator>();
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
    }

    public static Message createMessage(String type, List<byte[]> payload) {
        final MessageCreator creator = mMessageCreators.get(type);
        if (creator == null) {
            Logger.wx(MessageFactory.class, "createMessage", "no creator found for type",
                    "type", type, "payloadCount", payload.size());
            return null;
        }
        // Catching Exception means a truncated or malformed payload yields null instead of
        // propagating to the caller.
        try {
            return creator.createMessage(payload);
        }
        catch (Exception e) {
            Logger.wx(MessageFactory.class, "createMessage", "exception while creating message",
                    "type", type, "payloadCount", payload.size(), "exception", e.getMessage());
            return null;
        }
    }

    public static FileOffer createFileOffer(String type, FileInfo info, FileOfferToken token) {
        return new FileOfferV1(info, token);
    }

    private static void registerMessageCreator(MessageCreator creator) {
        final String type = creator.getType();
        mMessageCreators.put(type, creator);
    }
}
