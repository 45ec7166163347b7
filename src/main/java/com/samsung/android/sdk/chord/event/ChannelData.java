package com.samsung.android.sdk.chord.event;

/**
 * A channel event that comes from one node of the channel.
 */
public class ChannelData extends ChannelEvent {
	public final String nodeName;

	public ChannelData(String nodeName, String channelName) {
		super(channelName);
		this.nodeName = nodeName;
	}
}
