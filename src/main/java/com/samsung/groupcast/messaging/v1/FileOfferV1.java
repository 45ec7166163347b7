/*
 * Pairs a FileInfo with a non-null FileOfferToken, and is built by MessageFactory.createFileOffer
 * rather than decoded from a payload. Its four notify methods forward this offer to the matching
 * ChannelListener callback. They cover the offer itself, progress as an offset within a total
 * size, success with a tempPath string, and failure.
 */
package com.samsung.groupcast.messaging.v1;

import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ChannelListener;
import com.samsung.groupcast.messaging.FileInfo;
import com.samsung.groupcast.messaging.FileOffer;
import com.samsung.groupcast.messaging.FileOfferToken;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

// format: <fileInfo>
public class FileOfferV1 extends BaseFileExchangeMessageV1 implements FileOffer {
    private final FileOfferToken mToken;
    
	public FileOfferV1(FileInfo info, FileOfferToken token) {
		super(info);
		
		// Checked after super, which has already rejected a null info.
		Verify.notNull("token", token);
		
		mToken = token;
	}

	@Override
	public FileOfferToken getToken() {
		return mToken;
	}

    @Override
    public void notifyListenerOfOffer(ChannelListener listener, Channel channel, String recipientId) {
        listener.onFileOfferV1(channel, recipientId, this);
    }

    @Override
    public void notifyListenerOfSuccess(ChannelListener listener, Channel channel,  String recipientId, String tempPath) {
        listener.onFileReceiveSuccessV1(channel, recipientId, this, tempPath);
    }

    @Override
    public void notifyListenerOfProgress(ChannelListener listener, Channel channel,  String recipientId, long offset, long size) {
        listener.onFileReceiveProgressV1(channel, recipientId, this, offset, size);
    }

    @Override
    public void notifyListenerOfFailure(ChannelListener listener, Channel channel,  String recipientId) {
        listener.onFileReceiveFailureV1(channel, recipientId, this);
    }

	@Override
    public String toString() {
	    return StringTools.getDebugString(getClass(), "type", getType(), "info", getFileInfo(), "token", mToken);
	}
}
