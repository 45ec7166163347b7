/*
 * Base for factories that build a Message of one fixed type string from payload parts.
 */
package com.samsung.groupcast.core.messaging;

import java.util.List;

public abstract class MessageCreator {
  private final String mType;

  public MessageCreator(String type) {
    mType = type;
  }

  public String getType() {
    return mType;
  }

  public abstract Message createMessage(List<byte[]> payload);
}
