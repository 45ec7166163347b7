/*
 * Common view of file-transfer messages: a type string plus file details.
 */
package com.samsung.groupcast.messaging;

public interface FileExchangeMessage {

    String getType();

    FileInfo getFileInfo();

}
