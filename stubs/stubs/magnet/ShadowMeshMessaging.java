/*
 * Stand-in for the native mesh core (library "magnet") behind com.samsung.magnet.MeshMessaging,
 * which can't be had here: a Robolectric shadow of MeshMessaging's natives (registered in
 * src/test/resources/robolectric.properties) that runs a real mesh on this machine's loopback
 * interface, 127.0.0.1 only.
 *
 * Each MeshMessaging instance is one node; launch() runs its core loop until terminate(). A node
 * binds the same port number for UDP and TCP, the first free one in 47300..47331, and is named
 * like a Magnet node from its address and port ("2130706433-47300"). Discovery: every beacon
 * interval the node sends a UDP beacon (its name and joined channels) to each port of the range
 * (unless use_udp_discovery(false)) and to the ports given to discover_node; a node answers a new
 * node's beacon at once and beacons again on each join or leave. A node not heard from within the
 * liveness timeout (set_liveness_timeout, default 10 s) expires unless use_node_expiry(false);
 * terminate sends a goodbye beacon. Data and files go over one TCP connection per pair of nodes,
 * as frames of strings and byte parts: DATA, OFFER, ACCEPT, REJECT, CANCEL, CHUNK, END.
 *
 * Callbacks, all on the core loop's thread: recvData(peer, channel id, type, parts); for a file,
 * recvFileNotify(tmp path, peer, channel id, type, hash, name, size, tmp path), recvFileChunk(tmp
 * path, hash, name, peer, channel id, type, chunk offset, chunk size), recvFileComplete(tmp path,
 * hash, name, peer, channel id, type, size, tmp path), recvFileFailed(peer, channel id, type,
 * hash, name, errno), and on the sender sendFileChunk / sendFileComplete; onNodeAppeared,
 * onNodeDisappeared, onNodeJoined / onNodeParted for peers on a channel this node has joined,
 * onConnectedNodes(the caller's batch number, channel id, nodes) and onCoreListening.
 */
package stubs.magnet;

import com.samsung.magnet.MeshMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Public methods called from app threads mostly just put a Runnable on the tasks queue, which
 * launch drains on the thread that called it until terminate queues the stop task. Peers, channels
 * and transfers are therefore changed only inside those tasks or by launch itself. The UDP reader
 * thread and one reader thread per accepted TCP socket parse what arrives and queue onBeacon or
 * onFrame tasks, and sendChunk queues one task per chunk. When the loop ends it sends BYE, fails
 * each incoming transfer with ECANCELED and closes everything in open, which makes the reader
 * threads' blocking calls throw and end. The liveness, expiry, discovery and tmp-folder settings
 * are volatile fields read by the loop, and discover_node adds ports to the concurrent discovered
 * set.
 */
@Implements(value = MeshMessaging.class, isInAndroidSdk = false)
public class ShadowMeshMessaging {
    private static final int FIRST_PORT = 47300, PORT_COUNT = 32, DEFAULT_CHUNK = 64 * 1024;
    private static final int EIO = 5, ECONNRESET = 104, ECANCELED = 125;
    private static final InetAddress LOOPBACK;

