/*
 * A message asking for the data named by a DataKey.
 */
package com.samsung.groupcast.messaging;

public interface FileRequest extends Message {

    DataKey getDataKey();

}
