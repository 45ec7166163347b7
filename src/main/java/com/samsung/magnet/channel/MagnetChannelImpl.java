package com.samsung.magnet.channel;

import android.os.Handler;

import com.samsung.magnet.MeshMessaging;

/**
 * A channel on the mesh core. It is joined on the core when it is created while connected; every
 * core call is posted on the manager's handler, in the order it was made.
 */
public class MagnetChannelImpl implements MagnetChannel {

    private final MeshMessaging mMeshMessaging;
    private final String mName;
    private final Handler mHandler;
    private final MagnetChannelManagerImpl mManager;

    public MagnetChannelImpl(MeshMessaging meshMessaging, final String name, boolean connectivity, Handler handler,
            MagnetChannelManagerImpl manager) {
        mMeshMessaging = meshMessaging;
        mName = name;
        mHandler = handler;
        mManager = manager;
        if (connectivity) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mMeshMessaging.joinChannel(mName);
                }
            });
        }
    }

    @Override
    public void leaveChannel() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMeshMessaging.leaveChannel(mName);
            }
        });
    }

    /**
     * The core answers with the same id in onConnectedNodes.
     */
    @Override
    public void getConnectedNodes(final int transactionId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMeshMessaging.getConnectedNodes(transactionId, mName);
            }
        });
    }

    /**
     * A null destination sends to every node on the channel.
     */
    @Override
    public void sendData(final String destination, final String type, final byte[][] payload) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMeshMessaging.sendData(mName, destination, type, payload);
            }
        });
    }

    /**
     * The exchange id is the core's hash for the transfer; the result goes back under the
     * transaction id.
     */
    @Override
    public void shareFile(final String destination, final String exchangeId, final String type, final String path,
            final int transactionId, long timeoutMsec) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int ret = mMeshMessaging.shareFile(mName, destination, type, exchangeId, path);
                mManager.notifyShareFileReturn(transactionId, mName, ret);
            }
        });
    }
}
