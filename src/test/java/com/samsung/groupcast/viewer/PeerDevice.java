package com.samsung.groupcast.viewer;

import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.MessageFactory;
import com.samsung.groupcast.messaging.v1.CurrentPageInfoV1;
import com.samsung.groupcast.messaging.v1.PageEditV1;
import com.samsung.groupcast.session.model.PageEditNode;
import com.samsung.groupcast.session.model.PageStateNode;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.session.model.SessionSummary;
import com.samsung.magnet.MeshTestNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A second device of the group in the drawing and private-mode tests: a mesh node on this machine (MeshTestNode)
 * in the app's session channel, holding a session joined from the app's one as a joiner makes it. Page edits that
 * reach it are decoded with the program's messages and applied to its session's page state, as a device's
 * SharedExperienceManager applies them; the pages other devices announce are kept; it draws by sending page edits
 * built as the viewer's pages build them.
 */
final class PeerDevice extends MeshTestNode {

    /** One page edit as this device applied it: the point stream's values, or a clear. */
    static final class Edit {
        final String contentId;
        final boolean clear;
        final String pathId;
        final int color;
        final boolean eraser;
        final boolean closing;
        final double relativeSize;

        Edit(String contentId, PageStateNode page, PageEditNode edit) {
            this.contentId = contentId;
            clear = edit.containsNode("CLEAR_ALL") && page.getNode("CLEAR_ALL").getInt("VALUE") == 1;
            PageStateNode point = page.getNode("POINT_STREAM");
            pathId = clear ? null : point.getString("PATH_ID");
            color = clear ? 0 : point.getInt("COLOR");
            eraser = !clear && point.getInt("ERASER") == 1;
            closing = !clear && point.getInt("CLOSING") == 1;
            relativeSize = clear ? 0 : point.getDouble("RELATIVE_SIZE");
        }
    }

    final Session session;
    final String channelId;
    final List<Edit> edits = Collections.synchronizedList(new ArrayList<Edit>());
    final List<String> pagesShown = Collections.synchronizedList(new ArrayList<String>());

    PeerDevice(Session appSession) {
        session = Session.createOngoingSession(new SessionSummary(appSession), appSession.getPin(), appSession.getManifest());
        channelId = Channel.getChannelIdForSession(session);
        start();
        mesh.joinChannel(channelId);
        await("JOIN");
    }

    @Override
    public void onData(String peer, String channel, String type, byte[][] data) {
        super.onData(peer, channel, type, data);
        if (type.equals("PAGE_EDIT_V1")) {
            PageEditV1 message = (PageEditV1) MessageFactory.createMessage(type, Arrays.asList(data));
            PageStateNode page = session.getPageState(message.getContentId());
            message.getPageEdit().apply(page);
            edits.add(new Edit(message.getContentId(), page, message.getPageEdit()));
        } else if (type.equals("CURRENT_PAGE_INFO_V1")) {
            pagesShown.add(((CurrentPageInfoV1) MessageFactory.createMessage(type, Arrays.asList(data))).getContentId());
        }
    }

    Edit lastEdit() {
        synchronized (edits) {
            return edits.isEmpty() ? null : edits.get(edits.size() - 1);
        }
    }

    /** Draws a stroke across the page at half its height, point by point as a viewer page sends it. */
    void drawStroke(String contentId, String pathId, int color, boolean eraser) {
        for (int i = 0; i <= 6; i++) {
            PageEditNode edit = new PageEditNode();
            edit.getNode("CLEAR_ALL").setInt("VALUE", 0);
            PageEditNode point = edit.getNode("POINT_STREAM");
            point.setString("PATH_ID", pathId);
            point.setInt("COLOR", color);
            point.setDouble("SIZE", 10);
            point.setDouble("X", 0.2 + i * 0.1);
            point.setDouble("Y", 0.5);
            point.setInt("ERASER", eraser ? 1 : 0);
            point.setInt("CLOSING", i == 6 ? 1 : 0);
            point.setDouble("RELATIVE_SIZE", 0.04);
            mesh.sendData_(channelId, null, "PAGE_EDIT_V1", new PageEditV1(contentId, 0, edit).getPayload());
        }
    }
}
