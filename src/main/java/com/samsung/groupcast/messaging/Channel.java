/*
 * Keeps per-channel state fed by Magnet callbacks. Join and leave events update an ordered peer
 * set, a leaving peer's participant info is dropped, and each change goes out to the
 * ChannelListeners. Incoming file offers are stored by exchange id in onFileNotified. They are
 * then looked up for chunk progress and removed on success, on failure or by cancelAcceptedFile.
 * Outgoing messages and files go straight to Magnet under this channel's id. Listener loops walk
 * the list reference current at loop start, which addListener and removeListener replace rather
 * than change.
 */
package com.samsung.groupcast.messaging;

import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.net.wifi.WifiUtils;
import com.samsung.groupcast.session.model.ParticipantInfo;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.session.model.UserInfo;
import com.samsung.groupcast.utility.Verify;
import com.samsung.magnet.wrapper.MagnetAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A Magnet channel: tracks the peers joined on it and their participant info, sends messages and
 * file issues, and decodes what arrives with {@link MessageFactory} for its listeners. Magnet
 * calls it on the main thread.
 */
public class Channel implements MagnetAgent.ChannelListener {

    private final MagnetAgent mMagnet;
    private final String mChannelId;
    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified.
     */
    private ArrayList<ChannelListener> mListeners = new ArrayList<ChannelListener>();
    /**
     * Kept in insertion order, so getPeers lists peers in the order they joined.
     */
    private final LinkedHashSet<String> mPeers = new LinkedHashSet<String>();
    /**
     * Keyed by peer id; filled by updateParticipants and cleared on join, on leave, and for one
     * peer when that peer leaves.
     */
    private final HashMap<String, ParticipantInfo> mParticipants = new HashMap<String, ParticipantInfo>();
    /**
     * Incoming file offers by exchange id, until their transfer succeeds or fails.
     */
    private final HashMap<String, FileOffer> mFileOffers = new HashMap<String, FileOffer>();
    private UserInfo mUserInfo;

    public static String getChannelIdForSession(Session session) {
        // Combines session version and id: version 3 and id abc give
        // com.samsung.groupcast.Session_V3_abc, so sessions of different versions use different
        // channels.
        return "com.samsung.groupcast.Session_V" + session.getVersion() + "_" + session.getSessionId();
    }

    public Channel(MagnetAgent magnet, String channelId) {
        Verify.notNull("magnet", magnet);
        Verify.notNull("channelId", channelId);
        mMagnet = magnet;
        mChannelId = channelId;
    }

    public String getChannelId() {
        return mChannelId;
    }

    /**
     * Starts with no peers; the caller then joins the channel on Magnet with this as its listener.
     */
    public void join() {
        mPeers.clear();
        mParticipants.clear();
    }

    public void leave() {
        // Leaves on Magnet first, then drops all local peers, participants and pending offers;
        // listeners get no onPeerLeft for the peers dropped here.
        mMagnet.leaveChannel(mChannelId);
        mPeers.clear();
        mParticipants.clear();
        mFileOffers.clear();
    }

