/*
 * Callbacks a Channel's listeners implement: peer membership changes, one method per versioned
 * message type received, and the stages of an incoming file transfer. Every callback names the
 * channel and the sending node id, so one listener can serve several channels. Listeners are
 * attached through Channel.addListener. BaseChannelListener implements all of them with empty
 * bodies apart from ping, pong and file-request handling.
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

public interface ChannelListener {
	
	void onPeerJoined(Channel channel, String nodeId);
	
	void onPeerLeft(Channel channel, String nodeId);

    void onParticipantInfoChanged(Channel channel, String nodeId);

	void onSessionSummaryInfoV1(Channel channel, String nodeId, SessionSummaryInfoV1 message);
	
	void onSessionSummaryRequestV1(Channel channel, String nodeId, SessionSummaryRequestV1 message);
	
	/**
	 * BaseChannelListener answers this with a PongV1 sent to the same node.
	 */
	void onPingV1(Channel channel, String nodeId, PingV1 message);
	
	/**
	 * BaseChannelListener forwards the pong's fields to Channel.updateParticipants.
	 */
	void onPongV1(Channel channel, String nodeId, PongV1 message);

	void onManifestInfoV1(Channel channel, String nodeId, ManifestInfoV1 message);
	
	/**
	 * BaseChannelListener further splits these by the key's data type into manifest and content
	 * hooks.
	 */
	void onFileRequestV1(Channel channel, String nodeId, FileRequestV1 message);
	
	void onFileOfferV1(Channel channel, String nodeId, FileOfferV1 message);
	
	void onCurrentPageRequestV1(Channel channel, String nodeId, CurrentPageRequestV1 message);
	
	void onCurrentPageInfoV1(Channel channel, String nodeId, CurrentPageInfoV1 message);

	/**
	 * Total and current are longs, so sizes past Integer.MAX_VALUE fit.
	 */
	void onFileReceiveProgressV1(Channel channel, String nodeId, FileOfferV1 fileOfferV1, long total, long current);

    /**
     * Success carries the path of the received file; the failure callback below carries only the
     * offer.
     */
    void onFileReceiveSuccessV1(Channel channel, String nodeId, FileOfferV1 fileOfferV1, String filepath);

    void onFileReceiveFailureV1(Channel channel, String nodeId, FileOfferV1 fileOfferV1);

	void onFileAvailabilityInfoV1(Channel channel, String nodeId, FileAvailabilityInfoV1 message);

	void onPageCommandV1(Channel channel, String nodeId, PageCommandV1 message);
	
	void onPageEditV1(Channel channel, String nodeId, PageEditV1 message);

	void onDrawingSyncResponseV1(Channel channel, String nodeId, DrawingSyncNotificationV1 message);

    void onDrawingSyncJSONResponseV1(Channel channel, String nodeId, DrawingSyncJsonResponseV1 message);

    void onDrawingSyncJsonRequest(Channel channel, String nodeId, DrawingSyncJsonRequestV1 message);

}
