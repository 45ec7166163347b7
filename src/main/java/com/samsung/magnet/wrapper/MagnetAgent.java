/*
 * Declares what an application asks of the Magnet service: setup and release, channel membership,
 * sending data and files, accepting or refusing incoming files, discovery and liveness settings,
 * properties and network interfaces. Answers and events come back through the nested listener
 * interfaces rather than return values, except for the few getters that return directly.
 */
package com.samsung.magnet.wrapper;

import android.content.Context;

import com.samsung.magnet.network.NetInterfaceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Magnet wrapper: what an application uses to reach the MagnetService, and the listeners it
 * hears back on.
 */
public interface MagnetAgent {

    /**
     * The listener given here receives the service-wide events declared in MagnetServiceListener.
     */
    void initServiceWithCustomAction(String customAction, Context context, MagnetServiceListener listener);

    void initService(Context context, MagnetServiceListener listener);

    boolean releaseService();

    /**
     * cancelFile takes this same exchangeId, and ChannelListener reports it back in onChunkSent
     * and onFileSent.
     */
    void shareFile(String destination, String channel, String type, String path, String exchangeId,
            MagnetListener listener, long timeoutMsec);

    void shareFile(String destination, String channel, String type, String path, String exchangeId,
            MagnetListener listener);

    /**
     * coreTransactionId is the value ChannelListener.onFileNotified delivers; the shorter
     * overloads drop the chunk size, then the retry count, then the chunk timeout.
     */
    void acceptFile(String coreTransactionId, long chunkTimeoutMsec, int chunkRetries, long chunkSize);

    void acceptFile(String coreTransactionId, long chunkTimeoutMsec, int chunkRetries);

    void acceptFile(String coreTransactionId, long chunkTimeoutMsec);

    void acceptFile(String coreTransactionId);

    void rejectFile(String coreTransactionId);

    void cancelFile(String exchangeId);

    /**
     * The payload has the same shape that ChannelListener.onDataReceived hands to the receiving
     * side.
     */
    void sendData(String destination, String channel, String type, List<byte[]> payload, MagnetListener listener);

    void registerPublicChannelListener(ChannelListener listener);

    void unregisterPublicChannelListener();

    String getUniqueChannelId();

    String getLocalName();

    void getJoinedChannels(ChannelListListener listener);

    void getConnectedNodes(String channel, NodeListListener listener);

    void joinChannel(String channel, ChannelListener listener);

    void leaveChannel(String channel);

    String discoverNode(String ipAddress, int port, boolean monitorNode);

    void undiscoverNode(String ipAddress, int port);

    void useUdpDiscovery(boolean value);

    void useNodeExpiry(boolean value);

    void setLivenessTimeout(long value);

    /**
     * The listener is a bare MagnetListener, so a successful set has no callback declared here.
     */
    void setProperty(String key, byte[] value, MagnetListener listener);

    void getProperty(String key, PropertyListener listener);

    /**
     * PropertyListener.onResult echoes nodename and key, so one listener can tell several answers
     * apart.
     */
    void getProperty(String key, String nodename, PropertyListener listener);

    void setUseProperties(boolean value);

    ArrayList<NetInterfaceInfo> getNetIfaceList();

    NetInterfaceInfo getActiveNetIface();

    void setNetIface(String netIfaceName);

    String getNodeIp(String channel, String nodename);

    /**
     * Its callbacks come as the pairs peers and no peers, Wi-Fi and no Wi-Fi, plus termination,
     * invalid SDK and service-not-found reports.
     */
    interface MagnetServiceListener {
        void onMagnetPeers();

        void onMagnetNoPeers();

        void onWifiConnectivity();

        void onNoWifiConnectivity();

        void onServiceTerminated();

        void onInvalidSdk();

        void onServiceNotFound();
    }

    /**
     * Handles both directions on a channel: events about incoming data and files carry origin,
     * those about outgoing files carry destination.
     */
    interface ChannelListener {
        void onJoinEvent(String nodename, String channel);

        void onLeaveEvent(String nodename, String channel);

        void onDataReceived(String origin, String channel, String type, List<byte[]> payload);

        /**
         * The coreTransactionId delivered here is what acceptFile and rejectFile take to answer
         * this file.
         */
        void onFileNotified(String origin, String channel, String originalName, String hash, String type,
                String exchangeId, long fileSize, String coreTransactionId);

        void onChunkReceived(String origin, String channel, String originalName, String hash, String type,
                String exchangeId, long fileSize, long offset);

        void onFileReceived(String origin, String channel, String originalName, String hash, String type,
                String exchangeId, long fileSize, String path);

        void onFileFailed(String origin, String channel, String originalName, String hash, String exchangeId,
                int reason);

        void onChunkSent(String destination, String channel, String filename, String hash, String type,
                String exchangeId, long fileSize, long offset, long chunkSize);

        void onFileSent(String destination, String channel, String filename, String hash, String type,
                String exchangeId, long fileSize);
    }

    /**
     * Every listener kept by a transaction id is one of these, so a timeout reaches onFailure.
     */
    interface MagnetListener {
        void onFailure(int reason);
    }

    interface NodeListListener extends MagnetListener {
        void onResult(String channel, List<String> nodes);
    }

    interface PropertyListener extends MagnetListener {
        void onResult(String nodename, String key, byte[] value);
    }

    interface ChannelListListener extends MagnetListener {
        void onResult(ArrayList<String> channels);
    }
}
