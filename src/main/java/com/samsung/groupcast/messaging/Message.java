/*
 * A typed message whose body is a list of byte chunks, delivered to listeners through
 * notifyListener.
 */
package com.samsung.groupcast.messaging;

import java.util.List;

public interface Message {

    String getType();
    
    void notifyListener(ChannelListener listener, Channel channel, String sourceNodeId);
    
    List<byte[]> getPayload();
}
