package com.samsung.magnet.channel;

/**
 * A channel joined on the mesh core.
 */
public interface MagnetChannel {

    void leaveChannel();

    void getConnectedNodes(int transactionId);

    void sendData(String destination, String type, byte[][] payload);

    void shareFile(String destination, String exchangeId, String type, String path, int transactionId, long timeoutMsec);
}
