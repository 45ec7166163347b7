/*
 * A file exchange message that also carries a file path; Channel.sendFileIssueToNode takes one.
 */
package com.samsung.groupcast.core.messaging;

public interface FileIssue extends FileExchangeMessage {

	String getFilePath();
}
