/*
 * A typed message carrying byte-array payload parts, which dispatches itself to listeners.
 */
package com.samsung.groupcast.core.messaging;

import java.util.List;

public interface Message {
  String getType();
  List<byte[]> getPayload();
  void notifyListener(ChannelListener listener, Channel channel, String from);
}
