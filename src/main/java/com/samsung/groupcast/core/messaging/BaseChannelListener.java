/*
 * Default ChannelListener that ignores every event except three: it answers each ping with a pong,
 * turns each pong into a participant update on the channel, and splits file requests into manifest
 * and content hooks. Subclasses override only the callbacks they need. The ping and pong handling
 * keeps working unless an override replaces it without calling super.
 */
package com.samsung.groupcast.core.messaging;

import com.samsung.groupcast.legacy.gp2.messaging.v1.CurrentPageInfoV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.CurrentPageRequestV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.DrawingSyncJsonRequestV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.DrawingSyncJsonResponseV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.DrawingSyncNotificationV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.FileAvailabilityInfoV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.FileOfferV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.FileRequestV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.ManifestInfoV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.PageCommandV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.PageEditV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.PingV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.PongV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.SessionSummaryInfoV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.SessionSummaryRequestV1;

public class BaseChannelListener implements ChannelListener {

	@Override
	public void onPeerJoined(Channel channel, String nodeId) {
		//used by subclasses
	}

	@Override
	public void onPeerLeft(Channel channel, String nodeId) {
		//used by subclasses
	}

    @Override
    public void onParticipantInfoChanged(Channel channel, String nodeId) {
        //used by subclasses
    }

    /**
     * The reply goes only to the pinging node, not to the whole channel, and carries this side's
     * user info from channel.getUserInfo().
     */
    @Override
	public void onPingV1(Channel channel, String nodeId, PingV1 message) {
		//automatically respond to pings
		Integer pingId = message.getId();
		// The ping's id is echoed unchanged so the receiver can match the pong to its ping;
		// onPongV1 passes it on as the pingId argument.
		PongV1 pongResponse = new PongV1(pingId, channel.getUserInfo());
		// False selects the overload's non-guaranteed delivery.
		channel.sendMessageToNode(nodeId, pongResponse, false);
	}

	/**
	 * Pong fields map by position onto updateParticipants: sender node id to uid, name to
	 * username, id to pingId, then wifi, joined activities to applications, the contents-reset
	 * flag and joined games. Reordering either side mixes up participant data.
	 */
	@Override
	public void onPongV1(Channel channel, String nodeId, PongV1 message) {
		//update participant info
		channel.updateParticipants(nodeId, message.getName(), message.getId(), message.getWifi(), message.getJoinedActivities(), message.getContentsResetEnabled(), message.getJoinedGames());
	}

	@Override
	public void onSessionSummaryRequestV1(Channel channel, String nodeId, SessionSummaryRequestV1 message) {
        //used by subclasses
	}

	@Override
	public void onSessionSummaryInfoV1(Channel channel, String nodeId, SessionSummaryInfoV1 message) {
        //used by subclasses
	}

	/**
	 * Routes by the key's data type, passing the data id along. For example a key ("CONTENT",
	 * "p7") calls onContentRequestV1 with contentId "p7". Any type other than the two below gets
	 * no callback.
	 */
	@Override
	public void onFileRequestV1(Channel channel, String nodeId, FileRequestV1 message) {
		//useful identifiers
		String type = message.getDataKey().getDataType();
		String id = message.getDataKey().getDataId();
		
		//notify for manifest information
		if (type.equals("MANIFEST"))
		{
			onManifestRequestV1(channel, nodeId, message, id);
		}
		else if (type.equals("CONTENT"))
		{
			onContentRequestV1(channel, nodeId, message, id);
		}
	}
	
	@Override
	public void onCurrentPageRequestV1(Channel channel, String nodeId, CurrentPageRequestV1 message) {
        //used by subclasses
	}
	
	@Override
	public void onCurrentPageInfoV1(Channel channel, String nodeId, CurrentPageInfoV1 message) {
        //used by subclasses
	}

	@Override
	public void onManifestInfoV1(Channel channel, String nodeId, ManifestInfoV1 message) {
        //used by subclasses
	}

	@Override
	public void onFileAvailabilityInfoV1(Channel channel, String nodeId, FileAvailabilityInfoV1 message) {
        //used by subclasses
	}

	@Override
	public void onPageEditV1(Channel channel, String nodeId, PageEditV1 message) {
        //used by subclasses
	}
	
	/**
	 * Reached only through onFileRequestV1 and not part of ChannelListener, so a subclass that
	 * overrides onFileRequestV1 without calling super never gets here.
	 */
	protected void onManifestRequestV1(Channel channel, String nodeId, FileRequestV1 message, String manifestId) {
        //used by subclasses
	}
	
	protected void onContentRequestV1(Channel channel, String nodeId, FileRequestV1 message, String contentId) {
        //used by subclasses
	}

	@Override
	public void onFileOfferV1(Channel channel, String nodeId, FileOfferV1 message) {
        //used by subclasses
	}

	@Override
	public void onFileReceiveProgressV1(Channel channel, String nodeId, FileOfferV1 fileOfferV1, long total, long current) {
        //used by subclasses
	}

    @Override
    public void onFileReceiveSuccessV1(Channel channel, String nodeId, FileOfferV1 fileOfferV1, String filepath) {
        //used by subclasses
    }

    @Override
    public void onFileReceiveFailureV1(Channel channel, String nodeId, FileOfferV1 fileOfferV1) {
        //used by subclasses
    }

    @Override
	public void onPageCommandV1(Channel channel, String nodeId, PageCommandV1 message) {
        //used by subclasses
	}

	@Override
	public void onDrawingSyncResponseV1(Channel channel, String nodeId, DrawingSyncNotificationV1 message) {
        //used by subclasses
	}

	@Override
	public void onDrawingSyncJSONResponseV1(Channel channel, String nodeId, DrawingSyncJsonResponseV1 message) {
        //used by subclasses
	}

	@Override
	public void onDrawingSyncJsonRequest(Channel channel, String nodeId, DrawingSyncJsonRequestV1 message) {
        //used by subclasses
	}

}
