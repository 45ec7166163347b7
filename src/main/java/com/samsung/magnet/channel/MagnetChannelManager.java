/*
 * Contract for the object that drives the mesh core. It creates and destroys the core, joins,
 * finds and leaves named channels, and answers incoming file offers. It also handles node
 * discovery and liveness settings, and reports core events to each registered
 * MagnetChannelCallback.
 */
package com.samsung.magnet.channel;

import com.samsung.magnet.constants.ServiceConstants.ServiceEvent;

/**
 * Drives the mesh core for the MagnetService and reports its events to the callbacks.
 */
public interface MagnetChannelManager {

    void onDestroy();

    void addMagnetChannelCallback(MagnetChannelCallback cb);

    void removeMagnetChannelCallback(MagnetChannelCallback cb);

    void createCore();

    void destroyCore();

    /**
     * Accepts or rejects a file offer, identified by the coreTransactionId that onFileNotified
     * reports.
     */
    void acceptFile(String coreTransactionId, long chunkTimeoutMsec, int chunkRetries, long chunkSize);

    void rejectFile(String coreTransactionId);

    void cancelFile(String exchangeId);

    MagnetChannel joinChannel(String channel);

    MagnetChannel getChannel(String channel);

    void leaveChannel(String channel);

    void rejoinChannels();

    String getName();

    void setLivenessTimeout(long timeoutMsec);

    String discoverNode(String ip, int port, boolean monitorNode);

    void undiscoverNode(String nodename);

    void useUdpDiscovery(boolean value);

    void useNodeExpiry(boolean value);

    /**
     * Receives core events; ServiceEvent carries node joins and leaves, listening, and peer
     * presence or absence.
     */
    interface MagnetChannelCallback {
        void onEventReceived(String nodename, ServiceEvent e, String channel);

        /**
         * Same event with the node's IP address added.
         */
        void onEventReceived(String nodename, ServiceEvent e, String channel, String ipAddr);

        void onDataReceived(String origin, String channel, String type, byte[][] payload);

        void onFileNotified(String fromNode, String fromChannel, String originalName, String hash,
                String exchangeId, String type, long fileSize, String coreTransactionId);

        void onChunkReceived(String fromNode, String fromChannel, String originalName, String hash,
                String exchangeId, String type, long fileSize, long offset);

        void onFileReceived(String fromNode, String fromChannel, String originalName, String hash,
                String exchangeId, String type, long fileSize, String tmpPath);

        void onFileFailed(String fromNode, String fromChannel, String originalName, String hash,
                String exchangeId, int reason);

        /**
         * Answers MagnetChannel.getConnectedNodes with the transaction id that the request passed.
         */
        void onConnectedNodes(int transactionId, String fromChannel, String[] nodes);

        /**
         * Carries the transaction id given to MagnetChannel.shareFile and the core's return value;
         * MagnetChannelImpl reports it through the manager once the core call returns.
         */
        void onShareFileReturn(int transactionId, String fromChannel, int ret);

        void onChunkSent(String toNode, String toChannel, String filename, String hash, String exchangeId,
                String type, long fileSize, long offset, long chunkSize);

        void onFileSent(String toNode, String toChannel, String filename, String hash, String exchangeId,
                String type, long fileSize);

        void onActiveNetworkInterface(String name, String ip, String mac);
    }
}
