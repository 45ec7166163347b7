/*
 * Represents an offer of a file to receive. It pairs the FileInfo held by
 * BaseFileExchangeMessageV1 with a FileOfferToken. Its notify methods send each stage of a receive
 * (the offer, progress, success with the saved path, and failure) to the matching V1 callback on a
 * ChannelListener. Each call passes this object, so the listener can read both the info and the
 * token. The type string is inherited from the base class.
 */
package com.samsung.groupcast.legacy.gp2.messaging.v1;

import com.samsung.groupcast.core.messaging.Channel;
import com.samsung.groupcast.core.messaging.ChannelListener;
import com.samsung.groupcast.core.messaging.FileInfo;
import com.samsung.groupcast.core.messaging.FileOffer;
import com.samsung.groupcast.core.messaging.FileOfferToken;
import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.misc.utility.Verify;

/**
 * V1 implementation of the
 * {@link com.samsung.groupcast.core.messaging.FileOffer}
 * interface. This subclasses {@link BaseFileExchangeMessageV1}.
 * {@hide}
 */
public class FileOfferV1 extends BaseFileExchangeMessageV1 implements FileOffer {
    private final FileOfferToken mToken;

    /**
     * Creates a new instance from specified information.
     * @param info information about the file associated with this message.
     * @param token the offer token
     */
    public FileOfferV1(FileInfo info, FileOfferToken token) {
        // The base constructor rejects a null info before the token is checked, so a null info is
        // reported first.
        super(info);
        Verify.notNull("token", token);
        mToken = token;
    }

    @Override
    public FileOfferToken getToken() {
        return mToken;
    }

    @Override
    public void notifyListenerOfOffer(ChannelListener listener, Channel channel, String sendingNode) {
        listener.onFileOfferV1(channel, sendingNode, this);
    }

    @Override
    public void notifyListenerOfSuccess(ChannelListener listener, Channel channel,
                                        String sendingNode, String filepath) {
        listener.onFileReceiveSuccessV1(channel, sendingNode, this, filepath);
    }

    @Override
    public void notifyListenerOfProgress(ChannelListener listener, Channel channel, String sendingNode,
                                         long totalBytesReceived, long totalBytes) {
        // Both byte counts are passed to the listener unchanged.
        listener.onFileReceiveProgressV1(channel, sendingNode, this, totalBytesReceived, totalBytes);
    }

    @Override
    public void notifyListenerOfFailure(ChannelListener listener, Channel channel,
                                        String sendingNode) {
        listener.onFileReceiveFailureV1(channel, sendingNode, this);
    }

    @Override
    public String toString() {
        return StringTools.getDebugString(getClass(),
                                          "type", getType(),
                                          "info", getFileInfo(),
                                          "token", mToken);
    }
}
