/*
 * Connects an app to a separately running messaging service by binding with an Intent action and
 * then exchanging Android Messenger messages. Requests are packed into Bundles and sent under
 * integer codes through sendMessageToService, with replyTo set so that the service answers into
 * GenericHandler. GenericHandler runs on the thread that called initService. A request that
 * expects an answer gets a transaction id from getTransactionId, and its listener is stored in
 * mListeners under that id; the matching reply or the ten-second timeout from
 * scheduleTransactionCheck later removes it. Channel listeners, the local name, per-channel node
 * lists and the accepted agent id are shared between the public calls and the handler. initService
 * or initServiceWithCustomAction must run first, and many operations are discarded until the
 * service sends the agent-accepted message.
 */
package com.samsung.magnet.wrapper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.samsung.magnet.constants.ServiceConstants;
import com.samsung.magnet.log.MagnetLogger;
import com.samsung.magnet.network.NetInterfaceInfo;
import com.samsung.magnet.network.NetworkInterfaceManager;
import com.samsung.magnet.utils.MagnetUtils;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Magnet wrapper implementation.
 *
 */
public class MagnetAgentImpl implements MagnetAgent {

    /**
     * Tag to append to MagnetLogger calls from MagnetAgent
     */
    public static final String TAG = "MagnetAgent";

    /**
     * MagnetService default action
     */
    private static final String MAGNET_SERVICE_ACTION = "com.samsung.magnet.service.MAGNETSERVICE";

    /**
     * Id used to differentiate requests on multiple Agents
     */
    private int agentId = AGENT_NOT_ACCEPTED;

    /**
     * Whether the agent is currently bound to the service
     */
    private boolean mServiceConnected;

    /**
     * Context used by the bindService method
     */
    private Context mContext;

    /**
     * Identifies active transactions and relates them with application callbacks
     */
    private Map<Integer, MagnetListener> mListeners;

    /**
     * Keeps association between public Channel Listeners and their matching channelname
     */
    private Map<String, ChannelListener> mChannelListeners;

    /**
     * Counter of transactions at the agent level
     */
    private int transactionID = 1;

    /**
     * Interface connecting to the MagnetService
     */
    private Messenger mService = null;

    /**
     * Listener passed as parameter on initService
     */
    private MagnetServiceListener mServiceListener;

    /**
     * Receives data asynchronously from the MagnetService
     */
    private Messenger mMessenger = null;

    /**
     * Handler assigned to mMessenger
     */
    private GenericHandler mHandler;

    /**
     * Magnet local name
     */
    private String mLocalName;

    /**
     * Random object to generate a unique channe name
     */
    private SecureRandom random;

    /**
     * NetInterfaceManager object
     */
    private NetworkInterfaceManager mNetIfaceManager;

    /**
     * Provide current active Network information
     */
    private NetInterfaceInfo mActiveNetIface = null;

    /**
     * List of available Network information
     */
    private ArrayList<NetInterfaceInfo> mNetIfaceList = null;

    /**
     * Holds, per channel, the nodes and the IP addresses reported by join events in the handler.
     * Leave events prune it, leaveChannel drops a channel's entry, and getNodeIp reads it. A join
     * is added only when its node name is not already in the channel's list.
     */
    private Map<String, ArrayList<NodeInfo>> mNodeInfo;

    /**
     * Default timeout on transactions
     */
    private static long TRANSACTION_TIMEOUT = 10000;

    /**
     * Value used to identify case is not accepted
     */
    private static int AGENT_NOT_ACCEPTED = -1;

    /**
     * Flag for product debugging, changes verbosity of logcat messages
     */
    private static boolean debugLogging = false;

    /**
     * Multiplier placing the agent id above the transaction counter in a transaction id
     */
    private static final int AGENT_ID_MASK = 10000000;

    /**
     * Constructor
     */
    public MagnetAgentImpl() {
        // The maps are concurrent so that calls from app threads and updates made on the handler's
        // looper thread can reach them at the same time.
        mListeners = new ConcurrentHashMap<Integer, MagnetListener>();
        mChannelListeners = new ConcurrentHashMap<String, ChannelListener>();
        // SecureRandom supplies the bits for getUniqueChannelId.
        random = new SecureRandom();
        mNetIfaceManager = new NetworkInterfaceManager();
        mNodeInfo = new ConcurrentHashMap<String, ArrayList<NodeInfo>>();
    }

    /**
     * Binds to the service using the given action. In standalone mode the default
     * MagnetService action is not accepted.
     *
     * @param customAction Custom action or Intent string to bind to the service
     * @param context The context which will be used to bind to the Service
     * @param listener Listener for Service notifications using the MagnetServiceListener interface
     * @param standalone Whether the agent binds in standalone mode
     */
    private void initServiceWithCustomAction(String customAction, Context context,
            MagnetServiceListener listener, boolean standalone) {
        MagnetLogger.d(TAG, "initService() entered, using ACTION ='"
                + customAction + "'");

        // The checks run in this order, so a bad action fails before anything else. In standalone
        // mode the default service action is refused because standalone binding targets the
        // caller's own package.
        if (customAction == null || customAction.isEmpty()) {
            throw new InvalidParameterException("CustomAction cannot be null or empty");
        } else if (standalone && customAction.equals(MAGNET_SERVICE_ACTION)) {
            throw new InvalidParameterException("In standalone mode provided customAction is not valid");
        }

        /* Ensure this device (Build) is running Magnet Service. */
        if(!Build.MANUFACTURER.toString().equals("samsung")) {
            // The bind is refused with an unchecked exception when the device manufacturer string
            // differs from the fixed value. This happens before the context and the listener are
            // checked.
            throw new AndroidRuntimeException("This Device can not running Magnet Service.");
        }

        // A null context throws IllegalArgumentException, while the other argument errors throw
        // InvalidParameterException. InvalidParameterException extends IllegalArgumentException,
        // so one catch covers both.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        if (listener == null) {
            throw new InvalidParameterException("MagnetServiceListener cannot be null");
        }

        /* If the netIface hasn't been set, use the default value */
        String netIface = NetworkInterfaceManager.getNetIfaceName();
        // When no interface name has been stored yet, "wlan0" is stored, so that checkSdkVersion
        // has a name to send once the connection comes up.
        if (netIface == null || netIface.isEmpty()) {
           setNetIface("wlan0");
        }

