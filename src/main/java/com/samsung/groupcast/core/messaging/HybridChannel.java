/*
 * Presents a local channel and an optional remote channel to callers as one Channel. Queries for
 * peers, user names, participant info and IP info merge both sides, with the local side first.
 * Broadcasts and participant updates go to both sides, while per-node sends and file-offer
 * handling pick one side. Events from the local channel arrive through an inner listener, which
 * passes each to this object's registered listeners and relays ping, pong, page command and page
 * edit messages to the remote channel. Two maps keep a one-to-one pairing between local and remote
 * node ids. setLocalChannel must run before local events or local routing take effect.
 */
package com.samsung.groupcast.core.messaging;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.debug.DebugFlags;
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
import com.samsung.groupcast.legacy.gp2.session.model.ParticipantInfo;
import com.samsung.groupcast.legacy.gp2.session.model.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class HybridChannel implements Channel {
    private static final String TAG="HBC";
    private static final String TAG_HBC_L="HBC_L";
    private static final String TAG_HBC_R="HBC_R";
    /**
     * Routing bit flags. NODE_TYPE_ALL is 0x300, with both bits set, and the routing switches
     * treat it the same as local.
     */
    public static final int NODE_TYPE_LOCAL=0x100;
    public static final int NODE_TYPE_REMOTE=0x200;
    public static final int NODE_TYPE_ALL=NODE_TYPE_LOCAL|NODE_TYPE_REMOTE;

    /**
     * Values that hasFileOffer may return to say which side holds an offer. 0 means neither side,
     * and any value other than these two makes acceptFileOffer and cancelAcceptedFile do nothing.
     */
    public static final int HAS_FILEOFFER_ON_LOCAL=0x01;
    public static final int HAS_FILEOFFER_ON_REMOTE=0x02;

    /**
     * The two maps are inverses of the same pairing. makePairWithLocalPeerToRemotePeer and
     * removeLocalPeer keep them in step, so each local node maps to at most one remote node and
     * each remote node to at most one local node.
     */
    private ConcurrentMap<String,String> mRemoteNodesByLocalNodes=new ConcurrentHashMap<>();
    private ConcurrentMap<String,String> mLocalNodesByRemoteNodes=new ConcurrentHashMap<>();

    /**
     * This value is only stored and logged; getChannelId reports the local channel's id instead.
     */
    private final String mChannelId;
    /**
     * A single instance is kept so that setLocalChannel can remove exactly the object it added
     * earlier.
     */
    private LocalChannelListener mLocalChannelListener=new LocalChannelListener();
    /**
     * Copy-on-write list. addListener and removeListener build a new list and swap the reference.
     * A dispatch loop already iterating the old list therefore finishes over that snapshot without
     * a ConcurrentModificationException.
     */
    private ArrayList<ChannelListener> mListeners =new ArrayList<ChannelListener>();

    public HybridChannel(String channelId) {
        mChannelId = channelId;
        Logger.logCallerInfo("mChannelId:" + mChannelId+","+this);
    }

    /**
     * Receives the local channel's events and hands each to every listener registered on this
     * HybridChannel, passing the channel argument through unchanged.
     */
    private class LocalChannelListener implements ChannelListener {
        @Override
        public void onPeerJoined(Channel channel, String node) {
            Logger.i(TAG_HBC_L,"on:peer joined");
            for(ChannelListener listener: mListeners) {
                listener.onPeerJoined(channel, node);
            }
        }

        @Override
        public void onPeerLeft(Channel channel, String node) {
            Logger.i(TAG_HBC_L,"on:peer left");
            for(ChannelListener listener: mListeners) {
                listener.onPeerLeft(channel, node);
            }
        }

        @Override
        public void onParticipantInfoChanged(Channel channel, String participantId) {
            Logger.i(TAG_HBC_L,"on:onParticipantInfoChanged");
            for (ChannelListener listener: mListeners) {
                listener.onParticipantInfoChanged(channel, participantId);
            }
        }

        @Override
        public void onPingV1(Channel channel, String node, PingV1 message) {
            Logger.i(TAG_HBC_L,"on:"+message.getType());
            for (ChannelListener listener: mListeners) {
                listener.onPingV1(channel, node, message);
            }
            // Relayed only after all local listeners have run, so if a listener throws, the relay
            // is skipped.
            repeatMsgToRemote(message);
        }

        @Override
        public void onPongV1(Channel channel, String node, PongV1 message) {
            Logger.i(TAG_HBC_L,"on:"+message.getType());
            for (ChannelListener listener: mListeners) {
                listener.onPongV1(channel, node, message);
            }
            repeatMsgToRemote(message);
        }

        /**
         * Requests and info messages like this one are only delivered to listeners. Of the message
         * events, only ping, pong, page command and page edit are relayed to the remote side.
         */
        @Override
        public void onSessionSummaryRequestV1(Channel channel, String node, SessionSummaryRequestV1 message) {
            Logger.i(TAG_HBC_L,"on:"+message.getType());
            for(ChannelListener listener: mListeners) {
                listener.onSessionSummaryRequestV1(channel, node, message);
            }
        }

        @Override
        public void onSessionSummaryInfoV1(Channel channel, String node, SessionSummaryInfoV1 message) {
            Logger.i(TAG_HBC_L,"on:"+message.getType());
            for(ChannelListener listener: mListeners) {
                listener.onSessionSummaryInfoV1(channel, node, message);
            }
        }

        @Override
        public void onCurrentPageRequestV1(Channel channel, String node, CurrentPageRequestV1 message) {
            Logger.i(TAG_HBC_L,"on:"+message.getType());
            for(ChannelListener listener: mListeners) {
                listener.onCurrentPageRequestV1(channel, node, message);
            }
        }

        @Override
        public void onCurrentPageInfoV1(Channel channel, String node, CurrentPageInfoV1 message) {
            Logger.i(TAG_HBC_L,"on:"+message.getType());
            for(ChannelListener listener: mListeners) {
                listener.onCurrentPageInfoV1(channel, node, message);
            }
        }

        @Override
        public void onPageCommandV1(Channel channel, String node, PageCommandV1 message) {
            Logger.i(TAG_HBC_L,"do:"+message.getType());
            for(ChannelListener listener: mListeners) {
                listener.onPageCommandV1(channel, node, message);
            }
            // Page commands are relayed so that remote peers follow the same page navigation as
            // local peers.
            repeatMsgToRemote(message);
        }

        @Override
        public void onManifestInfoV1(Channel channel, String node, ManifestInfoV1 message) {
            Logger.i(TAG_HBC_L,"on:"+message.getType());
            for(ChannelListener listener: mListeners) {
                listener.onManifestInfoV1(channel, node, message);
            }
        }

        @Override
        public void onFileAvailabilityInfoV1(Channel channel, String node, FileAvailabilityInfoV1 message) {
            Logger.i(TAG_HBC_L,"on:"+message.getType());
            for(ChannelListener listener: mListeners) {
                listener.onFileAvailabilityInfoV1(channel, node, message);
            }
        }

        @Override
        public void onPageEditV1(Channel channel, String node, PageEditV1 message) {
            Logger.i(TAG_HBC_L,"do:"+message.getType());
            for(ChannelListener listener: mListeners) {
                listener.onPageEditV1(channel, node, message);
            }
            // Page edits are relayed to the remote side in the same way, after the local listeners
            // run.
            repeatMsgToRemote(message);
        }

        @Override
        public void onFileRequestV1(Channel channel, String node, FileRequestV1 message) {
            Logger.i(TAG_HBC_L,"on:"+message.getType());
            for(ChannelListener listener: mListeners) {
                listener.onFileRequestV1(channel, node, message);
            }
        }

        @Override
        public void onFileOfferV1(Channel channel, String node, FileOfferV1 message) {
            Logger.i(TAG_HBC_L,"on:"+message.getType());
            for(ChannelListener listener: mListeners) {
                listener.onFileOfferV1(channel, node, message);
            }
        }

        @Override
        public void onFileReceiveProgressV1(Channel channel, String node, FileOfferV1 offer, long offset, long length) {
            Logger.i(TAG_HBC_L,"on:FRP");
            for(ChannelListener listener: mListeners) {
                listener.onFileReceiveProgressV1(channel, node, offer, offset, length);
            }
        }

        @Override
        public void onFileReceiveSuccessV1(Channel channel, String node, FileOfferV1 offer, String localPath) {
            Logger.i(TAG_HBC_L,"on:FRS");
            for(ChannelListener listener: mListeners) {
                listener.onFileReceiveSuccessV1(channel, node, offer, localPath);
            }
        }

        @Override
        public void onFileReceiveFailureV1(Channel channel, String node, FileOfferV1 offer) {
            Logger.i(TAG_HBC_L,"on:FRF");
            for(ChannelListener listener: mListeners) {
                listener.onFileReceiveFailureV1(channel, node, offer);
            }
        }

        @Override
        public void onDrawingSyncResponseV1(Channel channel, String node, DrawingSyncNotificationV1 message) {
            Logger.i(TAG_HBC_L,"on:"+message.getType());
            for(ChannelListener listener: mListeners) {
                listener.onDrawingSyncResponseV1(channel, node, message);
            }
        }

        @Override
        public void onDrawingSyncJsonRequest(Channel channel, String node, DrawingSyncJsonRequestV1 message) {
            Logger.i(TAG_HBC_L,"on:"+message.getType());
            for(ChannelListener listener: mListeners) {
                listener.onDrawingSyncJsonRequest(channel, node, message);
            }
        }

        @Override
        public void onDrawingSyncJSONResponseV1(Channel channel, String node, DrawingSyncJsonResponseV1 message) {
            Logger.i(TAG_HBC_L,"on:"+message.getType());
            for(ChannelListener listener: mListeners) {
                listener.onDrawingSyncJSONResponseV1(channel, node, message);
            }
        }
    }

    /**
     * Null means that side is absent. The merged queries and broadcasts then simply skip it.
     */
    private LocalChannel mLocalChannel=null;
    private Channel mRemoteChannel=null;
    public LocalChannel getLocalChannel() {
        return mLocalChannel;
    }
    /**
     * Passing null clears the field; the listener is removed from the previous local channel, so
     * that channel no longer delivers events here.
     */
    public void setLocalChannel(LocalChannel localChannel) {
        // The listener is detached before the field is replaced. This keeps it from being
        // registered twice when the same channel is set again.
        if (mLocalChannel!=null) {
            mLocalChannel.removeListener(mLocalChannelListener);
        }
        mLocalChannel =localChannel;
        if (localChannel!=null) {
            mLocalChannel.addListener(mLocalChannelListener);
        }
        Logger.i(TAG,"setLocalChannelAs:"+localChannel);
    }

    @Override
    public UserInfo getUserInfo() {
        Logger.logCallerInfo("");
        // Returns the process-wide UserInfo after refreshing its phone number extra. The result
        // does not depend on either channel.
        UserInfo ui= UserInfo.getInstance();
        ui.updatePhoneNumberAtExtra();
        return ui;
    }

    @Override
    public int getPeerCount() {
        // Sums both sides. For example, 3 local peers and 2 remote peers give 5.
        int nPeer=0;
        if (mLocalChannel !=null) {
            nPeer += mLocalChannel.getPeerCount();
            if (DebugFlags.DEBUG_FLAG_BOOLEAN_REMOTE_DETAILLOG) {
                Logger.i(TAG,"getPeerCount(L):"+nPeer);
            }
        }
        if (mRemoteChannel!=null)  {
            nPeer+= mRemoteChannel.getPeerCount();
            if (DebugFlags.DEBUG_FLAG_BOOLEAN_REMOTE_DETAILLOG) {
                Logger.i(TAG,"getPeerCount(R):"+nPeer);
            }
        }
        if (DebugFlags.DEBUG_FLAG_BOOLEAN_REMOTE_DETAILLOG) {
            Logger.i(TAG,"getPeerCount(T):"+nPeer);
        }
        return nPeer;
    }

    @Override
    public Collection<String> getPeers() {
        // Builds a new list with the local peer ids followed by the remote ones. Duplicates are
        // not removed.
        Collection<String> peers=new ArrayList<>();
        if (mLocalChannel !=null) {
            peers.addAll(mLocalChannel.getPeers());
            Logger.i(TAG,"getPeers(L):"+peers.size());
        }
        if (mRemoteChannel!=null)  {
            peers.addAll(mRemoteChannel.getPeers());
            Logger.i(TAG,"getPeers(R):"+peers.size());
        }
        Logger.i(TAG,"getPeers(T):"+peers.size());
        return peers;
    }

    @Override
    public String getChannelId() {
        Logger.logCallerInfo("");
        // Ignores mChannelId. With no local channel set, the result is null.
        return mLocalChannel !=null ? mLocalChannel.getChannelId() : null;
    }

    @Override
    public void leave() {
        Logger.logCallerInfo("");
        // Only the local channel is left; the remote channel is not touched.
        if (mLocalChannel !=null) mLocalChannel.leave();
    }

    @Override
    public void addListener(ChannelListener listener) {
        // Null and already-registered listeners are ignored. The list is copied before adding so
        // that dispatch loops in progress keep their old snapshot.
        if (listener!=null && !mListeners.contains(listener)) {
            mListeners = new ArrayList<ChannelListener>(mListeners);
            mListeners.add(listener);
        }

    }

    @Override
    public void removeListener(ChannelListener listener) {
        // Removing a listener that is not registered still copies the list, but leaves its
        // contents unchanged.
        if (listener!=null) {
            mListeners = new ArrayList<ChannelListener>(mListeners);
            mListeners.remove(listener);
        }
    }

    @Override
    public ArrayList<ChannelListener> getListeners() {
        // Returns the current list object. A later add or remove swaps in a new list, which a
        // reference taken earlier does not see.
        return mListeners;
    }

    /**
     * Give node type for sendMessage routing.
     */
    public int getNodeType(String node) {
        // Every node is classified as local. As a result, sendMessageToNode and
        // sendFileIssueToNode route to the local channel whatever the node id is.
        return NODE_TYPE_LOCAL;
    }

    /**
     * Make a pair of local peer and remote peer.
     */
    public void makePairWithLocalPeerToRemotePeer(String localNode, String remotePeer) {
        Logger.wx(getClass(),"LocalPeerToRemotePeer+"," ","localNode",localNode,"remotePeer",remotePeer);
        // Re-pairing a local node with a new remote drops the old remote's reverse entry, and
        // pairing a remote with a new local drops that remote from the old local's entry.
        String oldRemote = mRemoteNodesByLocalNodes.put(localNode,remotePeer);
        // Example: after pairing (L1,R1), pairing (L1,R2) returns oldRemote R1 and removes R1->L1.
        // Pairing (L2,R2) next returns oldLocal L1 and removes L1->R2, which leaves only L2<->R2.
        if (oldRemote!=null && !oldRemote.equals(remotePeer)) {
            mLocalNodesByRemoteNodes.remove(oldRemote, localNode);
        }
        String oldLocal = mLocalNodesByRemoteNodes.put(remotePeer,localNode);
        // The two-argument remove deletes an entry only while it still points at this remote, so a
        // pairing made since then is not erased.
        if (oldLocal!=null && !oldLocal.equals(localNode)) {
            mRemoteNodesByLocalNodes.remove(oldLocal, remotePeer);
        }
        Logger.wx(getClass(),"LocalPeerToRemotePeer+"," ","mRemoteNodesByLocalNodes",mRemoteNodesByLocalNodes.size(),"mLocalNodesByRemoteNodes",mLocalNodesByRemoteNodes.size());
    }

    public void removeLocalPeer(String localNode) {
        Logger.wx(getClass(),"LocalPeerToRemotePeer- mRemoteNodesByLocalNodes"," ","localNode",localNode);
        // An unknown local node leaves both maps unchanged. The reverse entry is removed only if
        // it still names localNode, so a remote node since paired with another local node keeps
        // that pairing.
        String remoteNode = mRemoteNodesByLocalNodes.remove(localNode);
        Logger.wx(getClass(),"LocalPeerToRemotePeer- "," ","remote",remoteNode);
        if (remoteNode!=null) {
            Logger.wx(getClass(),"LocalPeerToRemotePeer- mLocalNodesByRemoteNodes"," ","remote",remoteNode);
            mLocalNodesByRemoteNodes.remove(remoteNode, localNode);
        }
    }

    public void dumpUsers() {
        // Logs the pairing maps and the merged peers. Any exception is ignored, so this logging,
        // which sendMessageToAll calls first, never stops a broadcast.
        try {
            Logger.i(TAG, "mLocalNodesByRemoteNodes:" + mLocalNodesByRemoteNodes.size() + ", " + mLocalNodesByRemoteNodes.keySet());
            Logger.i(TAG, "mRemoteNodesByLocalNodes:" + mRemoteNodesByLocalNodes.size() + ", " + mRemoteNodesByLocalNodes.keySet());
            Logger.i(TAG, "LocalPeer:" + getPeers());
        } catch (Exception e) {
        }
    }

    public void repeatMsgToRemote(Message m) {
        // Uses the remote channel's one-argument sendMessageToAll, and does nothing when there is
        // no remote channel.
        if (mRemoteChannel!=null) {
            mRemoteChannel.sendMessageToAll(m);
        }
    }

    public void repeatMsgToLocal(Message m) {
        // The same for the local side: it does nothing when there is no local channel.
        if (mLocalChannel!=null) {
            mLocalChannel.sendMessageToAll(m);
        }
    }

    @Override
    public void sendMessageToNode(String node, Message message) {
        Logger.logCallerInfo("");
        // Delegates with secure set to false.
        sendMessageToNode(node, message, false);
    }

    @Override
    public void sendMessageToNode(String node, Message message, boolean secure) {
        Logger.logCallerInfo("");
        Channel c=null;

        // If no case matches, or the chosen side has no channel, c stays null and the message is
        // dropped after logging.
        switch(getNodeType(node)) {
            case NODE_TYPE_LOCAL:
            case NODE_TYPE_ALL:
                c= mLocalChannel!=null ? mLocalChannel : null;
                break;
            case NODE_TYPE_REMOTE:
                c= mRemoteChannel!=null ? mRemoteChannel : null;
                break;
        }

        Logger.i(TAG,"sendMsgToNode:"+(c!=null ? c.getClass() : null));
        if (c!=null) {
            c.sendMessageToNode(node, message, secure);
        }
    }

    public boolean isRemoteMessage(Message m) {
        // Reports every message as remote, whatever its content.
        return true;
    }
    @Override
    public void sendMessageToAll(Message message) {
        Logger.logCallerInfo("");
        // Delegates with cypher set to false.
        sendMessageToAll(message, false);
    }

    @Override
    public void sendMessageToAll(Message message, boolean cypher) {
        // Logs pairing and peer state before each broadcast.
        dumpUsers();

        Logger.wx(getClass(), "sendMessageToAll","debug","this",this,"local",mLocalChannel,"remote",mRemoteChannel);
        // Sends to the local side first, then the remote side, each with the same cypher flag. A
        // side that is absent is skipped.
        if (mLocalChannel!=null) {
            mLocalChannel.sendMessageToAll(message,cypher);
            Logger.logCallerInfo("Local sent" + message.getType());
        }
        if (mRemoteChannel!=null) {
            mRemoteChannel.sendMessageToAll(message,cypher);
            Logger.logCallerInfo("Remote sent:" + message.getType());
        }
    }

    @Override
    public void sendFileIssueToNode(String to, FileIssue fileIssue, long timeoutMillis) {
        Logger.logCallerInfo("");
        // fileIssue must be non-null, because its file path is read for logging before any
        // routing.
        Logger.wx(getClass(), "sendFileIssueToNode", "debug", "node", to, "File", fileIssue.getFilePath());

        Channel c=null;

        // Routes the same way as sendMessageToNode. If no channel is chosen, the file issue is
        // dropped.
        switch(getNodeType(to)) {
            case NODE_TYPE_LOCAL:
            case NODE_TYPE_ALL:
                c= mLocalChannel!=null ? mLocalChannel : null;
                break;
            case NODE_TYPE_REMOTE:
                c= mRemoteChannel!=null ? mRemoteChannel : null;
                break;
        }

        Logger.i(TAG,"sendMsgToNode:"+(c!=null ? c.getClass() : null));
        if (c!=null) {
            c.sendFileIssueToNode(to, fileIssue, timeoutMillis);
        }    }

    @Override
    public void acceptFileOffer(FileOffer fileOffer) {
        Logger.i(TAG,"acceptFileOffer:"+fileOffer);
        // The side comes from hasFileOffer, which checks the local side first. When the local side
        // reports an offer, the remote side is never asked, even if it also holds one.
        switch(hasFileOffer(fileOffer.getFileInfo().getDataKey())) {
            case HAS_FILEOFFER_ON_LOCAL:
                Logger.i(TAG,"acceptFileOffer local:"+fileOffer);
                mLocalChannel.acceptFileOffer(fileOffer);
                break;
            case HAS_FILEOFFER_ON_REMOTE:
                Logger.i(TAG,"acceptFileOffer remote:"+fileOffer);
                mRemoteChannel.acceptFileOffer(fileOffer);
                break;
        }
    }

    @Override
    public void cancelAcceptedFile(DataKey fileKey) {
        Logger.i(TAG,"cancelAcceptedFile:"+fileKey);
        // Uses the same side selection as acceptFileOffer, so a cancel goes to the side that the
        // accept used.
        switch(hasFileOffer(fileKey)) {
            case HAS_FILEOFFER_ON_LOCAL:
                Logger.i(TAG,"cancelAcceptedFile local:"+fileKey);
                mLocalChannel.cancelAcceptedFile(fileKey);
                break;
            case HAS_FILEOFFER_ON_REMOTE:
                Logger.i(TAG,"cancelAcceptedFile remote:"+fileKey);
                mRemoteChannel.cancelAcceptedFile(fileKey);
                break;
        }
    }

    @Override
    public void updateParticipants(String userInfoString, String myName, Integer nPing, String myIpAddress, String[] currentActivityNames, boolean isMyScreenSharingActivated, String[] currentGameNames) {
        Logger.logCallerInfo("");
        // The same participant data is pushed to each side that is present.
        if (mLocalChannel !=null) mLocalChannel.updateParticipants(userInfoString, myName, nPing, myIpAddress, currentActivityNames, isMyScreenSharingActivated, currentGameNames);
        if (mRemoteChannel!=null)  mRemoteChannel.updateParticipants(userInfoString, myName, nPing, myIpAddress, currentActivityNames, isMyScreenSharingActivated, currentGameNames);
    }

    @Override
    public Collection<String> getUsersName() {
        Logger.logCallerInfo("");
        Collection<String> userNames=new ArrayList<String>();
        // A side's names are added only when its list is non-null, with local names first.
        if (mLocalChannel !=null && mLocalChannel.getUsersName()!=null)  userNames.addAll(mLocalChannel.getUsersName());
        if (mRemoteChannel!=null && mRemoteChannel.getUsersName()!=null) userNames.addAll(mRemoteChannel.getUsersName());
        Logger.logCallerInfo("getUserName:"+userNames);
        return userNames;
    }

    @Override
    public ParticipantInfo getParticipantInfo(String nodeId) {
        Logger.logCallerInfo("");
        ParticipantInfo p=null;
        // The local lookup wins. The remote side is asked only when the local side is absent or
        // has no participant for nodeId.
        if (mLocalChannel !=null) p=mLocalChannel.getParticipantInfo(nodeId);
        if (p==null && mRemoteChannel!=null) p=mRemoteChannel.getParticipantInfo(nodeId);
        Logger.logCallerInfo("p:"+p);
        return p;
    }

    @Override
    public ArrayList<String> getParticipantsIpInfo() {
        ArrayList<String> ipInfo=new ArrayList<String>();
        // Local addresses are listed first, then remote ones. The method logs only the count.
        if (mLocalChannel !=null) ipInfo.addAll(mLocalChannel.getParticipantsIpInfo());
        if (mRemoteChannel!=null) ipInfo.addAll(mRemoteChannel.getParticipantsIpInfo());
        Logger.i(TAG,"getParticipantsIpInfo:"+ipInfo.size());
        return ipInfo;
    }

    @Override
    public int hasFileOffer(DataKey fileKey) {
        // Returns the first nonzero answer, local before remote. For example, local 0 and remote
        // HAS_FILEOFFER_ON_REMOTE give 0x02. A result of 0 means neither side reported an offer.
        int hasOffer=0;
        if (mLocalChannel !=null) hasOffer=mLocalChannel.hasFileOffer(fileKey);
        if (hasOffer==0 && mRemoteChannel!=null) hasOffer=mRemoteChannel.hasFileOffer(fileKey);
        return hasOffer;
    }

}
