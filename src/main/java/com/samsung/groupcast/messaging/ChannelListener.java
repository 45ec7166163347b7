/*
 * Defines the callbacks through which a Channel reports peers joining, leaving or changing their
 * info, each incoming V1 message type, and the progress and outcome of a file receive. Each call
 * gets the channel and the id of the node involved, so a handler can reply to that node on the
 * same channel, as BaseChannelListener does for pings.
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

public interface ChannelListener {

    void onPeerJoined(Channel channel, String requesterId);

    void onPeerLeft(Channel channel, String requesterId);

    void onParticipantInfoChanged(Channel channel, String requesterId);

    /**
     * Ping and pong pair up: a ping is answered with a pong, and the pong carries the responder's
     * participant details.
     */
    void onPingV1(Channel channel, String requesterId, PingV1 ping);

    void onPongV1(Channel channel, String requesterId, PongV1 pong);

    void onSessionSummaryRequestV1(Channel channel, String requesterId,
            SessionSummaryRequestV1 request);

    void onSessionSummaryInfoV1(Channel channel, String requesterId, SessionSummaryInfoV1 info);

    /**
     * Covers requests for any data type; the DataKey inside the request separates manifest
     * requests from content requests.
     */
    void onFileRequestV1(Channel channel, String requesterId, FileRequestV1 request);

    void onCurrentPageRequestV1(Channel channel, String requesterId, CurrentPageRequestV1 request);

    void onCurrentPageInfoV1(Channel channel, String requesterId, CurrentPageInfoV1 info);

    void onManifestInfoV1(Channel channel, String requesterId, ManifestInfoV1 manifestInfo);

    void onFileAvailabilityInfoV1(Channel channel, String requesterId, FileAvailabilityInfoV1 info);

    void onPageEditV1(Channel channel, String requesterId, PageEditV1 pageEdit);

    void onFileOfferV1(Channel channel, String requesterId, FileOfferV1 fileOffer);

    void onPageCommandV1(Channel channel, String requesterId, PageCommandV1 request);

    /**
     * Reports bytes received so far against total for the offer named by fileOffer.
     */
    void onFileReceiveProgressV1(Channel channel, String nodeId, FileOfferV1 fileOffer, long bytes,
            long total);

    void onFileReceiveSuccessV1(Channel channel, String nodeId, FileOfferV1 fileOffer,
            String tempPath);

    void onFileReceiveFailureV1(Channel channel, String nodeId, FileOfferV1 fileOffer);

    void onDrawingSyncResponseV1(Channel channel, String nodeId,
            DrawingSyncNotificationV1 drawingInfo);
    
    /**
     * Drawing sync has a plain notification and a JSON response, plus a request for the JSON form.
     */
    void onDrawingSyncJSONResponseV1(Channel channel, String nodeId,
            DrawingSyncJsonResponseV1 drawingJSONInfo);
    
    void onDrawingSyncJsonRequest(Channel channel, String nodeId,
        DrawingSyncJsonRequestV1 request);
}
