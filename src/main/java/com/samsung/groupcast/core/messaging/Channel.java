/*
 * Contract for a group messaging channel. It covers listener registration, sending to every peer
 * or to one node with an optional guaranteed-delivery flag, file offers and issues, and queries
 * about peers and participants. BaseChannelListener uses it to answer pings and to record
 * participant data from pongs.
 */
package com.samsung.groupcast.core.messaging;

import com.samsung.groupcast.legacy.gp2.session.model.ParticipantInfo;
import com.samsung.groupcast.legacy.gp2.session.model.UserInfo;

import java.util.ArrayList;
import java.util.Collection;

public interface Channel {

    String getChannelId();

    void addListener(ChannelListener listener);

    void removeListener(ChannelListener listener);

    ArrayList<ChannelListener> getListeners();

    UserInfo getUserInfo();

    void sendMessageToAll(Message message);

    void sendMessageToAll(Message message, boolean guaranteedDelivery);

    void sendMessageToNode(String nodeId, Message message);

    void sendMessageToNode(String nodeId, Message message, boolean guaranteedDelivery);

    void sendFileIssueToNode(String nodeId, FileIssue fileIssue, long sizeInBytes);

    void acceptFileOffer(FileOffer fileOffer);

    int hasFileOffer(DataKey key);

    void cancelAcceptedFile(DataKey key);

    Collection<String> getPeers();

    Collection<String> getUsersName();

    int getPeerCount();

    ArrayList<String> getParticipantsIpInfo();

    /**
     * BaseChannelListener.onPongV1 fills these from a PongV1, passing the sender's node id as uid.
     */
    void updateParticipants(String uid, String username, Integer pingId, String wifi, String[] applications, boolean resetContentsEnabled, String[] games);

    void leave();

    ParticipantInfo getParticipantInfo(String peerId);
}
