/*
 * Offer side of a file exchange: it carries a token and forwards offer, progress, success and
 * failure events to a ChannelListener, along with the channel and the source node.
 */
package com.samsung.groupcast.messaging;

public interface FileOffer extends FileExchangeMessage {
    
    FileOfferToken getToken();
    
    void notifyListenerOfOffer(ChannelListener listener, Channel channel, String sourceNodeId);
    
    void notifyListenerOfProgress(ChannelListener listener, Channel channel, String sourceNodeId, long bytesComplete, long bytesTotal);
    
    void notifyListenerOfSuccess(ChannelListener listener, Channel channel, String sourceNodeId, String filePath);
    
    void notifyListenerOfFailure(ChannelListener listener, Channel channel, String sourceNodeId);
}
