package com.samsung.android.sdk.chord.data;

/**
 * A node joined or left a channel; reason is the mapped leave reason, -1 for a join.
 */
public class ChannelData extends com.samsung.android.sdk.chord.event.ChannelData {
	public final int reason;

	public ChannelData(String nodeName, String channelName) {
		this(nodeName, channelName, -1);
	}

	public ChannelData(String nodeName, String channelName, int reason) {
		super(nodeName, channelName);
		this.reason = reason;
	}
}
