/*
 * Carries one data message a node sent on a channel: the message type and the payload, held as an
 * array of byte arrays.
 */
package com.samsung.android.sdk.chord.data;

import com.samsung.android.sdk.chord.event.ChannelData;

/**
 * Data a node sent on a channel.
 */
public class DataInfo extends ChannelData {
	public final String type;
	public final byte[][] payload;

	public DataInfo(String nodeName, String channelName, String type, byte[][] payload) {
		super(nodeName, channelName);
		this.type = type;
		this.payload = payload;
	}
}
