/*
 * A file exchange message with a token that reports itself to a ChannelListener: when offered,
 * during progress, on success with an absolute path, or on failure. Channel.acceptFileOffer takes
 * one.
 */
package com.samsung.groupcast.core.messaging;

public interface FileOffer extends FileExchangeMessage {

	FileOfferToken getToken();
	
	void notifyListenerOfOffer(ChannelListener channelListener, Channel channel, String nodeId);
	
	void notifyListenerOfProgress(ChannelListener channelListener, Channel channel, String nodeId, long totalSize, long currentSize);
	
	void notifyListenerOfSuccess(ChannelListener channelListener, Channel channel,  String nodeId,  String absoluteFilepath);
	
	void notifyListenerOfFailure(ChannelListener channelListener, Channel channel,  String nodeId);
}
