/*
 * Wraps a non-null requester id; toString returns the bare id, so the handle prints as the id
 * itself.
 */
package com.samsung.groupcast.core.messaging;

import com.samsung.groupcast.misc.utility.Verify;

public class ConnectionHandle {

	private final String mId;
	
	public ConnectionHandle(String id)
	{
		Verify.notNull("requesterId", id);
		mId = id;
	}
	
	public String getRequesterId()
	{
		return mId;
	}
	
	@Override
	public String toString() {
		return mId;
	}
}