    static {
        try {
            LOOPBACK = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @RealObject
    private MeshMessaging real;

    // Used from any thread.
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
    private final Set<Integer> discovered = ConcurrentHashMap.newKeySet();
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private volatile String tmpFolder = System.getProperty("java.io.tmpdir");
    private volatile long liveness = 10000;
    private volatile boolean expiry = true, udpDiscovery = true;

    // Used on the core loop's thread only.
    private String name;
    private int port, tmpCount;
    private DatagramSocket udp;
    private boolean running;
    private final Runnable stop = () -> running = false;
    private final Set<String> channels = new HashSet<String>();
    private final Map<String, Peer> peers = new HashMap<String, Peer>();
    private final Map<String, Transfer> incoming = new HashMap<String, Transfer>(); // by hash
    private final Map<String, Transfer> outgoing = new HashMap<String, Transfer>(); // by hash and peer

    private static class Peer {
        int port;
        long seen;
        List<String> channels = new ArrayList<String>();
        DataOutputStream out;
    }

    private static class Transfer {
        String peer, chid, type, hash, fname, path;
        long size, pos;
        int chunk;
        Closeable file;
    }

    /**
     * Under this shadow the empty body replaces MeshMessaging's static initializer, so nothing in
     * that class's own static block runs, unlike on a device, where it runs when the class loads.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int launch() {
        // A stop asked for before the core came up ends it at once; other tasks of an earlier run are dropped.
        boolean stopped = tasks.contains(stop);
        tasks.clear();
        if (stopped) {
            return 0;
        }
        ServerSocket server = null;
        for (int p = FIRST_PORT; p < FIRST_PORT + PORT_COUNT && server == null; p++) {
            try {
                udp = new DatagramSocket(new InetSocketAddress(LOOPBACK, p));
                try {
                    server = new ServerSocket(p, 50, LOOPBACK);
                    port = p;
                } catch (IOException e) {
                    udp.close();
                }
            } catch (IOException e) {
                // port taken, try the next one
            }
        }
        if (server == null) {
            return -1;
        }
        final ServerSocket listening = server;
        open.add(udp);
        open.add(server);
        name = String.format("%010d-%05d", 2130706433L, port);
        setField("nodename", name);
        channels.clear();
        peers.clear();
        running = true;
        thread(this::receiveBeacons);
        thread(() -> {
            try {
                while (true) {
                    Socket socket = listening.accept();
                    open.add(socket);
                    thread(() -> readFrames(socket));
                }
            } catch (IOException e) {
                // closed by terminate
            }
        });
        up("onCoreListening");
        long next = 0;
        while (running) {
            long now = System.currentTimeMillis();
            if (now >= next) {
                beacon("HELLO", null);
                for (String peer : new ArrayList<String>(peers.keySet())) {
                    if (expiry && now - peers.get(peer).seen > liveness) {
                        drop(peer);
                    }
                }
                next = now + Math.max(100, Math.min(1000, liveness / 3));
            }
            try {
                Runnable task = tasks.poll(next - now, TimeUnit.MILLISECONDS);
                if (task != null) {
                    task.run();
                }
            } catch (InterruptedException e) {
                running = false;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        beacon("BYE", null);
        for (Transfer t : new ArrayList<Transfer>(incoming.values())) {
            fail(t, ECANCELED);
        }
        for (Transfer t : outgoing.values()) {
            close(t.file);
        }
        outgoing.clear();
        for (Closeable c : open) {
            close(c);
        }
        open.clear();
        return 0;
    }

    @Implementation
    protected int terminate() {
        tasks.add(stop);
        return 0;
    }

    @Implementation
    protected int join_channel(final String chid) {
        tasks.add(() -> {
            if (channels.add(chid)) {
                for (String peer : onChannel(chid)) {
                    up("onNodeJoined", peer, chid);
                }
                beacon("HELLO", null);
            }
        });
        return 0;
    }

    @Implementation
    protected int leave_channel(final String chid) {
        tasks.add(() -> {
            if (channels.remove(chid)) {
                beacon("HELLO", null);
            }
        });
        return 0;
    }

    @Implementation
    protected void get_connected_nodes(final int batch, final String chid) {
        tasks.add(() -> up("onConnectedNodes", batch, chid, onChannel(chid).toArray(new String[0])));
    }

    /**
     * A null endpoint sends to every peer on the channel.
     */
    @Implementation
    protected int send_data(String chid, final String endpoint, final String type, final byte[][] data) {
        final String channel = chid == null ? "" : chid;
        tasks.add(() -> {
            for (String peer : endpoint != null ? Collections.singletonList(endpoint) : onChannel(channel)) {
                send(peer, "DATA", new String[] { channel, type }, data);
            }
        });
        return 0;
    }

    @Implementation
    protected int share_file(final String chid, final String endpoint, final String type, final String hash,
            final String fpath, final long chunksize) {
        final File file = new File(fpath);
        if (!file.isFile()) {
            return -1;
        }
        tasks.add(() -> {
            for (String peer : endpoint != null ? Collections.singletonList(endpoint) : onChannel(chid)) {
                Transfer t = new Transfer();
                t.peer = peer;
                t.chid = chid;
                t.type = type;
                t.hash = hash;
                t.path = fpath;
                t.fname = file.getName();
                t.size = file.length();
                t.chunk = chunksize > 0 ? (int) chunksize : DEFAULT_CHUNK;
                outgoing.put(hash + "\n" + peer, t);
                if (!send(peer, "OFFER", new String[] { chid, type, hash, t.fname, "" + t.size }, null)) {
                    outgoing.remove(hash + "\n" + peer);
                }
            }
        });
        return 0;
    }

    @Implementation
    protected void accept_file(final String hash, long posn, int flags, final long chunksize) {
        tasks.add(() -> {
            Transfer t = incoming.get(hash);
            if (t == null || t.file != null) {
                return;
            }
            try {
                t.file = new FileOutputStream(t.path);
            } catch (IOException e) {
                fail(t, EIO);
                return;
            }
            if (!send(t.peer, "ACCEPT", new String[] { hash, "" + chunksize }, null)) {
                fail(t, ECONNRESET);
            }
        });
    }

    @Implementation
    protected void reject_file(final String hash) {
        tasks.add(() -> {
            Transfer t = incoming.remove(hash);
            if (t != null) {
                send(t.peer, "REJECT", new String[] { hash }, null);
            }
        });
    }

    /**
     * Ends the incoming transfer with this hash, which then fails, and the outgoing ones.
     */
    @Implementation
    protected void cancel_file(final String hash) {
        tasks.add(() -> {
            Transfer t = incoming.get(hash);
            if (t != null) {
                send(t.peer, "CANCEL", new String[] { hash }, null);
                fail(t, ECANCELED);
            }
            for (Transfer o : new ArrayList<Transfer>(outgoing.values())) {
                if (o.hash.equals(hash)) {
                    endOutgoing(o, "CANCEL");
                }
            }
        });
    }

    @Implementation
    protected int set_tmp_folder(String folder) {
        tmpFolder = folder;
        return new File(folder).isDirectory() || new File(folder).mkdirs() ? 0 : -1;
    }

    @Implementation
    protected String get_tmp_folder() {
        return tmpFolder;
    }

    @Implementation
    protected void set_liveness_timeout(long timeout) {
        liveness = timeout;
    }

    @Implementation
    protected void use_node_expiry(boolean enabled) {
        expiry = enabled;
    }

    @Implementation
    protected void use_udp_discovery(boolean enabled) {
        udpDiscovery = enabled;
    }

    /**
     * Only nodes on 127.0.0.1 can be discovered; the answer is the node's name.
     */
    @Implementation
    protected String discover_node(String host, int nodePort, boolean tcp) {
        try {
            if (!InetAddress.getByName(host).equals(LOOPBACK)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        discovered.add(nodePort);
        return String.format("%010d-%05d", 2130706433L, nodePort);
    }

    @Implementation
    protected void undiscover_node(final String nodename) {
        discovered.remove(Integer.parseInt(nodename.substring(nodename.indexOf('-') + 1)));
        tasks.add(() -> {
            if (peers.containsKey(nodename)) {
                drop(nodename);
            }
        });
    }

    // === core loop ===

    private List<String> onChannel(String chid) {
        List<String> nodes = new ArrayList<String>();
        for (Map.Entry<String, Peer> e : peers.entrySet()) {
            if (e.getValue().channels.contains(chid)) {
                nodes.add(e.getKey());
            }
        }
        return nodes;
    }

    /**
     * Sends this node's beacon to one port, or to every port it discovers on when toPort is null.
     */
    private void beacon(String kind, Integer toPort) {
        StringBuilder sb = new StringBuilder(kind).append('\n').append(name);
        for (String chid : channels) {
            sb.append('\n').append(chid);
        }
        byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        Set<Integer> ports = new HashSet<Integer>(toPort != null ? Collections.singleton(toPort) : discovered);
        for (int p = FIRST_PORT; toPort == null && udpDiscovery && p < FIRST_PORT + PORT_COUNT; p++) {
            ports.add(p);
        }
        ports.remove(port);
        for (int p : ports) {
            try {
                udp.send(new DatagramPacket(bytes, bytes.length, LOOPBACK, p));
            } catch (IOException e) {
                // nobody there
            }
        }
    }

    private void receiveBeacons() {
        byte[] buf = new byte[65507];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                final int from = packet.getPort();
                final String[] lines = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8).split("\n");
                tasks.add(() -> onBeacon(from, lines));
            }
        } catch (IOException e) {
            // closed by terminate
        }
    }

    private void onBeacon(int from, String[] lines) {
        String peer = lines[1];
        Peer p = peers.get(peer);
        if (lines[0].equals("BYE")) {
            if (p != null) {
                drop(peer);
            }
            return;
        }
        if (p == null) {
            p = new Peer();
            p.port = from;
            peers.put(peer, p);
            up("onNodeAppeared", peer);
            beacon("HELLO", from);
        }
        p.seen = System.currentTimeMillis();
        List<String> now = Arrays.asList(lines).subList(2, lines.length);
        for (String chid : now) {
            if (!p.channels.contains(chid) && channels.contains(chid)) {
                up("onNodeJoined", peer, chid);
            }
        }
        for (String chid : p.channels) {
            if (!now.contains(chid) && channels.contains(chid)) {
                up("onNodeParted", peer, chid);
            }
        }
        p.channels = new ArrayList<String>(now);
    }

    private void drop(String peer) {
        Peer p = peers.remove(peer);
        for (String chid : p.channels) {
            if (channels.contains(chid)) {
                up("onNodeParted", peer, chid);
            }
        }
        for (Transfer t : new ArrayList<Transfer>(incoming.values())) {
            if (t.peer.equals(peer)) {
                fail(t, ECONNRESET);
            }
        }
        for (Transfer t : new ArrayList<Transfer>(outgoing.values())) {
            if (t.peer.equals(peer)) {
                endOutgoing(t, null);
            }
        }
        close(p.out);
        up("onNodeDisappeared", peer);
    }

    private void fail(Transfer t, int errno) {
        incoming.remove(t.hash);
        close(t.file);
        new File(t.path).delete();
        up("recvFileFailed", t.peer, t.chid, t.type, t.hash, t.fname, errno);
    }

    /**
     * Drops an outgoing transfer and tells its receiver with the given frame, if any.
     */
    private void endOutgoing(Transfer t, String frame) {
        outgoing.remove(t.hash + "\n" + t.peer);
        close(t.file);
        if (frame != null) {
            send(t.peer, frame, new String[] { t.hash }, null);
        }
    }

    /**
     * Writes one frame to the peer over this node's connection to it, opened on first use.
     */
    private boolean send(String peer, String kind, String[] strings, byte[][] parts) {
        Peer p = peers.get(peer);
        if (p == null) {
            return false;
        }
        try {
            if (p.out == null) {
                Socket socket = new Socket(LOOPBACK, p.port);
                open.add(socket);
                p.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                p.out.writeUTF(name);
            }
            p.out.writeUTF(kind);
            p.out.writeInt(strings.length);
            for (String s : strings) {
                p.out.writeUTF(s);
            }
            p.out.writeInt(parts == null ? 0 : parts.length);
            for (int i = 0; parts != null && i < parts.length; i++) {
                p.out.writeInt(parts[i].length);
                p.out.write(parts[i]);
            }
            p.out.flush();
            return true;
        } catch (IOException e) {
            close(p.out);
            p.out = null;
            return false;
        }
    }

    private void readFrames(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            final String from = in.readUTF();
            while (true) {
                final String kind = in.readUTF();
                final String[] s = new String[in.readInt()];
                for (int i = 0; i < s.length; i++) {
                    s[i] = in.readUTF();
                }
                final byte[][] parts = new byte[in.readInt()][];
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = new byte[in.readInt()];
                    in.readFully(parts[i]);
                }
                tasks.add(() -> onFrame(from, kind, s, parts));
            }
        } catch (IOException e) {
            close(socket);
        }
    }

    private void onFrame(String from, String kind, String[] s, byte[][] parts) {
        Transfer t = kind.equals("DATA") || kind.equals("OFFER") ? null
                : kind.equals("ACCEPT") || kind.equals("REJECT") ? outgoing.get(s[0] + "\n" + from) : incoming.get(s[0]);
        if (kind.equals("DATA")) {
            if (s[0].isEmpty() || channels.contains(s[0])) {
                up("recvData", from, s[0], s[1], parts);
            }
        } else if (kind.equals("OFFER")) {
            if (!channels.contains(s[0])) {
                send(from, "REJECT", new String[] { s[2] }, null);
                return;
            }
            t = new Transfer();
            t.peer = from;
            t.chid = s[0];
            t.type = s[1];
            t.hash = s[2];
            t.fname = s[3];
            t.size = Long.parseLong(s[4]);
            t.path = new File(tmpFolder, (++tmpCount) + "_" + new File(t.fname).getName()).getPath();
            incoming.put(t.hash, t);
            up("recvFileNotify", t.path, from, t.chid, t.type, t.hash, t.fname, t.size, t.path);
        } else if (kind.equals("REJECT") && t != null) {
            endOutgoing(t, null);
        } else if (kind.equals("ACCEPT") && t != null && t.file == null) {
            t.chunk = Long.parseLong(s[1]) > 0 ? (int) Long.parseLong(s[1]) : t.chunk;
            try {
                t.file = new FileInputStream(t.path);
                sendChunk(t);
            } catch (IOException e) {
                endOutgoing(t, "CANCEL");
            }
        } else if (kind.equals("CANCEL")) {
            Transfer o = outgoing.get(s[0] + "\n" + from);
            if (o != null) {
                endOutgoing(o, null);
            }
            if (t != null && t.peer.equals(from)) {
                fail(t, ECANCELED);
            }
        } else if (t != null && t.file != null && t.peer.equals(from)) { // CHUNK or END
            try {
                if (kind.equals("CHUNK")) {
                    ((FileOutputStream) t.file).write(parts[0]);
                    up("recvFileChunk", t.path, t.hash, t.fname, from, t.chid, t.type, Long.parseLong(s[1]),
                            (long) parts[0].length);
                } else {
                    t.file.close();
                    incoming.remove(t.hash);
                    up("recvFileComplete", t.path, t.hash, t.fname, from, t.chid, t.type, t.size, t.path);
                }
            } catch (IOException e) {
                send(from, "CANCEL", new String[] { t.hash }, null);
                fail(t, EIO);
            }
        }
    }

    /**
     * Sends one chunk and queues the next, so other work runs between the chunks of a file.
     */
    private void sendChunk(final Transfer t) throws IOException {
        if (outgoing.get(t.hash + "\n" + t.peer) != t) {
            return;
        }
        byte[] chunk = new byte[(int) Math.min(t.chunk, t.size - t.pos)];
        new DataInputStream((FileInputStream) t.file).readFully(chunk);
        if (!send(t.peer, "CHUNK", new String[] { t.hash, "" + t.pos }, new byte[][] { chunk })) {
            endOutgoing(t, null);
            return;
        }
        up("sendFileChunk", t.path, t.hash, t.fname, t.peer, t.chid, t.type, t.pos, (long) chunk.length, t.size);
        t.pos += chunk.length;
        if (t.pos < t.size) {
            tasks.add(() -> {
                try {
                    sendChunk(t);
                } catch (IOException e) {
                    endOutgoing(t, "CANCEL");
                }
            });
        } else {
            endOutgoing(t, "END");
            up("sendFileComplete", t.path, t.hash, t.fname, t.peer, t.chid, t.type, t.size);
        }
    }

    // === helpers ===

    /**
     * Calls the MeshMessaging callback of this name, as the native core does.
     */
    private void up(String callback, Object... args) {
        for (Method m : MeshMessaging.class.getDeclaredMethods()) {
            if (m.getName().equals(callback)) {
                try {
                    m.setAccessible(true);
                    m.invoke(real, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    private void setField(String field, Object value) {
        try {
            Field f = MeshMessaging.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(real, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void thread(Runnable r) {
        Thread t = new Thread(r, "mesh-" + port);
        t.setDaemon(true);
        t.start();
    }

    private static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
