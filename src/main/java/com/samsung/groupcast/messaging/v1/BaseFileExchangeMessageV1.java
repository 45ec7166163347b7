/*
 * Holds the FileInfo shared by the V1 file-exchange messages and reports the fixed type
 * FILE_EXCHANGE_V1 for all of them.
 */
package com.samsung.groupcast.messaging.v1;

import com.samsung.groupcast.messaging.DataKey;
import com.samsung.groupcast.messaging.FileExchangeMessage;
import com.samsung.groupcast.messaging.FileInfo;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.util.UUID;

public abstract class BaseFileExchangeMessageV1 implements FileExchangeMessage {
	private final FileInfo mInfo;

	/**
	 * Creates a fresh FileInfo whose issue id is a random UUID, so each message built from the
	 * same DataKey still gets a distinct id.
	 */
	public BaseFileExchangeMessageV1(DataKey dataKey) {		
	    final String fileIssueId = UUID.randomUUID().toString();
	    mInfo = new FileInfo(dataKey, fileIssueId);
	}
	
	public BaseFileExchangeMessageV1(FileInfo info) {
		Verify.notNull("info", info);
		mInfo = info;
	}
	
	@Override
	public String getType() {
		return "FILE_EXCHANGE_V1";
	}

	@Override
	public FileInfo getFileInfo() {
		return mInfo;
	}

	@Override
	public String toString() {
		return StringTools.getDebugString(getClass(), "info", mInfo);
	}
}
