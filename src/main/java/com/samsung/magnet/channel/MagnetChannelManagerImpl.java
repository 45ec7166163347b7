/*
 * Bridges a mesh messaging core and the app's listeners. Core events arrive on mMeshReceiver, are
 * reposted to mHandler, and then fan out to every registered MagnetChannelCallback. Commands such
 * as core start and stop, accept, reject, cancel and leave are also posted, so they run in post
 * order on the handler's thread. The manager keeps channel objects by name, a temp folder for
 * incoming files, a peer count for the "Chord" channel and the sizes of incoming files by hash.
 * The constructor prepares the temp folder and queues receiver registration; createCore then
 * starts the core and marks connectivity.
 */
package com.samsung.magnet.channel;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.samsung.magnet.MeshMessaging;
import com.samsung.magnet.constants.ServiceConstants.ServiceEvent;
import com.samsung.magnet.log.MagnetLogger;
import com.samsung.magnet.network.NetInterfaceInfo;
import com.samsung.magnet.network.NetworkInterfaceManager;
import com.samsung.magnet.utils.MagnetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MagnetChannelManagerImpl implements MagnetChannelManager {

    private static final String TAG = "MagnetChannelManager";
    /**
     * Static, so every instance of this class drives the same core object, and onDestroy or
     * destroyCore on any instance tears it down for all of them.
     */
    private static MeshMessaging mMeshMessaging = new MeshMessaging();
    /**
     * Each notify method walks this list with a for-each loop, so a callback must not add or
     * remove callbacks while it is being invoked, or the loop throws
     * ConcurrentModificationException.
     */
    private final List<MagnetChannelCallback> mCallBacks = new ArrayList<MagnetChannelCallback>();
    /**
     * At most one channel object per name: joinChannel creates it lazily, leaveChannel removes it
     * on the handler thread, and rejoinChannels replaces it.
     */
    private final Map<String, MagnetChannel> mChannels = new HashMap<String, MagnetChannel>();
    /**
     * A Handler built with no Looper argument binds to the constructing thread's looper, so every
     * posted Runnable and every notify call runs there.
     */
    private final Handler mHandler = new Handler();
    private File mTmpDirectory;
    /**
     * Set true at the end of createCore's posted task and false as soon as destroyCore is called;
     * gates the LISTENING event and channel re-joins, and is handed to new channels.
     */
    private boolean mConnectivity;
    private final static String TMP_DIR = ".magnet_tmp_dir";
    /**
     * Number of nodes joined on "Chord" minus those that left; PEERS fires on the step from 0 to
     * 1, NO_PEERS on the step back to 0, and destroyCore resets it.
     */
    private int nodeCount = 0;
    /**
     * Sizes of incoming files by hash, kept from their notification because the core's chunk
     * events carry no total size.
     */
    private final Map<String, Long> mFileSizes = new HashMap<String, Long>();

    /**
     * Every callback here except onError, which does nothing, posts its work to mHandler, so
     * listeners and the shared state in mFileSizes and nodeCount are only touched on the handler
     * thread.
     */
    private final MeshMessaging.MeshMessageReceiver mMeshReceiver = new MeshMessaging.MeshMessageReceiver() {

        public void onError(final String errorMessage) {
        }

        @Override
        public void onConnectedNodes(final int transactionId, final String fromChannel, final String[] nodes) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MagnetLogger.d(TAG, "onConnectedNodes from " + fromChannel);
                    notifyConnectedNodes(transactionId, fromChannel, nodes);
                }
            });
        }

        @Override
        public void onData(final String fromNode, final String fromChannel, final String mimeType, final byte[][] rawData) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyData(fromNode, fromChannel, mimeType, rawData);
                }
            });
        }

        @Override
        public void onFileNotify(final String tmpPath, final String fromNode, final String fromChannel, final String mimeType, final String hash, final String originalName, final long fileSize, final String tmpPath1) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The size is stored so that later chunk events for this hash can report it;
                    // the hash is passed as the hash, the exchange id and the core transaction id
                    // alike.
                    mFileSizes.put(hash, fileSize);
                    notifyFile(fromNode, fromChannel, originalName, hash, hash, mimeType, fileSize, hash);
                }
            });
        }

        @Override
        public void onFileChunk(final String tmpPath, final String hash, final String originalName, final String fromNode, final String fromChannel, final String mimeType, final long offset, final long chunkSize) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Chunks for a hash with no stored size, because it was never notified or has
                    // already completed or failed, are dropped without any callback.
                    Long fileSize = mFileSizes.get(hash);
                    if (fileSize != null) {
                        // The value reported as the offset is the end of this chunk: a chunk at
                        // offset 4096 of size 1024 reports 5120 bytes received.
                        notifyFileChunk(fromNode, fromChannel, originalName, hash, hash, mimeType, fileSize, offset + chunkSize);
                    }
                }
            });
        }

        @Override
        public void onFileComplete(final String tmpPath, final String hash, final String originalName, final String fromNode, final String fromChannel, final String mimeType, final long fileSize, final String tmpPath1) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The entry is dropped so the map does not keep finished transfers; the first
                    // temp path argument is the one passed on as the file's location.
                    mFileSizes.remove(hash);
                    notifyFileReceived(fromNode, fromChannel, originalName, hash, hash, mimeType, tmpPath, fileSize);
                }
            });
        }

        @Override
        public void onFileChunkSent(final String path, final String hash, final String filename, final String toNode, final String toChannel, final String mimeType,
                final long offset, final long chunkSize, final long fileSize) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Unlike the received-chunk path, the raw offset and chunk size are passed
                    // through separately.
                    notifyChunkSent(toNode, toChannel, filename, hash, hash, mimeType, fileSize, offset, chunkSize);
                }
            });
        }

        @Override
        public void onFileCompleteSent(final String path, final String hash, final String filename, final String toNode, final String toChannel, final String mimeType, final long fileSize) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyFileSent(toNode, toChannel, filename, hash, hash, mimeType, fileSize);
                }
            });
        }

        @Override
        public void onFileFailed(final String fromNode, final String fromChannel, final String mimeType, final String hash, final String originalName, final int reason) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the size here makes any late chunk event for this hash a no-op.
                    mFileSizes.remove(hash);
                    notifyFileFailed(fromNode, fromChannel, originalName, hash, hash, reason);
                }
            });
        }

        @Override
        public void onMeshEvent(final MeshMessaging.MeshEvent e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // joinChannel creates the "Chord" channel on the first LISTENING; on later
                    // ones it only returns the existing object, because "Chord" is never re-posted
                    // to the core.
                    if (e.equals(MeshMessaging.MeshEvent.LISTENING)) {
                        MagnetLogger.d(TAG,"LISTENING event received from core");
                        joinChannel("Chord");
                        // mConnectivity is already true here after createCore, because its flag is
                        // set inside a task that was queued before this Runnable.
                        if(mConnectivity)
                            notifyEvent(mMeshMessaging.getName(), ServiceEvent.LISTENING, "Chord");
                    } else if (e.equals(MeshMessaging.MeshEvent.APPEARED)) {
                        // APPEARED and DISAPPEARED are only logged; listeners get nothing for
                        // them.
                        MagnetLogger.d(TAG,"APPEARED event received from core");
                    } else if(e.equals(MeshMessaging.MeshEvent.DISAPPEARED)) {
                        MagnetLogger.d(TAG,"DISAPPEARED event received from core");
                    }
                }
            });
        }

        @Override
        public void onNodeJoined(final String fromNode, final String fromChannel) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MagnetLogger.d(TAG,"Node " + fromNode + " JOIN at channel " + fromChannel);
                    if (fromChannel.equals("Chord")) {
                        // The check comes before the increment, so PEERS fires only for the first
                        // node on "Chord".
                        if (nodeCount == 0) {
                            notifyEvent(mMeshMessaging.getName(), ServiceEvent.PEERS, "Chord");
                        }
                        nodeCount++;
                    }
                    // JOIN is forwarded for every channel through the four-argument overload, with
                    // a null address.
                    notifyEvent(fromNode, ServiceEvent.JOIN, fromChannel, null);
                }
            });
        }

        @Override
        public void onNodeParted(final String fromNode, final String fromChannel) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MagnetLogger.d(TAG,"Node " + fromNode + " LEAVE at channel " + fromChannel);
                    // LEAVE is forwarded before the count drops; with two peers, the count goes 2
                    // to 1 with no extra event, then 1 to 0, which fires NO_PEERS.
                    notifyEvent(fromNode, ServiceEvent.LEAVE, fromChannel);
                    if(fromChannel.equals("Chord")) {
                        nodeCount--;
                        if(nodeCount == 0) {
                            notifyEvent(mMeshMessaging.getName(), ServiceEvent.NO_PEERS, "Chord");
                        }
                    }
                }
            });
        }

        public void onActiveNetIface(final String name, final String ip, final String mac) {
            // The log runs on the core's calling thread; only the listener notification is posted.
            MagnetLogger.d(TAG,"Network Interface Active");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setActivedNetIface(name, ip, mac);
                }
            });
        }
    };

    /**
     * Like the other notify methods, it calls listeners in the order they were registered.
     */
    protected void notifyData(String fromNode, String fromChannel, String mimeType, byte[][] rawData) {
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onDataReceived(fromNode, fromChannel, mimeType, rawData);
        }
    }

    protected void notifyFile(String fromNode, String fromChannel, String originalName, String hash, String exchangeId, String mimeType, long fileSize, String coreTransactionId) {
        MagnetLogger.d(TAG,"File notification received: " + fromNode + " " + fromChannel + " " + exchangeId);
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onFileNotified(fromNode, fromChannel, originalName, hash, exchangeId, mimeType, fileSize, coreTransactionId);
        }
    }

    protected void notifyFileChunk(String fromNode, String fromChannel, String originalName, String hash, String exchangeId, String mimeType, long fileSize, long offset) {
        MagnetLogger.d(TAG,"File chunk received: " + fromNode + " " + fromChannel + " " + exchangeId);
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onChunkReceived(fromNode, fromChannel, originalName, hash, exchangeId, mimeType, fileSize, offset);
        }
    }

    /**
     * The path comes before the size in this signature, but the callback takes the size first, so
     * the two are swapped when forwarded.
     */
    protected void notifyFileReceived(String fromNode, String fromChannel, String originalName, String hash, String exchangeId, String mimeType, String pathToFile, long fileSize) {
        MagnetLogger.d(TAG,"File completed received: " + fromNode + " " + fromChannel + " " + exchangeId);
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onFileReceived(fromNode, fromChannel, originalName, hash, exchangeId, mimeType, fileSize, pathToFile);
        }
    }

    protected void notifyFileFailed(String fromNode, String fromChannel, String originalName, String hash, String exchangeId, int reason) {
        MagnetLogger.d(TAG,"File failed received n: " + fromNode + " ch: " + fromChannel + " eId: " + exchangeId + " oN: " + originalName + " h: " + hash + " r: " + reason);
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onFileFailed(fromNode, fromChannel, originalName, hash, exchangeId, reason);
        }
    }

    protected void notifyChunkSent(String toNode, String toChannel, String filename, String hash, String exchangeId, String mimeType,
            long fileSize, long offset, long chunkSize) {
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onChunkSent(toNode, toChannel, filename, hash, exchangeId, mimeType, fileSize, offset, chunkSize);
        }
    }

    protected void notifyFileSent(String toNode, String toChannel, String filename, String hash, String exchangeId, String mimeType, long fileSize) {
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onFileSent(toNode, toChannel, filename, hash, exchangeId, mimeType, fileSize);
        }
    }

    protected void notifyEvent(String nodename, ServiceEvent e, String channel) {
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onEventReceived(nodename, e, channel);
        }
    }

    /**
     * Here it is only used for JOIN events, with a null address.
     */
    protected void notifyEvent(String nodename, ServiceEvent e, String channel, String ipAddr) {
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onEventReceived(nodename, e, channel, ipAddr);
        }
    }

    protected void notifyConnectedNodes(int transactionId, String fromChannel, String[] nodes) {
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onConnectedNodes(transactionId, fromChannel, nodes);
        }
    }

    /**
     * Called both from the receiver and from createCore, which reports the selected interface
     * before the core starts.
     */
    protected void setActivedNetIface(String name, String ip, String mac) {
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onActiveNetworkInterface(name, ip, mac);
        }
    }

    /**
     * Public and not posted, so the callbacks run on whatever thread calls it.
     */
    public void notifyShareFileReturn(int transactionId, String fromChannel, int ret) {
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onShareFileReturn(transactionId, fromChannel, ret);
        }
    }

    @Override
    public void onDestroy() {
        MagnetLogger.d(TAG,"Called onDestroy");
        // Clearing the handler with a null token drops every pending Runnable, including queued
        // notifications and queued commands such as an unfinished createCore.
        mHandler.removeCallbacksAndMessages(null);
        mMeshMessaging.onDestroy();
        // Deletes the folder itself, unlike destroyCore, which only empties it.
        deleteIncomingTmpFolder();
    }

    /*########################################
    #                                        #
    #                MagnetManager           #
    #                                        #
    ########################################*/

    @Override
    public void addMagnetChannelCallback(MagnetChannelCallback cb) {
        // No duplicate check, so a callback added twice is called twice per event; List.remove
        // takes out only the first occurrence.
        mCallBacks.add(cb);
    }

    @Override
    public void removeMagnetChannelCallback(MagnetChannelCallback cb) {
        mCallBacks.remove(cb);
    }

    public MagnetChannelManagerImpl(Context mContext) {
        MagnetLogger.d(TAG,"Called constructor");
        // The folder is prepared at once, but passing its path and the receiver to the core is
        // queued, so both happen after the constructor returns.
        mTmpDirectory = createTmpFolder();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMeshMessaging.setIncomingTempFolder(mTmpDirectory.getAbsolutePath());
                mMeshMessaging.setMeshMessageReceiver(mMeshReceiver);
            }
        });
    }

    private File createTmpFolder() {
        // The folder lives under the public Downloads directory of external storage.
        String magnetTmpDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath()
                + File.separator + TMP_DIR;
        File tmpFolder = new File(magnetTmpDir);
        // An existing folder is emptied rather than recreated, so leftovers from an earlier run
        // are gone before new transfers start.
        if (tmpFolder.exists()) {
            MagnetUtils.deleteAllContentsInDirectory(tmpFolder);
        } else {
            tmpFolder.mkdirs();
        }
        return tmpFolder;
    }

    /**
     * Keeps the folder so a later createCore can reuse it.
     */
    private void deleteIncomingTmpFiles() {
        MagnetUtils.deleteAllContentsInDirectory(mTmpDirectory);
    }

    private void deleteIncomingTmpFolder() {
        MagnetUtils.deleteAll(mTmpDirectory);
    }

    /*########################################
    #                                        #
    #                Core Comms              #
    #                                        #
    ########################################*/

    @Override
    public void createCore() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MagnetLogger.d(TAG,"createCore()");
                // If no interface info is found, listeners get no interface report and the core is
                // still created.
                NetInterfaceInfo info = NetworkInterfaceManager.getIfaceInfo(NetworkInterfaceManager.getNetIfaceName(), null);
                if (info != null) {
                    MagnetLogger.d(TAG,"Using selected network interface");
                    setActivedNetIface(info.name, info.ip, info.mac);
                }
                mMeshMessaging.onCreate();
                // Set after onCreate in the same task, so any core event posted during startup
                // sees the flag already true.
                mConnectivity = true;
            }
        });
    }

    @Override
    public void destroyCore() {
        // These are reset at once, before the posted teardown, so events still queued see no
        // connectivity, and the peer count restarts at zero.
        nodeCount = 0;
        mConnectivity = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MagnetLogger.d(TAG,"destroyCore()");
                mMeshMessaging.onDestroy();
                try {
                    // Blocks the handler thread for one second before the temp files are cleared,
                    // so nothing else posted runs during that time.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                deleteIncomingTmpFiles();
            }
        });
    }

    @SuppressWarnings("unused")
    @Override
    public void acceptFile(final String coreTransactionId, final long chunkTimeoutMsec, final int chunkRetries, final long chunkSize) {
        // Logged immediately; the core call itself runs later, on the handler thread.
        MagnetLogger.d(TAG,"File accepted " + coreTransactionId + " chunk timeout=[" + chunkTimeoutMsec + "] chunk retries=[" + chunkRetries + "] chunk size=[" + chunkSize + "]");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMeshMessaging.acceptFile(coreTransactionId, chunkTimeoutMsec, chunkRetries, chunkSize);
            }
        });
    }

    @SuppressWarnings("unused")
    @Override
    public void rejectFile(final String coreTransactionId) {
        MagnetLogger.d(TAG,"File rejected " + coreTransactionId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMeshMessaging.rejectFile(coreTransactionId);
            }
        });
    }

    @Override
    public void cancelFile(final String exchangeId) {
        MagnetLogger.d(TAG,"File canceled " + exchangeId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMeshMessaging.cancelFile(exchangeId);
            }
        });
    }

    @Override
    public MagnetChannel joinChannel(final String mChannel) {
        MagnetChannel channel;
        // The map is read and written on the caller's thread, while leaveChannel changes it on the
        // handler thread, so calls should come from that thread.
        if (!mChannels.containsKey(mChannel)) {
            // A new channel gets the connectivity value at the moment of creation.
            MagnetChannelImpl m = new MagnetChannelImpl(mMeshMessaging, mChannel, mConnectivity, mHandler, this);
            mChannels.put(mChannel, m);
            channel = m;
        } else {
            // An existing channel is re-joined on the core only when connected, and "Chord" is
            // never re-joined this way.
            if(!"Chord".equals(mChannel) && mConnectivity) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMeshMessaging.joinChannel(mChannel);
                    }
                });
            }

            channel = mChannels.get(mChannel);
        }
        return channel;
    }

    @Override
    public MagnetChannel getChannel(String mChannel) {
        // Null if the name was never joined or its leave task has already run.
        return mChannels.get(mChannel);
    }

    @Override
    public void leaveChannel(final String mChannel) {
        // Because removal is posted, getChannel can still return the channel until this task runs;
        // unknown names are ignored.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mChannels.containsKey(mChannel)) {
                    mChannels.get(mChannel).leaveChannel();
                    mChannels.remove(mChannel);
                }
            }
        });
    }

    @Override
    public void rejoinChannels() {
        MagnetLogger.d(TAG,"Rejoining all joined channels");
        // Replacing values for existing keys is not a structural change, so iterating the key set
        // stays valid; the old channel objects are dropped without leaveChannel being called.
        for (String mChannel : mChannels.keySet()) {
            MagnetChannel m = new MagnetChannelImpl(mMeshMessaging, mChannel, mConnectivity, mHandler, this);
            mChannels.put(mChannel, m);
        }
    }

    @Override
    public String getName() {
        // This and the following delegations call the core directly on the caller's thread,
        // without posting.
        return mMeshMessaging.getName();
    }

    @Override
    public void setLivenessTimeout(long timeoutMsec) {
        mMeshMessaging.setLivenessTimeout(timeoutMsec);
    }

    @Override
    public String discoverNode(String ip, int port, boolean monitorNode) {
        return mMeshMessaging.discoverNode(ip, port, monitorNode);
    }

    @Override
    public void undiscoverNode(String nodename) {
        mMeshMessaging.undiscoverNode(nodename);
    }

    @Override
    public void useUdpDiscovery(boolean value) {
        mMeshMessaging.useUdpDiscovery(value);
    }

    @Override
    public void useNodeExpiry(boolean value) {
        mMeshMessaging.useNodeExpiry(value);
    }
}