        // Binding again while connected first releases the old binding, which also sends the
        // unregister message, before the fields below are replaced.
        if (mServiceConnected) {
            MagnetLogger.d(TAG, "initService: Existing connection to service exists, closing.");
            releaseService();
        }

        mContext = context;
        mServiceListener = listener;
        // Each init makes a new handler and messenger. The no-argument Handler takes the calling
        // thread's Looper, so that thread must have one, and all replies and timeout runnables run
        // there.
        mHandler = new GenericHandler();
        mMessenger = new Messenger(mHandler);

        Intent it = new Intent(customAction);
        // In standalone mode the intent is limited to the caller's own package. Otherwise it is
        // limited to the package of the installed service that resolves the action.
        ResolveInfo found = standalone ? null : context.getPackageManager().resolveService(it, 0);
        // If resolution finds no service, the caller's own package is set. bindService can then
        // succeed only when the app itself provides a service for that action.
        it.setPackage(found != null && found.serviceInfo != null
                ? found.serviceInfo.packageName : context.getPackageName());
        // BIND_AUTO_CREATE starts the service if needed. A true result only means the bind was
        // accepted; the service Messenger arrives later through mServiceConnection.
        boolean ret = mContext.bindService(it, mServiceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        if (ret) {
            MagnetLogger.d(TAG, "initService(): Service is responding to our Intent");
        } else {
            MagnetLogger
                    .d(TAG,
                            "initService(): Service is NOT responding to our Intent, check the ACTION name being used.");
            // A failed bind is reported through onServiceNotFound, and no exception is thrown.
            listener.onServiceNotFound();
        }
    }

    @Override
    public void initServiceWithCustomAction(String customAction, Context context,
            MagnetServiceListener listener) {
        // The public custom-action entry always binds in standalone mode, so passing the default
        // service action here throws.
        initServiceWithCustomAction(customAction, context, listener, true);
    }

    /**
     * Used to bind to default MagnetService. Use this method only when MagnetService is installed
     * on the target device.
     *
     * @param context The context which will be used to bind to the Service
     * @param listener Listener for Service notifications using the MagnetServiceListener interface
     */
    @Override
    public void initService(Context context, MagnetServiceListener listener) {
        // The default action is bound in non-standalone mode, so the target package comes from
        // resolving the action against installed services.
        initServiceWithCustomAction(MAGNET_SERVICE_ACTION, context, listener, false);
    }

