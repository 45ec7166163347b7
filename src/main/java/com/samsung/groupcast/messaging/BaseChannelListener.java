/*
 * Gives every ChannelListener callback a default, so a subclass overrides only the events it
 * handles. Most defaults do nothing, and three act. A ping is answered with a pong that carries
 * the same id and this channel's user info. A pong updates the channel's record of that
 * participant. A file request is routed by its data type to onManifestRequestV1 or
 * onContentRequestV1, which are themselves empty hooks.
 */
package com.samsung.groupcast.messaging;

import com.samsung.groupcast.messaging.v1.CurrentPageInfoV1;
import com.samsung.groupcast.messaging.v1.CurrentPageRequestV1;
import com.samsung.groupcast.messaging.v1.DrawingSyncJsonRequestV1;
import com.samsung.groupcast.messaging.v1.DrawingSyncJsonResponseV1;
import com.samsung.groupcast.messaging.v1.DrawingSyncNotificationV1;
import com.samsung.groupcast.messaging.v1.FileAvailabilityInfoV1;
import com.samsung.groupcast.messaging.v1.FileOfferV1;
import com.samsung.groupcast.messaging.v1.FileRequestV1;
import com.samsung.groupcast.messaging.v1.ManifestInfoV1;
import com.samsung.groupcast.messaging.v1.PageCommandV1;
import com.samsung.groupcast.messaging.v1.PageEditV1;
import com.samsung.groupcast.messaging.v1.PingV1;
import com.samsung.groupcast.messaging.v1.PongV1;
import com.samsung.groupcast.messaging.v1.SessionSummaryInfoV1;
import com.samsung.groupcast.messaging.v1.SessionSummaryRequestV1;

public class BaseChannelListener implements ChannelListener {

    @Override
    public void onPeerJoined(Channel channel, String nodeId) {
    }

    @Override
    public void onPeerLeft(Channel channel, String nodeId) {
    }

    @Override
    public void onParticipantInfoChanged(Channel channel, String nodeId) {
    }

    /**
     * The reply goes only to the node that pinged, and it echoes the ping id so the pong pairs
     * with its ping.
     */
    @Override
    public void onPingV1(Channel channel, String nodeId, PingV1 ping) {
        Integer pingId = ping.getId();
        PongV1 pong = new PongV1(pingId, channel.getUserInfo());
        channel.sendMessageToNode(nodeId, pong, false);
    }

    /**
     * Every field of the pong, including the sender's joined activities and its contents-reset
     * flag, is stored against the sending node id.
     */
    @Override
    public void onPongV1(Channel channel, String nodeId, PongV1 pong) {
        channel.updateParticipants(nodeId, pong.getName(), pong.getId(), pong.getWifi(),
                pong.getJoinedActivities(), pong.getContentsResetEnabled());
    }

    @Override
    public void onSessionSummaryRequestV1(Channel channel, String nodeId,
            SessionSummaryRequestV1 request) {
    }

    @Override
    public void onSessionSummaryInfoV1(Channel channel, String nodeId, SessionSummaryInfoV1 info) {
    }

    /**
     * The data type is compared exactly and case-sensitively. MANIFEST passes the data id on as a
     * session id, CONTENT passes it on as a content id, and any other type is dropped without a
     * reply.
     */
    @Override
    public void onFileRequestV1(Channel channel, String nodeId, FileRequestV1 request) {
        String dataType = request.getDataKey().getDataType();
        String dataId = request.getDataKey().getDataId();

        if (dataType.equals("MANIFEST")) {
            onManifestRequestV1(channel, nodeId, request, dataId);

        } else if (dataType.equals("CONTENT")) {
            onContentRequestV1(channel, nodeId, request, dataId);

        } else {
            // it's not for us, ignore
        }
    }

    @Override
    public void onCurrentPageRequestV1(Channel channel, String nodeId,
            CurrentPageRequestV1 request) {
    }

    @Override
    public void onCurrentPageInfoV1(Channel channel, String nodeId, CurrentPageInfoV1 info) {
    }

    @Override
    public void onManifestInfoV1(Channel channel, String nodeId, ManifestInfoV1 info) {
    }

    @Override
    public void onFileAvailabilityInfoV1(Channel channel, String nodeId, FileAvailabilityInfoV1 info) {
    }

    @Override
    public void onPageEditV1(Channel channel, String nodeId, PageEditV1 pageEdit) {
    }

    /**
     * Hook for MANIFEST requests; by default they are ignored, so a subclass that serves manifests
     * must override it.
     */
    protected void onManifestRequestV1(Channel channel, String nodeId, FileRequestV1 request,
            String sessionId) {
    }

    /**
     * Hook for CONTENT requests, ignored by default in the same way.
     */
    protected void onContentRequestV1(Channel channel, String nodeId, FileRequestV1 request,
            String contentId) {
    }

    @Override
    public void onFileOfferV1(Channel channel, String nodeId, FileOfferV1 fileOffer) {
    }

    @Override
    public void onFileReceiveProgressV1(Channel channel, String nodeId, FileOfferV1 fileOffer, long b, long total) {
    }

    @Override
    public void onFileReceiveSuccessV1(Channel channel, String nodeId, FileOfferV1 fileOffer,
            String tempPath) {
    }

    @Override
    public void onFileReceiveFailureV1(Channel channel, String nodeId, FileOfferV1 fileOffer) {
    }

    @Override
    public void onPageCommandV1(Channel channel, String nodeId, PageCommandV1 request) {
    }

    @Override
    public void onDrawingSyncResponseV1(Channel channel, String nodeId,
            DrawingSyncNotificationV1 drawingInfo) {
    }
    
    @Override
    public void onDrawingSyncJSONResponseV1(Channel channel, String nodeId,
            DrawingSyncJsonResponseV1 drawingJSONInfo) {
    }
    
    @Override
    public void onDrawingSyncJsonRequest(Channel channel, String nodeId,
        DrawingSyncJsonRequestV1 request) {
    }    
}
