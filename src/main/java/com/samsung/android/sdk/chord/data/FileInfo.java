package com.samsung.android.sdk.chord.data;

import com.samsung.android.sdk.chord.event.ChannelData;

/**
 * A step of a file transfer with a node. The fields are named after the single-file callbacks;
 * the multi-file ones also carry the group and the file count. reason is a StatusListener error
 * code, or -1 while the transfer goes on.
 */
public class FileInfo extends ChannelData {
	public final String tag;
	public final String fileName;
	public final String hash;
	public final String mimeType;
	public final long fileSize;
	public final long offset;
	public final long chunkSize;
	public final int reason;
	public final String filePath;
	public final String groupId;
	public final int fileCount;

	public FileInfo(String nodeName, String channelName, String tag, String fileName, String hash,
			String mimeType, long fileSize, long offset, long chunkSize, int reason, String filePath) {
		this(nodeName, channelName, tag, fileName, hash, mimeType, fileSize, offset, chunkSize,
				reason, filePath, null, 1);
	}

	public FileInfo(String nodeName, String channelName, String tag, String fileName, String hash,
			String mimeType, long fileSize, long offset, long chunkSize, int reason, String filePath,
			String groupId, int fileCount) {
		super(nodeName, channelName);
		this.tag = tag;
		this.fileName = fileName;
		this.hash = hash;
		this.mimeType = mimeType;
		this.fileSize = fileSize;
		this.offset = offset;
		this.chunkSize = chunkSize;
		this.reason = reason;
		this.filePath = filePath;
		this.groupId = groupId;
		this.fileCount = fileCount;
	}
}
