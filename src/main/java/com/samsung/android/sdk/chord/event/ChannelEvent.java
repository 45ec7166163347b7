package com.samsung.android.sdk.chord.event;

/**
 * An event of one channel, passed from ChordAgent to SchordManager as a Message's obj; the manager
 * routes it to the joined channel of that name.
 */
public class ChannelEvent {
	private final String channelName;

	public ChannelEvent(String channelName) {
		this.channelName = channelName;
	}

	public String getChannelName() {
		return channelName;
	}
}
