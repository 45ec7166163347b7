/*
 * A Message asking for the data named by a DataKey.
 */
package com.samsung.groupcast.core.messaging;

public interface FileRequest extends Message {

	DataKey getDataKey();
	
}