    public void addListener(ChannelListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners = new ArrayList<ChannelListener>(mListeners);
            mListeners.add(listener);
        }
    }

    public void removeListener(ChannelListener listener) {
        // Copies even when the listener is absent; removing an absent listener leaves the contents
        // unchanged.
        mListeners = new ArrayList<ChannelListener>(mListeners);
        mListeners.remove(listener);
    }

    /**
     * This device's user, as sent in pongs; activities joined on it stay for the channel's life.
     */
    public UserInfo getUserInfo() {
        if (mUserInfo == null) {
            mUserInfo = new UserInfo(Environment.getUserName(), "", WifiUtils.getInstance().getWifiIP(), true);
        }
        return mUserInfo;
    }

    public Collection<String> getPeers() {
        // Returns a snapshot, so callers may keep or change it without touching the tracked peers.
        return new ArrayList<String>(mPeers);
    }

    public Collection<String> getUsersName() {
        // Returns the same peer id snapshot as getPeers.
        return getPeers();
    }

    public int getPeerCount() {
        return mPeers.size();
    }

    public ParticipantInfo getParticipantInfo(String peerId) {
        return mParticipants.get(peerId);
    }

    public void updateParticipants(String peerId, String name, Integer pingId, String wifiIp,
            String[] joinedActivities, boolean contentsResetEnabled) {
        ParticipantInfo info = mParticipants.get(peerId);
        // A new peer always counts as a change; for a known peer, listeners are told only when
        // info.update returns true.
        boolean changed = true;
        if (info == null) {
            mParticipants.put(peerId, new ParticipantInfo(name, pingId, wifiIp, joinedActivities, contentsResetEnabled));
        } else {
            changed = info.update(name, pingId, wifiIp, joinedActivities, contentsResetEnabled);
        }
        if (changed) {
            for (ChannelListener listener : mListeners) {
                listener.onParticipantInfoChanged(this, peerId);
            }
        }
    }

    public void sendMessageToAll(Message message) {
        sendMessageToAll(message, false);
    }

    public void sendMessageToAll(Message message, boolean guaranteedDelivery) {
        sendMessageToNode(null, message, guaranteedDelivery);
    }

    public void sendMessageToNode(String nodeId, Message message) {
        sendMessageToNode(nodeId, message, false);
    }

    /**
     * A null node sends to every peer on the channel.
     */
    public void sendMessageToNode(String nodeId, Message message, boolean guaranteedDelivery) {
        // The receiver rebuilds the message from type and payload through MessageFactory in
        // onDataReceived.
        mMagnet.sendData(nodeId, mChannelId, message.getType(), message.getPayload(), null);
    }

    /**
     * The file info travels as the exchange id, so the receiver can rebuild the offer.
     */
    public void sendFileIssueToNode(String nodeId, FileIssue fileIssue, long timeoutMilliseconds) {
        mMagnet.shareFile(nodeId, mChannelId, fileIssue.getType(), fileIssue.getFilePath(),
                fileIssue.getFileInfo().getStringRepresentation(), null, timeoutMilliseconds);
    }

    public void acceptFileOffer(FileOffer fileOffer) {
        // The token was built from the core transaction id that onFileNotified received for this
        // offer.
        mMagnet.acceptFile(fileOffer.getToken().getValue());
    }

    public void cancelAcceptedFile(DataKey dataKey) {
        // Uses an explicit iterator so matching entries can be removed mid-loop; every offer whose
        // data key matches is cancelled on Magnet by its exchange id, and later chunk or result
        // callbacks for it find no offer and are ignored.
        Iterator<Map.Entry<String, FileOffer>> iterator = mFileOffers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, FileOffer> entry = iterator.next();
            if (entry.getValue().getFileInfo().getDataKey().equals(dataKey)) {
                iterator.remove();
                mMagnet.cancelFile(entry.getKey());
            }
        }
    }

    // === MAGNET CALLBACKS ===

    @Override
    public void onJoinEvent(String nodename, String channel) {
        // add returns false for a peer already present, so a repeated join event notifies nobody.
        if (mPeers.add(nodename)) {
            for (ChannelListener listener : mListeners) {
                listener.onPeerJoined(this, nodename);
            }
        }
    }

    @Override
    public void onLeaveEvent(String nodename, String channel) {
        // Only a peer that was tracked has its participant info removed and listeners told.
        if (mPeers.remove(nodename)) {
            mParticipants.remove(nodename);
            for (ChannelListener listener : mListeners) {
                listener.onPeerLeft(this, nodename);
            }
        }
    }

    /**
     * A type the factory doesn't know, or a payload it can't decode, is dropped.
     */
    @Override
    public void onDataReceived(String origin, String channel, String type, List<byte[]> payload) {
        Message message = MessageFactory.createMessage(type, payload);
        if (message != null) {
            for (ChannelListener listener : mListeners) {
                // Each message type picks which listener method to call, given this channel and
                // the sending node.
                message.notifyListener(listener, this, origin);
            }
        }
    }

    @Override
    public void onFileNotified(String origin, String channel, String originalName, String hash, String type,
            String exchangeId, long fileSize, String coreTransactionId) {
        // Pairs with sendFileIssueToNode: the exchange id holds the sender's file info string,
        // which FileInfo rebuilds here.
        FileOffer offer = MessageFactory.createFileOffer(type, new FileInfo(exchangeId),
                new FileOfferToken(coreTransactionId));
        // A repeated exchange id replaces the earlier offer.
        mFileOffers.put(exchangeId, offer);
        for (ChannelListener listener : mListeners) {
            offer.notifyListenerOfOffer(listener, this, origin);
        }
    }

    @Override
    public void onChunkReceived(String origin, String channel, String originalName, String hash, String type,
            String exchangeId, long fileSize, long offset) {
        // Progress for an unknown, cancelled or finished exchange is dropped.
        FileOffer offer = mFileOffers.get(exchangeId);
        if (offer != null) {
            for (ChannelListener listener : mListeners) {
                offer.notifyListenerOfProgress(listener, this, origin, offset, fileSize);
            }
        }
    }

    @Override
    public void onFileReceived(String origin, String channel, String originalName, String hash, String type,
            String exchangeId, long fileSize, String path) {
        // Removing the entry ends tracking, so success is reported once and any later callback for
        // this exchange finds nothing.
        FileOffer offer = mFileOffers.remove(exchangeId);
        if (offer != null) {
            for (ChannelListener listener : mListeners) {
                offer.notifyListenerOfSuccess(listener, this, origin, path);
            }
        }
    }

    @Override
    public void onFileFailed(String origin, String channel, String originalName, String hash, String exchangeId,
            int reason) {
        // Like onFileReceived, removal makes the failure report happen at most once per exchange.
        FileOffer offer = mFileOffers.remove(exchangeId);
        if (offer != null) {
            for (ChannelListener listener : mListeners) {
                offer.notifyListenerOfFailure(listener, this, origin);
            }
        }
    }

    @Override
    public void onChunkSent(String destination, String channel, String filename, String hash, String type,
            String exchangeId, long fileSize, long offset, long chunkSize) {
    }

    @Override
    public void onFileSent(String destination, String channel, String filename, String hash, String type,
            String exchangeId, long fileSize) {
        // Outgoing transfers are only logged; no listener is told.
        Logger.dx(getClass(), "onFileSent", null, "node", destination, "file", filename);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + mChannelId;
    }
}
