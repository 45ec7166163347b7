/*
 * Common view of file transfer messages: a type string plus the FileInfo describing the file.
 */
package com.samsung.groupcast.core.messaging;

public interface FileExchangeMessage {

	String getType();
	
	FileInfo getFileInfo();
}
