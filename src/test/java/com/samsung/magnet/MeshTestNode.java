/*
 * Runs a second mesh messaging core on its own thread and records each callback it receives as an
 * event. An event is an array whose first element names the kind, followed by the callback's
 * values. Tests call start first, which installs the receiver before launching the core and blocks
 * until the LISTENING event. After that they await specific events, which are consumed oldest
 * first, and call stop at the end. The core's callbacks append and the test thread reads, so the
 * list is only touched under its own lock.
 */
package com.samsung.magnet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/**
 * A second node for the messaging tests: its own core of the mesh stand-in on this machine,
 * reached over loopback sockets like any other node. Its receiver keeps what arrives.
 */
public class MeshTestNode implements MeshMessaging.MeshMessageReceiver {

    public final MeshMessaging mesh = new MeshMessaging();
    /**
     * Events in arrival order; each holds the kind and then its values, for example JOIN, peer,
     * channel.
     */
    private final List<Object[]> mEvents = new ArrayList<Object[]>();
    /**
     * Null until start; stop joins it, so start must come first.
     */
    private Thread mCore;

    public MeshTestNode start() {
        mesh.setMeshMessageReceiver(this);
        // The receiver is set before launch so that no early callback is lost.
        mCore = new Thread(mesh::launch);
        mCore.start();
        await("LISTENING");
        return this;
    }

    public void stop() throws InterruptedException {
        mesh.terminate();
        mCore.join();
    }

    public String getName() {
        return mesh.getName();
    }

    /**
     * Waits up to ten seconds, running the main looper meanwhile, until an event of this kind
     * whose leading values equal the given ones has arrived; takes it and returns its values.
     */
    public Object[] await(String kind, Object... values) {
        // 500 rounds, each a looper run plus a 20 ms sleep, make up the ten seconds.
        for (int i = 0; i < 500; i++) {
            synchronized (mEvents) {
                for (Iterator<Object[]> it = mEvents.iterator(); it.hasNext();) {
                    Object[] e = it.next();
                    // Compares only the first values.length fields after the kind, so awaiting
                    // JOIN with a peer matches any channel; more values than the event holds makes
                    // subList throw.
                    if (e[0].equals(kind) && Arrays.asList(e).subList(1, 1 + values.length).equals(Arrays.asList(values))) {
                        it.remove();
                        // Returns the fields without the kind; removing the event means a later
                        // await needs a new one.
                        return Arrays.copyOfRange(e, 1, e.length);
                    }
                }
            }
            idle();
        }
        throw new AssertionError("no " + kind + " " + Arrays.toString(values) + " in " + mEvents.size() + " events");
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds.
     */
    public static void until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
        }
        // Checked once more so that a condition turning true in the last round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /**
     * Runs the Robolectric main looper so main-thread callbacks proceed, then sleeps to give the
     * core's thread time.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void add(Object... event) {
        synchronized (mEvents) {
            mEvents.add(event);
        }
    }

    @Override
    public void onConnectedNodes(int count, String channel, String[] peers) {
        add("NODES", channel, peers);
    }

    @Override
    public void onMeshEvent(MeshMessaging.MeshEvent event) {
        add(event.name());
    }

    @Override
    public void onNodeJoined(String peer, String channel) {
        add("JOIN", peer, channel);
    }

    @Override
    public void onNodeParted(String peer, String channel) {
        add("LEAVE", peer, channel);
    }

    @Override
    public void onData(String peer, String channel, String type, byte[][] data) {
        add("DATA", peer, channel, type, data);
    }

    @Override
    public void onFileNotify(String path, String peer, String channel, String type, String hash, String name, long size, String path1) {
        // Keeps peer, hash, name and size from the offer; neither path argument is kept.
        add("OFFER", peer, hash, name, size);
    }

    @Override
    public void onFileChunk(String path, String hash, String name, String peer, String channel, String type, long offset, long size) {
        add("CHUNK", peer, hash, offset, size);
    }

    @Override
    public void onFileComplete(String path, String hash, String name, String peer, String channel, String type, long size, String path1) {
        // The first path argument is the one a RECEIVED event carries.
        add("RECEIVED", peer, hash, path);
    }

    @Override
    public void onFileFailed(String peer, String channel, String type, String hash, String name, int errno) {
        add("FAILED", peer, hash, errno);
    }

    @Override
    public void onFileChunkSent(String path, String hash, String name, String peer, String channel, String type, long offset, long size, long total) {
        add("CHUNK_SENT", peer, hash, offset, size, total);
    }

    @Override
    public void onFileCompleteSent(String path, String hash, String name, String peer, String channel, String type, long total) {
        add("SENT", peer, hash, total);
    }
}