    /**
     * Handler for async communication with MagnetService. Receives requests made by the Service
     */
    private class GenericHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Every message, including unknown codes, is ignored while no service listener has
            // been set by init.
            if (mServiceListener != null) {
                switch (msg.what) {
                    case 4: { // agent accepted
                        // The id assigned by the service becomes the high part of every later
                        // transaction id, and it unlocks the operations that check for acceptance.
                        agentId = msg.getData().getInt("agent_id");
                        MagnetLogger.d(TAG, "AgentId: " + agentId + " has been accepted.");
                    }
                        break;
                    case -2: { // no connectivity
                        MagnetLogger.d(TAG, "No connectivity available");
                        mServiceListener.onNoWifiConnectivity();
                        // The local name is cleared after the callback, so getLocalName still
                        // returns the old name inside onNoWifiConnectivity.
                        mLocalName = null;
                    }
                        break;
                    case 2: { // connectivity available
                        MagnetLogger.d(TAG, "Connectivity available");
                        // The name is stored before onWifiConnectivity so the callback can read it
                        // through getLocalName. joinAllChannels then resends a join for every
                        // registered private channel.
                        mLocalName = msg.getData().getString("localName");
                        mServiceListener.onWifiConnectivity();
                        joinAllChannels();
                    }
                        break;
                    case -3: { // no peers
                        MagnetLogger.d(TAG, "No peers available received");
                        mServiceListener.onMagnetNoPeers();
                    }
                        break;
                    case 3: { // peers available
                        MagnetLogger.d(TAG, "Peers available received");
                        mServiceListener.onMagnetPeers();

                        // Connected nodes are fetched only when a public-channel listener is
                        // registered. Each returned node is then reported to that listener as a
                        // join event.
                        if(mChannelListeners.containsKey("Chord") != true)
                            break;

                        final ChannelListener listener = mChannelListeners.get("Chord");
                        getConnectedNodes("Chord", new NodeListListener() {
                            @Override
                            public void onResult(String channel, List<String> result) {
                                // The channel is checked because it comes from the reply message,
                                // not from the request made above.
                                if (channel.equals("Chord")) {
                                    for (String nodename : result) {
                                        listener.onJoinEvent(nodename, channel);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int reason) {
                            }
                        });
                    }
                        break;
                    case -1: { // invalid sdk
                        MagnetLogger.d(TAG, "Invalid magnet sdk being used");
                        mServiceListener.onInvalidSdk();
                        // After reporting an incompatible version, the agent releases its binding
                        // at once.
                        releaseService();
                    }
                        break;
                    case 9: { // property reply
                        int tId = msg.getData().getInt("trans_id");
                        String origin = msg.getData().getString("origin");
                        String propertyKey = msg.getData().getString("prop_key");
                        MagnetLogger.d(TAG, "Message getProperty received with tId: " + tId + "origin: "
                                + origin + " key: " + propertyKey);
                        // Property replies are matched by transaction id. Removing the entry
                        // before the callback means the pending timeout later finds nothing and
                        // stays silent.
                        PropertyListener listener = (PropertyListener) mListeners.get(tId);
                        if (listener != null) {
                            mListeners.remove(tId);
                            listener.onResult(origin, propertyKey, msg.getData().getByteArray("prop_value"));
                        }
                    }
                        break;
                    case 7: // joined channels reply
                    {
                        int tId = msg.getData().getInt("trans_id");
                        MagnetLogger.d(TAG, "JoinedChannel received with tId: " + tId);

                        // Uses the same one-shot pattern as property replies: match by id, remove
                        // the entry, then deliver the channel list.
                        ChannelListListener listener = (ChannelListListener) mListeners.get(tId);
                        if (listener != null) {
                            mListeners.remove(tId);
                            listener.onResult(msg.getData().getStringArrayList("channels"));
                        }
                    }
                        break;
                    case 20: { // channel joined
                        final String channel = msg.getData().getString("channel");
                        MagnetLogger.d(TAG, "JoinChannel(" + channel + ") returned");

                        // A join confirmation does nothing unless the channel has a listener.
                        // Otherwise the current members are fetched, and each one is reported
                        // through onJoinEvent.
                        if (channel == null) {
                            break;
                        }

                        if (!mChannelListeners.containsKey(channel)) {
                            break;
                        }

                        final ChannelListener listener = mChannelListeners.get(channel);
                        // Unlike the public-channel case, the channel named in the reply is passed
                        // on without checking it against the requested one.
                        getConnectedNodes(channel, new NodeListListener() {
                            @Override
                            public void onResult(String nodesChannel, List<String> result) {
                                for (String nodename : result) {
                                    listener.onJoinEvent(nodename, nodesChannel);
                                }
                            }

                            @Override
                            public void onFailure(int reason) {
                            }
                        });
                    }
                        break;
                        case 99: { // node join/leave event
                            // Membership events carry the node name, the event kind, the channel
                            // and the node IP. Events for channels without a registered listener
                            // are dropped.
                            String nodeName = msg.getData().getString("origin");
                            String event = msg.getData().getString("event");
                            String channel = msg.getData().getString("channel");
                            String node_ip = msg.getData().getString("node_ip");
                            MagnetLogger.d(TAG, event + " received from channel: " + channel);
						 if (channel == null) {
                                break;
                            }

                            if (!mChannelListeners.containsKey(channel)) {
                                break;
                            }

                            ChannelListener listener = mChannelListeners.get(channel);
                            if (listener != null) {
                                // A join is reported only when the node is new for the channel.
                                // For example, a second JOIN for the same node name is only
                                // logged; it is neither stored nor reported.
                                if (event.equals(ServiceConstants.ServiceEvent.JOIN.toString())) {
						ArrayList<NodeInfo> tmpList = mNodeInfo.get(channel);
						// An absent or empty list is replaced by a new list holding just this
						// node.
						if((tmpList == null) || (tmpList.size() == 0)) {
						 ArrayList<NodeInfo> nodelist = new ArrayList<NodeInfo>();
						             NodeInfo node = new NodeInfo(nodeName, node_ip);
						             nodelist.add(node);
						             mNodeInfo.put(channel, nodelist);
						             listener.onJoinEvent(nodeName, channel);
						      } else {
								boolean exist = false;
								int i;
								// Searches linearly by node name only; the IP carried by the event
								// is not compared.
								for (i = 0; i < tmpList.size(); i++) {
						        NodeInfo tmpNode = tmpList.get(i);
						        if (nodeName.equals(tmpNode.nodeName)) {
						            exist = true;
						            break;
						        }
						       }
						       if (!exist) {
						         // New nodes are appended to the same list instance, so the put
						         // only stores it again under its channel.
						         tmpList.add(new NodeInfo(nodeName, node_ip));
						         mNodeInfo.put(channel, tmpList);
						         listener.onJoinEvent(nodeName, channel);
						       } else {
						             MagnetLogger.d(TAG, "Node has already existed! : " + nodeName);
						         }
						}
                                } else if (event.equals(ServiceConstants.ServiceEvent.LEAVE.toString())) {
						// A LEAVE for a channel with no stored nodes is only logged and is not
						// reported to the listener.
						ArrayList<NodeInfo> tmpList = mNodeInfo.get(channel);
						if((tmpList == null) || (tmpList.size() == 0)) {
						             MagnetLogger.d(TAG, "tmpList is null or size zero!");
						      } else {
								int j;
								// Otherwise the listener hears the leave before the list is
								// pruned, whether or not this node was stored.
								listener.onLeaveEvent(nodeName, channel);
								for (j = 0; j < tmpList.size(); j++) {
								NodeInfo tmpNode = tmpList.get(j);
								if (nodeName.equals(tmpNode.nodeName)) {
						                // Removing the entry means getNodeIp no longer returns
						                // this node's IP for the channel.
						                tmpList.remove(j);
						            }
							}
						         mNodeInfo.put(channel, tmpList);
						}
						}
                            }
                        }
                        break;
                    case 50: { // incoming file notification
                        // This is a file offer notice. Its trans_id is read as a String, the same
                        // type that acceptFile, rejectFile and cancelFile put under that key,
                        // unlike the int ids of this agent's own transactions.
                        final String channel = msg.getData().getString("channel");
                        String origin = msg.getData().getString("origin");
                        String originalName = msg.getData().getString("originalName");
                        String hash = msg.getData().getString("hash");
                        String type = msg.getData().getString("type");
                        String exchangeId = msg.getData().getString("exchange_id");
                        // A missing long reads as 0 from the Bundle and is then boxed.
                        Long fileSize = msg.getData().getLong("file_size");
                        String tId = msg.getData().getString("trans_id");

                        MagnetLogger.d(TAG, "Received file notification at channel: "+ channel + " from: " + origin
                                + " hash: " + hash + " type "+ type + " exchangeId "+ exchangeId
                                + " fileSize " + fileSize + " tId "+ tId);

                        // File events reach only the listener of the named channel; without a
                        // channel or a listener they are dropped.
                        if(channel != null) {
                            ChannelListener listener = mChannelListeners.get(channel);
                            if(listener != null) {
                                listener.onFileNotified(origin, channel, originalName, hash, type, exchangeId,
                                        fileSize, tId);
                            }
                        }
                    }
                        break;
                    case 51: { // file chunk received
                        final String channel = msg.getData().getString("channel");
                        String origin = msg.getData().getString("origin");
                        String originalName = msg.getData().getString("originalName");
                        String hash = msg.getData().getString("hash");
                        String type = msg.getData().getString("type");
                        String exchangeId = msg.getData().getString("exchange_id");
                        Long fileSize = msg.getData().getLong("file_size");
                        Long offset = msg.getData().getLong("offset");

                        MagnetLogger.d(TAG, "Received file chunk at channel: "+ channel + " from: " + origin
                                + " hash: " + hash + " type "+ type + " exchangeId "+ exchangeId
                                + " fileSize " + fileSize + " offset "+ offset);

                        // Chunk events use the same routing as file notices and add the offset to
                        // the same fields.
                        if(channel != null) {
                            ChannelListener listener = mChannelListeners.get(channel);
                            if(listener != null) {
                                listener.onChunkReceived(origin, channel, originalName, hash, type, exchangeId,
                                        fileSize, offset);
                            }
                        }
                    }
                        break;
                    case 52: { // file received
                        final String channel = msg.getData().getString("channel");
                        String origin = msg.getData().getString("origin");
                        String originalName = msg.getData().getString("originalName");
                        String hash = msg.getData().getString("hash");
                        String type = msg.getData().getString("type");
                        String exchangeId = msg.getData().getString("exchange_id");
                        Long fileSize = msg.getData().getLong("file_size");
                        String path = msg.getData().getString("path");

                        MagnetLogger.d(TAG, "Received file chunk at channel: "+ channel + " from: " + origin
                                + " hash: " + hash + " type "+ type + " exchangeId "+ exchangeId
                                + " fileSize " + fileSize + " path "+ path);

                        if(channel != null) {
                            ChannelListener listener = mChannelListeners.get(channel);
                            if(listener != null) {
                                // The completion event carries the path in place of the offset.
                                listener.onFileReceived(origin, channel, originalName, hash, type, exchangeId,
                                        fileSize, path);
                            }
                        }
                    }
                        break;
                    case 53: { // file transfer failed
                        final String channel = msg.getData().getString("channel");
                        String origin = msg.getData().getString("origin");
                        String originalName = msg.getData().getString("originalName");
                        String hash = msg.getData().getString("hash");
                        String exchangeId = msg.getData().getString("exchange_id");
                        // Failure events carry an int error code instead of a type and a size.
                        int error = msg.getData().getInt("error");

                        MagnetLogger.d(TAG, "File failed at channel: "+ channel + " from: " + origin
                                + " hash: " + hash + " exchangeId "+ exchangeId
                                + " error " + error);

                        if(channel != null) {
                            ChannelListener listener = mChannelListeners.get(channel);
                            if(listener != null) {
                                MagnetLogger.d(TAG, "msg from: " + msg.getData().getString("origin")
                                        + " channel:"+ channel + " "
                                        + msg.getData().getString("type"));
                                listener.onFileFailed(origin, channel, originalName, hash, exchangeId,
                                        error);
                            }
                        }
                    }
                    break;
                    case 54: { // data received
                        final String channel = msg.getData().getString("channel");
                        String origin = msg.getData().getString("origin");
                        String type = msg.getData().getString("type");

                        MagnetLogger.d(TAG, "Received data at channel: "+ channel + " from: " + origin
                                + " type "+ type);

                        if(channel != null) {
                            ChannelListener listener = mChannelListeners.get(channel);
                            if(listener != null) {
                                // sendData packs payloads with
                                // MagnetUtils.putByteArrayListOnBundle, and incoming data is
                                // unpacked here with MagnetUtils.getByteArrayList.
                                listener.onDataReceived(origin, channel, type, MagnetUtils.getByteArrayList(msg.getData()));
                            }
                        }
                    }
                        break;
                    case 61: { // file sent
                        final String channel = msg.getData().getString("channel");
                        String destination = msg.getData().getString("destination");
                        String filename = msg.getData().getString("filename");
                        String hash = msg.getData().getString("hash");
                        String type = msg.getData().getString("type");
                        String exchangeId = msg.getData().getString("exchange_id");
                        long fileSize = msg.getData().getLong("file_size");

                        if(channel != null) {
                            ChannelListener listener = mChannelListeners.get(channel);
                            if(listener != null) {
                                MagnetLogger.d(TAG, "SENT_FILE(" + filename + ") ");
                                // Sent-file events name the destination rather than an origin, and
                                // they are routed by channel like incoming ones.
                                listener.onFileSent(destination, channel, filename, hash,type,exchangeId,fileSize);
                            }
                        }
                    }
                        break;
                    case 60: { // file chunk sent
                        final String channel = msg.getData().getString("channel");
                        String destination = msg.getData().getString("destination");
                        String filename = msg.getData().getString("filename");
                        String hash = msg.getData().getString("hash");
                        String type = msg.getData().getString("type");
                        String exchangeId = msg.getData().getString("exchange_id");
                        long fileSize = msg.getData().getLong("file_size");
                        long offset = msg.getData().getLong("offset");
                        long chunkSize = msg.getData().getLong("chunk_size");

                        if(channel != null) {
                            ChannelListener listener = mChannelListeners.get(channel);
                            if(listener != null) {
                                // Chunk-sent events add the offset and the chunk size to the
                                // sent-file fields.
                                listener.onChunkSent(destination, channel, filename, hash,type,exchangeId,fileSize, offset, chunkSize);
                            }
                        }
                    }
                        break;
                    case 10: { // transaction result
                        // Handles a generic result. An error of 1 keeps the listener for a later
                        // reply; a negative value removes it and calls onFailure; 0 or any value
                        // above 1 removes it with no callback. For example, error -3 gives
                        // onFailure(-3), while error 0 just ends the transaction so that its
                        // timeout stays silent.
                        int tId = msg.getData().getInt("trans_id");
                        int ret = msg.getData().getInt("error");

                        MagnetListener listener = (MagnetListener) mListeners.get(tId);
                        if(listener != null) {
                            /* 1 means the transaction is still pending */
                            if(ret!=1)
                                mListeners.remove(tId);

                            if(ret < 0) {
                                MagnetLogger.d(TAG, "Service returns an ERROR: "+ret);
                                listener.onFailure(ret);
                            }
                        }                         
                    }
                        break;
                    case 11: // connected nodes reply
                    {
                        int tId = msg.getData().getInt("trans_id");
                        String channel = msg.getData().getString("channel");
                        MagnetLogger.d(TAG, "ConnectedNodes received with tId: " + tId
                                + " from channel: " + channel);

                        // In a node list reply, error 0 delivers the node names, using an empty
                        // list when the bundle holds no array. Any other value goes to onFailure.
                        NodeListListener listener = (NodeListListener) mListeners.get(tId);
                        if (listener != null) {
                            mListeners.remove(tId);
                            int error = msg.getData().getInt("error");
                            if (error == 0) {
                                String[] array = msg.getData().getStringArray("nodes");
                                ArrayList<String> nodes = new ArrayList<String>();
                                if (array != null) {
                                    nodes = new ArrayList<String>(Arrays.asList(array));
                                }
                                listener.onResult(channel, nodes);
                            } else {
                                MagnetLogger.d(TAG, "ConnectedNodes contains an ERROR value " + error);
                                listener.onFailure(error);
                            }
                        }
                    }
                        break;
                    case 2000: { // active network interface info
                        Bundle bundle = msg.getData();
                        // The class loader must be set before the Parcelable is read; otherwise
                        // the Bundle cannot create a NetInterfaceInfo from this app's classes.
                        bundle.setClassLoader(NetInterfaceInfo.class.getClassLoader());
                        NetInterfaceInfo info = (NetInterfaceInfo)bundle.getParcelable("net_interface");

                        if (info != null) {
                            NetworkInterfaceManager.printNetIface(info);
                            // This value is what getActiveNetIface returns. A null parcel leaves
                            // the previous value in place.
                            mActiveNetIface = info;
                        } else {
                            MagnetLogger.d(TAG, "info is null");
                        }
                    }
                        break;
                    default:
                        // Unknown codes fall through to the default Handler behaviour, which does
                        // nothing.
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }

    /**
     * ServiceConnection object, receives notifications on connections or disconnections to the
     * Service.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName pClassName, IBinder pService) {
            // The service binder is wrapped in the Messenger that sendMessageToService uses, so
            // requests can reach the service from this point on.
            mService = new Messenger(pService);
            mServiceConnected = true;
            MagnetLogger.d(TAG, "Agent has bound to the Service, checking compatibility...");
            try {
                // The version handshake is sent at once. Until an agent-accepted message sets
                // agentId, operations that check for acceptance are still discarded.
                checkSdkVersion();
            } catch (RemoteException e) {
                mServiceListener.onServiceTerminated();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName pClassName) {
            MagnetLogger.d(TAG, "Lost connection with the Service");
            // A disconnect clears the service messenger and the local name but keeps agentId and
            // all listener maps. Pending transactions with listeners then end through their
            // timeouts.
            mServiceConnected = false;
            mService = null;
            mLocalName = null;
            mServiceListener.onServiceTerminated();
        }

        protected void checkSdkVersion() throws RemoteException {
            // The handshake is sent only once init has created the reply messenger. It sends the
            // first entry of the supported version array and the current interface name as message
            // 1.
            if (mMessenger != null) {
                Bundle data = new Bundle();
                data.putInt("sdk_version", ServiceConstants.SUPPORTED_SDK_VERSIONS[0]);
                data.putString("net_interface",NetworkInterfaceManager.getNetIfaceName());
                sendMessageToService(1, data);
            }
        }
    };

    /**
     * Sends unregister message to the service
     * It cancels all notifications to this agent related to channel events
     */
    private void unRegisterOnService() {
        try {
            MagnetLogger.d(TAG, "unRegisterOnService(): No more channel notifications will be received");
            // Sends code 5 with no bundle. If the send throws RemoteException, the listener hears
            // onServiceTerminated.
            sendMessageToService(5, null);
        } catch (RemoteException e) {
            mServiceListener.onServiceTerminated();
        }
    }

    @Override
    public boolean releaseService() {
        MagnetLogger.d(TAG, "releaseService() entered");
        // Unregistration is attempted first, even when not bound; in that case
        // sendMessageToService only logs.
        unRegisterOnService();

        /* Best effort attempt to unbind from the MagnetService */
        boolean ret = false;
        try {
            // With no context, control reaches the same catch as unbinding a connection that is
            // not registered, which Android reports with IllegalArgumentException, and false is
            // returned.
            if (mContext == null) {
                MagnetLogger.d(TAG, "releaseService(): mContext == null");
                throw new IllegalArgumentException();
            }

            mContext.unbindService(mServiceConnection);
            // The connection flag and the context are reset only after a successful unbind.
            mServiceConnected = false;
            mContext = null;
            MagnetLogger.d(TAG, "releaseService(): Service unbound.");
            ret = true;
        } catch (IllegalArgumentException e) {
            MagnetLogger.d(TAG, "releaseService(): Service already unbound.");
        }

        return ret;
    }

    /**
     * A null value means the argument was not given and passes; only empty strings fail. For
     * example, (null, null) is valid, while ("", "room") is not.
     */
    private boolean validParams(String destination, String channel) {
        if (channel != null && channel.isEmpty()) {
            return false;
        }
        if (destination != null && destination.isEmpty()) {
            return false;
        }

        return true;
    }

    @Override
    public void shareFile(String destination, String channel, String type, String path,
            String exchangeId, MagnetListener listener, long timeoutMsec) {
        int tId;
        // Before acceptance the call only logs and returns, so the listener is never called, not
        // even with a timeout.
        if (agentId == AGENT_NOT_ACCEPTED) {
            Log.w(TAG, "Agent NOT Accepted, shareFile(" +destination + ", " + channel+ ", " + type + ") discarded");
            return;
        }
        if (!validParams(destination, channel)) {
            throw new IllegalArgumentException("Given arguments are not valid");
        }
        // Unlike destination and channel, the exchange id may be neither null nor empty.
        if(exchangeId==null || exchangeId.isEmpty()){
            throw new IllegalArgumentException("Given arguments are not valid");
        }

        // The timeout is scheduled before sending and the listener is stored after. When the
        // caller is on the handler's thread, both happen before any reply can be processed.
        tId = getTransactionId();
        if (listener != null) {
            scheduleTransactionCheck(tId);
        }
        Bundle data = new Bundle();
        data.putInt("trans_id", tId);
        data.putString("destination", destination);
        data.putString("channel", channel);
        data.putString("type", type);
        data.putString("path", path);
        data.putString("exchange_id", exchangeId);
        // A value of -1 comes from the shorter overload and is sent unchanged.
        data.putLong("accept_timeout", timeoutMsec);

        try {
            sendMessageToService(30, data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }

        if (listener != null) {
            // The listener is stored even when the send failed or no service was bound; in those
            // cases it receives onFailure(-4) after ten seconds.
            mListeners.put(tId, listener);
        }
    }

    @Override
    public void shareFile(String destination, String channel, String type, String path,
            String exchangeId, MagnetListener listener) {
        // Delegates with -1 as the accept timeout.
        this.shareFile(destination, channel, type, path, exchangeId, listener, -1);
    }

    @Override
    public void acceptFile(String coreTransactionId, long chunkTimeoutMsec, int chunkRetries,
            long chunkSize) {
        if (agentId == AGENT_NOT_ACCEPTED) {
            Log.w(TAG, "Agent NOT accepted acceptFile(" +coreTransactionId + ")");
            return;
        }

        // No listener, timeout or transaction id is attached. A null or empty id is not checked
        // here, unlike in rejectFile.
        Bundle data = new Bundle();
        data.putString("trans_id", coreTransactionId);
        data.putLong("chunk_timeout",chunkTimeoutMsec);
        data.putInt("chunk_retries",chunkRetries);
        data.putLong("chunk_size",chunkSize);

        try {
            sendMessageToService(40, data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
    }

    @Override
    public void acceptFile(String coreTransactionId, long chunkTimeoutMsec, int chunkRetries) {
        // Each shorter overload fills its unspecified parameters with -1.
        acceptFile(coreTransactionId, chunkTimeoutMsec, chunkRetries, -1);
    }

    @Override
    public void acceptFile(String coreTransactionId, long chunkTimeoutMsec) {
        acceptFile(coreTransactionId, chunkTimeoutMsec, -1, -1);
    }

    @Override
    public void acceptFile(String coreTransactionId) {
        acceptFile(coreTransactionId, -1, -1, -1);
    }

    /**
     * Shared by rejectFile and the public cancelFile. Each caller sets one of the two ids, and the
     * other goes out as null.
     */
    private void cancelFile(String exchangeId, String coreTransactionId) {
        if (agentId == AGENT_NOT_ACCEPTED) {
            Log.w(TAG, "Agent NOT accepted cancelFile(" +coreTransactionId + ")");
            return;
        }

        Bundle data = new Bundle();
        data.putString("exchange_id", exchangeId);
        data.putString("trans_id", coreTransactionId);
        try {
            sendMessageToService(41, data);
        } catch(RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
    }

    @Override
    public void rejectFile(String coreTransactionId) {
        if (agentId == AGENT_NOT_ACCEPTED) {
            Log.w(TAG, "Agent NOT accepted rejectFile(" +coreTransactionId + ")");
            return;
        }
        if(coreTransactionId == null || coreTransactionId.isEmpty()){
            throw new IllegalArgumentException("Given arguments are not valid");
        }

        cancelFile(null, coreTransactionId);
    }

    @Override
    public void cancelFile(String exchangeId){
        if (agentId == AGENT_NOT_ACCEPTED) {
            Log.w(TAG, "Agent NOT accepted cancelFile(" +exchangeId + ")");
            return;
        }
        if(exchangeId == null || exchangeId.isEmpty()){
            throw new IllegalArgumentException("Given arguments are not valid");
        }

        cancelFile(exchangeId, null);
    }

    /**
     * Sends a data packet to a destination and/or a channel.
     *
     * @param destination A destination nodename or peername
     * @param channel Channel name or global channel
     * @param type Message importance or category
     * @param payload Byte stream
     * @param listener MagnetListener interface for response
     */
    @Override
    public void sendData(String destination, String channel, String type,
            List<byte[]> payload, MagnetListener listener){
        int tId;
        // Like shareFile, the call logs and returns before acceptance, and no timeout is
        // scheduled.
        if (agentId == AGENT_NOT_ACCEPTED) {
            Log.w(TAG, "Agent NOT Accepted, sendData(" + destination
                    + ", " + channel + ", " + type + ") discarded");
            return;
        }

        if (!validParams(destination, channel)) {
            throw new IllegalArgumentException(
                    "Given arguments are not valid");
        }

        Bundle data = new Bundle();
        // A transaction id is taken and its timeout scheduled before the payload is packed and
        // sent.
        tId = getTransactionId();
        if (listener != null) {
            scheduleTransactionCheck(tId);
        }

        data.putInt("trans_id", tId);
        data.putString("destination", destination);
        data.putString("channel", channel);
        data.putString("type", type);
        // MagnetUtils writes the payload list into the same bundle as the addressing fields.
        MagnetUtils.putByteArrayListOnBundle(payload, data);

        try {
            sendMessageToService(31, data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }

        if (listener != null) {
            // The listener is stored after the send, so it times out with -4 if the service was
            // unreachable.
            mListeners.put(tId, listener);
        }
    }

    @Override
    public void registerPublicChannelListener(ChannelListener listener) {
        // The public channel is kept under the fixed key "Chord", the key the handler and
        // getConnectedNodes also use. Registering again replaces the old listener.
        mChannelListeners.put("Chord", listener);
    }

    @Override
    public void unregisterPublicChannelListener(){
        mChannelListeners.remove("Chord");
    }

    @Override
    public String getUniqueChannelId() {
        // 256 random bits in base 32 give at most 52 characters, and fewer when the top bits are
        // zero.
        return new BigInteger(256, random).toString(32);
    }

    @Override
    public String getLocalName() {
        // Returns null until connectivity is reported, and again after connectivity or the service
        // is lost.
        return mLocalName;
    }

    @Override
    public void getJoinedChannels(ChannelListListener listener) {
        int tId;
        // A null listener returns before any transaction id is used. There is no acceptance check,
        // so before acceptance the id is built from -1; for example, counter 1 gives -9999999.
        if (listener == null) {
            MagnetLogger.d(TAG, "getJoinedChannels() given ChannelListListener is null, ignoring it.");
            return;
        }

        tId = getTransactionId();
        if (listener != null) {
            scheduleTransactionCheck(tId);
        }

        // The listener is stored before sending, so both the reply and the timeout can find it.
        mListeners.put(tId,listener);

        Bundle data = new Bundle();
        data.putInt("trans_id", tId);

        try {
            sendMessageToService(7, data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
    }

    /**
     * Allows the caller to get the list of connected nodes
     * from a channel
     *
     * @param channel
     *            channel name, or null for the public channel
     * @param listener
     *            NodeListListener interface for response
     */
    @Override
    public void getConnectedNodes(String channel, NodeListListener listener) {
        int tId;
        // Null selects the public channel, while an empty name throws.
        if(channel!=null && channel.isEmpty()){
            throw new IllegalArgumentException("Given arguments are not valid");
        }
        if (channel == null) {
            channel = "Chord";
        }

        try {
            // There is no acceptance check here. A null listener still sends the request, but the
            // handler drops its reply.
            tId = getTransactionId();
            if (listener != null) {
                scheduleTransactionCheck(tId);
                mListeners.put(tId,listener);
            }

            Bundle data = new Bundle();
            data.putInt("trans_id", tId);
            data.putString("channel", channel);

            sendMessageToService(6, data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
    }

    /**
     * Registers the listener for a channel and asks the service to join it
     * once the agent has been accepted.
     *
     * @param channel
     *            A channel name
     * @param listener
     *            A ChannelListener object
     */
    @Override
    public void joinChannel(String channel, ChannelListener listener) {
        if(channel==null || channel.isEmpty()){
            MagnetLogger.d(TAG, "joinChannel() channel cannot be an empty string");
            throw new IllegalArgumentException("Given arguments are not valid");
        }

        // The listener is stored before the acceptance check, so that a later connectivity message
        // can send this join through joinAllChannels.
        mChannelListeners.put(channel, listener);

        if (agentId == AGENT_NOT_ACCEPTED) {
            Log.w(TAG, "Agent still NOT Accepted, joinChannel(" +channel + ") discarded");
            return;
        }

        try {
            Bundle data = new Bundle();
            data.putString("channel", channel);
            // Only the channel name is sent. The handler's channel-joined case then fetches the
            // members.
            sendMessageToService(20, data);
            MagnetLogger.d(TAG, "joinChannel() sent to the service: " + channel);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
    }

    private void joinAllChannels() {
        // Walks every registered channel name through the live key view of the concurrent map.
        Set<String> channels = mChannelListeners.keySet();
        Iterator<String> iterator = channels.iterator();
        while (iterator.hasNext()) {
            /* The public Chord channel is skipped */
            String channel = iterator.next();
            if (channel == "Chord") {
                continue;
            }
            // agentId does not change during the loop, so the first failed acceptance check ends
            // the whole pass.
            if (agentId != AGENT_NOT_ACCEPTED){
                try {
                    Bundle data = new Bundle();
                    data.putString("channel", channel);
                    sendMessageToService(20, data);
                    MagnetLogger.d(TAG, "joinAllChannels() on: " + channel);
                } catch (RemoteException e) {
                    Log.w(TAG, "Magnet service is not responding");
                }
            } else {
                Log.w(TAG, "Agent NOT Accepted, joinAllChannels(" +channel + ") discarded");
                break;
            }
        }
    }

    @Override
    public void leaveChannel(String channel) {
        if (agentId == AGENT_NOT_ACCEPTED) {
            Log.w(TAG, "Agent NOT Accepted, joinAllChannels(" +channel + ") discarded");
            return;
        }
        if(channel==null || channel.isEmpty()){
            throw new IllegalArgumentException("Given arguments are not valid");
        }

        try {
	     // The local node list and listener are dropped before the leave is sent, so the handler
	     // ignores later events for this channel even if sending fails.
	     mNodeInfo.remove(channel);
            mChannelListeners.remove(channel);
            Bundle data = new Bundle();
            data.putString("channel", channel);
            sendMessageToService(21, data);
            MagnetLogger.d(TAG, "leaveChannel() on: " + channel);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
    }

    private static String createNodename(String hostName, int portNumber) {
        Inet4Address inetAddress;
        try {
            // getByName may look up a host name. An unresolvable name returns null, while a
            // resolved IPv6 address fails the cast with a ClassCastException that is not caught
            // here.
            inetAddress = (Inet4Address) InetAddress.getByName(hostName);
        } catch (UnknownHostException e) {
            return null;
        }

        byte[] bs = inetAddress.getAddress();
        int b0 = bs[0] & 0xFF;
        int b1 = bs[1] & 0xFF;
        int b2 = bs[2] & 0xFF;
        int b3 = bs[3] & 0xFF;

        // The long mask keeps the value unsigned. For example, 192 shifted left by 24 is a
        // negative int, and masking restores 3221225472.
        long ulongAddr = (b0 << 24 | b1 << 16 | b2 << 8 | b3) & 0xFFFFFFFFL;
        return String.format("%010d-%05d", ulongAddr, portNumber);
    }

    /**
     * Discovers a single Magnet node based on its IP address.
     *
     * @param ipAddress
     *            IP address to be discovered, eg. "192.168.1.55"
     * @param port
     *            Port utilized on the remote node
     * @param monitorNode
     *            Whether the service should monitor the node
     * @return the nodename derived from the address and port, or null if the address is unknown
     */
    @Override
    public String discoverNode(String ipAddress, int port, boolean monitorNode) {
        try {
            Bundle data = new Bundle();
            data.putString("node_ip", ipAddress);
            data.putInt("node_port", port);
            data.putBoolean("monitor_node", monitorNode);
            // The request is sent with no acceptance check. The returned name is computed locally,
            // not taken from a reply, so it is returned even when the service is unreachable.
            sendMessageToService(1000, data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }

        return createNodename(ipAddress, port);
    }

    @Override
    public void undiscoverNode(String ipAddress, int port) {
        // The service is addressed by the derived name, so the address and port must match those
        // given to discoverNode to produce the same name.
        String nodename =  createNodename(ipAddress, port);
        if(nodename == null) {
           Log.w(TAG, "createNodename return null");
           return;
        }

        try {
            Bundle data = new Bundle();
            data.putString("rem_nodename", nodename);
            sendMessageToService(1001, data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }

    }

    /**
     * Allows the use of UDP for network discovery
     *
     * @param value
     *            If true, UDP will be used during discovery
     */
    @Override
    public void useUdpDiscovery(boolean value) {
        // Like the other settings calls, this sends a single value with no acceptance check, no
        // transaction id and no reply handling.
        try {
            Bundle data = new Bundle();
            data.putBoolean("use_udp_discovery", value);
            sendMessageToService(1002, data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
    }

    /**
     * If true, will monitor for node expiration
     *
     * @param value
     *            A boolean indicating on/off for node liveness
     */
    @Override
    public void useNodeExpiry(boolean value) {
        try {
            Bundle data = new Bundle();
            data.putBoolean("node_expiry", value);
            sendMessageToService(1004, data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
    }

    /**
     * Sets a custom value for the liveness timeout
     *
     * @param value
     *            A long integer (in miliseconds)
     */
    @Override
    public void setLivenessTimeout(long value) {
        try {
            Bundle data = new Bundle();
            // The value is passed as given, with no range check.
            data.putLong("liveness_value", value);
            sendMessageToService(1003, data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
    }

    /**
     * Sets a property value on the service.
     *
     * @param key
     *            Key name of the property
     * @param value
     *            The content to be associated to the key
     * @param listener
     *            Not used
     */
    @Override
    public void setProperty(String key, byte[] value, MagnetListener listener) {
        // The listener is neither stored nor called, and no transaction id is sent, so no result
        // or timeout reaches it.
        if (key == null || key.isEmpty() || value == null) {
            throw new IllegalArgumentException("Given arguments are not valid");
        }

        Bundle data = new Bundle();
        data.putString("prop_key", key);
        data.putByteArray("prop_value", value);
        try {
            sendMessageToService(8, data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
    }

    @Override
    public void getProperty(String key, PropertyListener listener) {
        // A null nodename means the request carries no rem_nodename key.
        this.getProperty(key, null, listener);
    }

    /**
     * Retrieves a property value from the service.
     *
     * @param key
     *            Key name of the requested property
     * @param nodename
     *            destination nodename or null if using all available nodes
     * @param listener
     *            A PropertyListener that will receive the asynchronous response from the service
     */
    @Override
    public void getProperty(String key, String nodename, PropertyListener listener) {
        int tId;

        // Unlike setProperty, this method does not validate the key.
        tId = getTransactionId();
        if(listener != null){
            scheduleTransactionCheck(tId);
            // The handler's property-reply case matches the answer by this id and removes the
            // entry.
            mListeners.put(tId,listener);
        }

        Bundle data = new Bundle();
        data.putInt("trans_id", tId);
        data.putString("prop_key", key);
        if (nodename != null) {
            data.putString("rem_nodename", nodename);
        }

        try {
            sendMessageToService(9, data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
    }
    /**
     * Turns the use of properties on the service on or off
     * @param value Whether properties are used
     */
    @Override
    public void setUseProperties(boolean value) {
        Bundle data = new Bundle();
        data.putBoolean("prop_onoff", value);
        try {
            sendMessageToService(12, data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
    }

    @Override
    public ArrayList<NetInterfaceInfo> getNetIfaceList() {
        // The list is read again from NetworkInterfaceManager on every call and kept in
        // mNetIfaceList, which nothing else here reads.
        mNetIfaceList = mNetIfaceManager.getNetInterfaceList();
        return mNetIfaceList;
    }

    @Override
    public NetInterfaceInfo getActiveNetIface() {
        // This value is set only by the handler's network-interface message, so it stays null
        // until the service sends one.
        return mActiveNetIface;
    }


    @Override
    public void setNetIface(String netIfaceName) {
        Log.d(TAG, "setNetIface : " + netIfaceName);
        // The name is stored statically in NetworkInterfaceManager and sent in the version
        // handshake, so it takes effect with the next connection.
        NetworkInterfaceManager.setNetIfaceName(netIfaceName);
    }

    /**
     * Sends the specified message with the data inside the bundle to the MagnetService.
     *
     * @param what Message to be sent
     * @param data Bundle containing the data to be used on the message handling by the MagnetService
     */
    private void sendMessageToService(int what, Bundle data) throws RemoteException {
        // Without a bound service the message is only logged. No exception reaches the caller, so
        // a stored listener later receives the timeout failure.
        if (mService != null) {
            Message msg = Message.obtain(null, what);
            // replyTo lets the service answer into GenericHandler through mMessenger.
            msg.replyTo = mMessenger;
            if (data != null) {
                msg.setData(data);
            }
            mService.send(msg);
        } else {
            Log.w(TAG, "Service not bound while trying to send a message");
        }
    }

    /**
     * Returns a globally unique transaction Identifier
     *
     * @return An int containing an unique identifier
     */
    private int getTransactionId()
    {
        // The agent id is placed above a per-agent counter: agent 3 with counter 5 gives 30000005.
        // The counter is post-incremented, so the first id uses 1. int arithmetic wraps once
        // agentId reaches 215.
        int transactionId = agentId * AGENT_ID_MASK + transactionID++;
        return transactionId;
    }

    /**
     * Timeout monitor for transactions
     * This method checks if an operation timed out and calls the associated
     * listener's onFailure with the timeout error code (-4)
     *
     * @param transactionId An int containing an unique identifier for the requested transaction
     */
    private void scheduleTransactionCheck(final int transactionId) {
        // Runs on mHandler after ten seconds. If a reply has already removed the listener it does
        // nothing; otherwise it removes the listener and reports -4.
        Runnable runnable = new Runnable() {
            public void run() {
                MagnetListener listener = (MagnetListener) mListeners.get(transactionId);
                if (listener != null) {
                    mListeners.remove(transactionId);
                    listener.onFailure(-4);
                }
            }
        };
        // mHandler is assigned only during init, so any transaction with a listener needs
        // initService to have run first.
        mHandler.postDelayed(runnable, TRANSACTION_TIMEOUT);
    }

    @Override
    public String  getNodeIp(String channel, String nodename) {
		String nodeIP = null;
		// Null or empty arguments only produce a log line, and null is returned.
		if(null == channel || channel.isEmpty() || null == nodename || nodename.isEmpty())
		{
			Log.d(TAG, "getNodeIp() (null == channel) !!!!!");
		} else {
			// Only node names seen in join events for this channel can be found, and the IP
			// returned is the one that event carried.
			ArrayList<NodeInfo> NodeList = mNodeInfo.get(channel);
			if ((null == NodeList) || (NodeList.size() < 1))
		    {
				Log.d(TAG, "getNodeIp() NodeList Empty !!!!!!!!!!!!!!!");
		    } else {
		    Log.d(TAG, "getNodeIp() : channel - " + channel + ", NodeList.size - " + NodeList.size());
			for (int tmpInt = 0; tmpInt < NodeList.size(); tmpInt ++)
			{
				Log.d(TAG, "getNodeIp() : channel - " + channel + ", nodename - " + NodeList.get(tmpInt).nodeName + ", ip - " + NodeList.get(tmpInt).nodeIP);
			    if(nodename.equals(NodeList.get(tmpInt).nodeName)) {
					nodeIP = NodeList.get(tmpInt).nodeIP;
					Log.d(TAG, "getNodeIp() : " + NodeList.get(tmpInt).nodeIP );
					break;
			    }
			    // The not-found message is logged on the last pass without a match, and the result
			    // stays null.
			    if(tmpInt == (NodeList.size() - 1)){
						Log.d(TAG, "getNodeIp() - " + nodename + "Not Exist !!!!!!!!!");
				}
			}
		 }
	   }
		return nodeIP;
   }

    /**
     * Pairs a node name with the IP from its join event; it is an inner, non-static class.
     */
    class NodeInfo {
    String nodeName;
    String nodeIP;

    NodeInfo(String name, String ip) {
    	nodeName = name;
	nodeIP = ip;
      }
    }
}
