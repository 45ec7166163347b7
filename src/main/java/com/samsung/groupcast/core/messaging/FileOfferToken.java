/*
 * Immutable wrapper for a non-null token string of a FileOffer; toString returns the bare value.
 */
package com.samsung.groupcast.core.messaging;

import com.samsung.groupcast.misc.utility.Verify;

public class FileOfferToken {

	private final String mValue;
	
	public FileOfferToken(String value)
	{
		Verify.notNull("value", value);
		mValue = value;
	}
	
	public String getValue()
	{
		return mValue;
	}
	
	@Override
	public String toString() {
		return mValue;
	}
}
