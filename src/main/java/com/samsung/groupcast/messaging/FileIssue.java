/*
 * A file-exchange message that also names a local file path.
 */
package com.samsung.groupcast.messaging;

public interface FileIssue extends FileExchangeMessage {
    
    String getFilePath();
}
