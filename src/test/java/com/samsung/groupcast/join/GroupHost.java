package com.samsung.groupcast.join;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;

import com.samsung.groupcast.messaging.MessagingClient;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.session.controller.ContentBroker;
import com.samsung.groupcast.session.controller.ContentDeliveryManagerDelegate;
import com.samsung.groupcast.session.controller.ContentListener;
import com.samsung.groupcast.session.controller.ContentMap;
import com.samsung.groupcast.session.controller.ContentRequest;
import com.samsung.groupcast.session.controller.ManifestGenerator;
import com.samsung.groupcast.session.controller.SharedExperienceManager;
import com.samsung.groupcast.session.model.Manifest;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.session.storage.StorageAgent;
import com.samsung.groupcast.session.storage.StoreManifestListener;
import com.samsung.groupcast.session.storage.StoreManifestRequest;
import com.samsung.magnet.MeshMessaging;
import com.samsung.magnet.MeshTestNode;
import com.samsung.magnet.channel.MagnetChannelManagerImpl;
import com.samsung.magnet.service.MagnetService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host of a group in the join tests: a second program node on this machine with its own mesh
 * service and messaging client (the app's client is a process-wide one bound to the app's own
 * service), holding a fresh session of two pictures (a landscape and a portrait one) in the
 * program's session classes as a hub that created the group holds them, and serving its content
 * as the hub's content delivery does.
 * MagnetChannelManagerImpl keeps one mesh core for all its instances, and MeshMessaging one worker
 * thread (one service per process on a device), so the host's service is given a core and worker
 * of its own while it starts and stops: the calls that go through the shared ones happen then; the
 * host's channels keep the core they were joined on. A third node waits on the mesh's "Chord"
 * channel, so that the host's first peer, on which its manager rejoins its channels through the
 * shared core, is met while the host's core is in place.
 */
final class GroupHost {

    static final String COLLECTION = "MyImages";

    /** The mesh core of the manager and the core's worker thread, both process-wide. */
    private static final Field[] CORE = { field(MagnetChannelManagerImpl.class, "mMeshMessaging"),
            field(MeshMessaging.class, "worker") };
    /** The host's core and worker while they are not in place. */
    private final Object[] mCore = { new MeshMessaging(), null };
    private final MeshTestNode mKeeper = new MeshTestNode().start();
    final ServiceController<MagnetService> service;
    final MessagingClient client;
    final Session session;
    final ContentMap contentMap;
    final ContentBroker broker;
    final SharedExperienceManager manager;

    private static Field field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** Exchanges the host's core and worker with the ones in place. */
    private void swapCore() {
        try {
            for (int i = 0; i < CORE.length; i++) {
                Object previous = CORE[i].get(null);
                CORE[i].set(null, mCore[i]);
                mCore[i] = previous;
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    GroupHost(int version, String pin) throws IOException {
        final Application app = RuntimeEnvironment.getApplication();
        mKeeper.mesh.joinChannel("Chord");
        swapCore();
        service = Robolectric.buildService(MagnetService.class).create();
        client = new MessagingClient(new ContextWrapper(app) {
            @Override
            public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
                connection.onServiceConnected(new ComponentName(app, MagnetService.class), service.get().onBind(intent));
                return true;
            }

            @Override
            public void unbindService(ServiceConnection connection) {
            }
        });
        List<Uri> pictures = Arrays.asList(picture(64, 48), picture(48, 64)); // a landscape and a portrait one
        final ManifestGenerator generator = ManifestGenerator.manifestGeneratorForFreshManifest(app.getContentResolver(),
                pictures, COLLECTION);
        generator.start();
        until(() -> generator.getManifest() != null);
        session = Session.createFreshSession(version, pin, "Bob", "GroupPlay-Bob", generator.getManifest());
        store(session.getManifest());

        contentMap = new ContentMap(session.getManifest());
        map(generator);
        broker = new ContentBroker(client, session, contentMap);
        broker.enable();
        manager = new SharedExperienceManager(client, session, contentMap);
        manager.setDelegate(delivery(), null);
        manager.enable();
        until(() -> client.hasWifiConnectivity());
        ShadowLooper.idleMainLooper();
        swapCore();
    }

    private static Uri picture(int width, int height) throws IOException {
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Stores the manifest in the session's storage, as the hub does before it shares one. */
    private void store(Manifest manifest) {
        final List<Result> stored = new ArrayList<Result>();
        StoreManifestRequest store = new StorageAgent(session.getSessionId()).createStoreManifestRequest(manifest);
        store.addListener(new StoreManifestListener() {
            @Override
            public void onComplete(StoreManifestRequest request, Result result) {
                stored.add(result);
            }
        });
        store.start();
        until(() -> !stored.isEmpty());
    }

    private void map(ManifestGenerator generator) {
        for (Map.Entry<String, String> entry : generator.getMappedPaths().entrySet()) {
            contentMap.addItemMapping(entry.getKey(), entry.getValue());
        }
    }

    /** The host adds a picture at the end of its pages and shares the new manifest. */
    void addPicture() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        final ManifestGenerator generator = ManifestGenerator.manifestGeneratorForInsertingPages(app.getContentResolver(),
                Arrays.asList(picture(32, 32)), session.getManifest(), 2, COLLECTION);
        generator.start();
        until(() -> generator.getManifest() != null);
        store(generator.getManifest());
        contentMap.setManifest(generator.getManifest());
        map(generator);
        manager.setManifest(generator.getManifest());
    }

    /**
     * Runs the main looper, with its clock, until the condition holds (failing after a minute of
     * this machine's time): the program's timers run as time passes, and the mesh nodes' threads
     * meanwhile.
     */
    static void until(BooleanSupplier condition) {
        for (long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1); !condition.getAsBoolean(); ) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met in time");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The hub's part as the manager's delegate: what peers request is delivered through the broker. */
    private SharedExperienceManager.SharedExperienceManagerDelegate delivery() {
        return (SharedExperienceManager.SharedExperienceManagerDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SharedExperienceManager.SharedExperienceManagerDelegate.class, ContentDeliveryManagerDelegate.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("onRegisterForContentDelivery") && args[0] == manager) {
                        ContentRequest request = broker.createContentRequest((String) args[1]);
                        request.addListener(new ContentListener() {
                            @Override
                            public void onComplete(ContentRequest request, Result result, String path) {
                                manager.onContentDeliveryComplete(request.getContentId(), result, path);
                            }
                        });
                        request.start();
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    /** The host closes its group: its session objects stop and its mesh service goes away. */
    void end() throws InterruptedException {
        swapCore();
        manager.disable();
        broker.disable();
        service.destroy();
        ShadowLooper.idleMainLooper();
        swapCore();
        mKeeper.stop();
    }
}
