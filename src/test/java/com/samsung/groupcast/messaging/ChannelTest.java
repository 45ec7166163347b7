/*
 * Connects the app's messaging client to a MagnetService built in this process and to a second
 * mesh node, MeshTestNode, on this machine, then checks what crosses the channel they share. setUp
 * routes the service's bind intent to the Robolectric service, acquires a connection and the
 * channel, adds a proxy listener that logs each callback with its node, and waits until both sides
 * have seen the join. Tests drive traffic, wait on the peer's side with await and on the app's
 * side with MeshTestNode.until, and compare the logged events. tearDown stops the peer, releases
 * the channel unless a test already did, then the connection, then destroys the service.
 */
package com.samsung.groupcast.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.messaging.v1.FileIssueV1;
import com.samsung.groupcast.messaging.v1.FileRequestV1;
import com.samsung.groupcast.messaging.v1.PingV1;
import com.samsung.groupcast.messaging.v1.PongV1;
import com.samsung.groupcast.requests.Progress;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.session.controller.FetchFileListener;
import com.samsung.groupcast.session.controller.FetchFileRequest;
import com.samsung.groupcast.session.controller.FetchManifestRequest;
import com.samsung.groupcast.session.controller.ManifestFetcher;
import com.samsung.groupcast.session.storage.SessionStorage;
import com.samsung.magnet.MeshTestNode;
import com.samsung.magnet.service.MagnetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The app's channel, reached through App.getMessagingClient(), and a second mesh node on this
 * machine that joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    /**
     * The channel id that both the app and the peer join.
     */
    private static final String CHANNEL_ID = "com.samsung.groupcast.Session_V1_test";

    /**
     * Each entry is a callback's method name, a space and its second argument, which the tests
     * compare against the peer's name.
     */
    private final List<String> mEvents = new ArrayList<String>();
    private final ChannelListener mBase = new BaseChannelListener();
    /** Records each callback with its node, then lets BaseChannelListener answer as the app does. */
    private final ChannelListener mRecorder = (ChannelListener) Proxy.newProxyInstance(ChannelListener.class.getClassLoader(),
            new Class<?>[] { ChannelListener.class }, (proxy, method, args) -> {
                // Object methods are answered here without being logged or forwarded: equals is
                // identity, hashCode is 0 and any other, such as toString, returns a fixed string.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "recorder";
                }
                // Logs args[1] as the node, so each ChannelListener callback reaching here must
                // have at least two arguments.
                mEvents.add(method.getName() + " " + args[1]);
                // Forwards the same call to BaseChannelListener and passes its return value back
                // as the callback's result.
                return method.invoke(mBase, args);
            });

    private ServiceController<MagnetService> mService;
    private MessagingClient mClient;
    private ConnectionHandle mConnection;
    private Channel mChannel;
    private MeshTestNode mPeer;
    private String mAppNode;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The device state, a connected Wi-Fi network included, is set before MagnetService is
        // created.
        ShadowBuild.setManufacturer("samsung");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        mService = Robolectric.buildService(MagnetService.class).create();
        // Any bind with this action and package gets the in-process service's binder, so
        // App.getMessagingClient reaches mService without the platform.
        Intent intent = new Intent("com.samsung.groupcast.MAGNET_SERVICE").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, MagnetService.class),
                mService.get().onBind(intent));

        mClient = App.getMessagingClient();
        mConnection = mClient.acquireConnection("ChannelTest");
        mChannel = mClient.acquireChannel(CHANNEL_ID);
        mChannel.addListener(mRecorder);
        // The peer joins only after the recorder is on the channel, so the app's onPeerJoined is
        // logged.
        mPeer = new MeshTestNode().start();
        mPeer.mesh.joinChannel(CHANNEL_ID);
        // The peer's JOIN event carries the app node's name first; it is kept to match the sender
        // in later awaits.
        mAppNode = (String) mPeer.await("JOIN")[0];
        // Waits until the app's side has logged the peer's join, so every test starts after it.
        MeshTestNode.until(() -> mEvents.contains("onPeerJoined " + mPeer.getName()));
    }

    @After
    public void tearDown() throws Exception {
        mPeer.stop();
        // A test that released the channel itself nulls mChannel so it is not released twice.
        if (mChannel != null) {
            mClient.releaseChannel(mChannel);
        }
        mClient.releaseConnection(mConnection);
        mService.destroy();
        // Runs main-looper work left behind by the release and destroy.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void joinAndLeaveReachTheOtherNode() {
        // The peer is the channel's only peer.
        assertEquals(Arrays.asList(mPeer.getName()), new ArrayList<String>(mChannel.getPeers()));
        mPeer.mesh.leaveChannel(CHANNEL_ID);
        MeshTestNode.until(() -> mChannel.getPeerCount() == 0);
        // Exactly one join and then one leave were logged, in that order.
        assertEquals(Arrays.asList("onPeerJoined " + mPeer.getName(), "onPeerLeft " + mPeer.getName()), mEvents);

        mPeer.mesh.joinChannel(CHANNEL_ID);
        MeshTestNode.until(() -> mChannel.getPeerCount() == 1);
        // Releasing the channel makes the app leave it, which the peer sees as a LEAVE from the
        // app node.
        mClient.releaseChannel(mChannel);
        mChannel = null;
        mPeer.await("LEAVE", mAppNode, CHANNEL_ID);
    }

    @Test
    public void messagesArriveDecodedAndPingIsAnsweredWithPong() {
        // Both sends reach the peer as PING_V1 data from the app node, in send order; decode
        // rebuilds each message from its type and payload.
        mChannel.sendMessageToAll(new PingV1(7));
        mChannel.sendMessageToNode(mPeer.getName(), new PingV1(8));
        assertEquals(7, ((PingV1) decode(mPeer.await("DATA", mAppNode, CHANNEL_ID, "PING_V1"))).getId().intValue());
        assertEquals(8, ((PingV1) decode(mPeer.await("DATA", mAppNode, CHANNEL_ID, "PING_V1"))).getId().intValue());

        // A PING_V1 with id 9 from the peer is answered with a PONG_V1 that carries the same id
        // and the channel user's name.
        mPeer.mesh.sendData_(CHANNEL_ID, null, "PING_V1", new PingV1(9).getPayload());
        PongV1 pong = (PongV1) decode(mPeer.await("DATA", mAppNode, CHANNEL_ID, "PONG_V1"));
        assertEquals(9, pong.getId().intValue());
        assertEquals(mChannel.getUserInfo().getName(), pong.getName());
        // Index 1 because index 0 is the join logged in setUp.
        assertEquals("onPingV1 " + mPeer.getName(), mEvents.get(1));
    }

    @Test
    public void requestedFileIsSentInChunksAndSaved() throws Exception {
        // 200 KiB of seeded random bytes, so a lost or reordered chunk shows up in the byte
        // comparison.
        byte[] content = new byte[200 * 1024];
        new Random(1).nextBytes(content);
        File source = File.createTempFile("manifest", ".bin");
        Files.write(source.toPath(), content);
        // Only determinate progress is kept, so the list holds running byte totals.
        final List<Long> progress = new ArrayList<Long>();
        final List<Object> completion = new ArrayList<Object>();
        ManifestFetcher fetcher = new ManifestFetcher(mClient, CHANNEL_ID);
        fetcher.enable();
        // Asks for manifest m1 of session s1; start sends a FILE_REQUEST_V1 for key MANIFEST/m1
        // that the peer awaits below.
        FetchManifestRequest request = fetcher.createFetchManifestRequest("s1", "m1");
        request.addListener(new FetchFileListener() {
            @Override
            public void onProgress(FetchFileRequest request, Progress p) {
                if (p.isDeterminate()) {
                    progress.add(p.getCurrent());
                }
            }

            @Override
            public void onComplete(FetchFileRequest request, Result result, String path) {
                completion.addAll(Arrays.asList(result, path));
            }
        });
        request.start();

        FileRequestV1 asked = (FileRequestV1) decode(mPeer.await("DATA", mAppNode, CHANNEL_ID, "FILE_REQUEST_V1"));
        assertEquals(new DataKey("MANIFEST", "m1"), asked.getDataKey());
        FileIssueV1 issue = FileIssueV1.createFileIssueForManifest("s1", "m1", source.getPath());
        // The peer sends the file in 64 KiB chunks: 204800 bytes gives totals of 65536, 131072 and
        // 196608, then a last 8192-byte chunk ending at 204800, the progress values expected
        // below.
        mPeer.mesh.shareFile(CHANNEL_ID, mAppNode, issue.getType(), issue.getFileInfo().getStringRepresentation(),
                source.getPath(), 64 * 1024);
        MeshTestNode.until(() -> !completion.isEmpty());

        // The file must be saved at the session storage path for s1/m1 and match the source byte
        // for byte.
        String saved = SessionStorage.getSessionManifestFilePath("s1", "m1");
        assertEquals(Arrays.asList(Result.SUCCESS, saved), completion);
        assertEquals(Arrays.asList(65536L, 131072L, 196608L, 204800L), progress);
        assertArrayEquals(content, Files.readAllBytes(new File(saved).toPath()));
        fetcher.disable();
    }

    @Test
    public void messageOfUnknownTypeIsDropped() {
        // The unknown type goes out before a Ping, so once the Pong arrives the first message has
        // been handled, and the log shows it raised no callback.
        mPeer.mesh.sendData_(CHANNEL_ID, null, "NO_SUCH_TYPE_V1", Arrays.asList("x".getBytes()));
        mPeer.mesh.sendData_(CHANNEL_ID, null, "PING_V1", new PingV1(3).getPayload());
        mPeer.await("DATA", mAppNode, CHANNEL_ID, "PONG_V1");
        assertEquals(Arrays.asList("onPeerJoined " + mPeer.getName(), "onPingV1 " + mPeer.getName()), mEvents);
    }

    /**
     * An awaited DATA event holds the message type at index 2 and the payload parts as a byte[][]
     * at index 3.
     */
    private static Message decode(Object[] data) {
        return MessageFactory.createMessage((String) data[2], Arrays.asList((byte[][]) data[3]));
    }
}
