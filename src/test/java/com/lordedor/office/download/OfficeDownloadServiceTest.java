/*
 * Robolectric tests of the viewer download path. Each test starts an HTTP server on a free local
 * port that serves a fixed body and points the office.download.url system property at it; the
 * previous value is put back afterwards. The tests cover a direct download that ends in an
 * installer intent, the version check and install sequence of HOfficeService against a stub update
 * server, a version server that never answers, and a missing file. Background work is awaited by
 * polling with the main looper run between polls.
 */
package com.lordedor.office.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lordedor.office.service.HOfficeService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Stack;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.server.UpdateServer;

/** The viewer download fetches from a server on this machine, pointed at by office.download.url. */
@RunWith(RobolectricTestRunner.class)
public class OfficeDownloadServiceTest {
    private final byte[] viewer = "the viewer package".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private String closedPort;

    @Before
    public void startTheServer() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/static-apc/viewer.apk", exchange -> {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(viewer.length));
            // A length of -1 tells HttpServer there is no body, so a HEAD request gets only the
            // headers, including the Content-Length set by hand above.
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : viewer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(head ? new byte[0] : viewer);
            }
        });
        server.start();
        // setProperty returns the previous value, which stopTheServer puts back so later tests see
        // the property as before.
        closedPort = System.setProperty("office.download.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/static-apc/");
        // Registers block counts for external storage so a free-space check there finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
    }

    @After
    public void stopTheServer() {
        System.setProperty("office.download.url", closedPort);
        server.stop(0);
    }

    /** Waits up to ten seconds for the download's worker to hand the activity an installer intent. */
    private static Intent installerStarted(Activity activity) throws InterruptedException {
        Intent install = null;
        // At most 1000 rounds of 10 ms, about ten seconds; idling the main looper runs what the
        // worker posted before the activity is checked for a started intent.
        for (int i = 0; i < 1000 && install == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(activity).getNextStartedActivity();
        }
        return install;
    }

    @Test
    public void downloadsTheViewerAndAsksToInstallIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OfficeDownloadService.downloadWithViewerApkName(activity, "viewer.apk", new Stack<String>(), 1);

        Intent install = installerStarted(activity);
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // Reading the file at the intent's data path proves the downloaded bytes equal the served
        // body.
        assertArrayEquals(viewer, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void theServiceChecksDownloadsAndInstallsNewerViewers() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HOfficeService office = new HOfficeService(activity);
        assertTrue(office.prepareService(activity, true)); // the build's closed port: nothing to download
        office.requestDownloadViewer(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        UpdateServer updates = new UpdateServer();
        // office.download.url needs no restore in this block, since stopTheServer resets it.
        String closed = System.setProperty("office.version.url", updates.getUrl() + "/");
        System.setProperty("office.download.url", updates.getUrl() + "/static-apc/");
        try {
            assertTrue(office.prepareService(activity, true)); // "same" for every module
            updates.putFile("/static-apc/hcell-2.0.apk", "hcell 2.0".getBytes(StandardCharsets.UTF_8));
            updates.putFile("/static-apc/hwrite-2.0.apk", "hwrite 2.0".getBytes(StandardCharsets.UTF_8));
            // With newer packages for two modules published, the check is expected to return
            // false, meaning there is something to download.
            assertFalse(office.prepareService(activity, true));

            office.requestDownloadViewer(activity);
            Intent first = installerStarted(activity);
            // The test expects the first install request to return false and start the next
            // installer, and a further request to return true once none remain.
            assertFalse(office.requestInstallDownloadedViewer(activity));
            Intent second = shadowOf(activity).getNextStartedActivity();
            assertTrue(office.requestInstallDownloadedViewer(activity));
            assertEquals(Intent.ACTION_VIEW, second.getAction());
            // Sets are compared because the order in which the two modules install is not
            // asserted.
            assertEquals(new HashSet<>(Arrays.asList("hcell 2.0", "hwrite 2.0")), new HashSet<>(Arrays.asList(
                    new String(Files.readAllBytes(new File(first.getData().getPath()).toPath()), StandardCharsets.UTF_8),
                    new String(Files.readAllBytes(new File(second.getData().getPath()).toPath()), StandardCharsets.UTF_8))));
        } finally {
            System.setProperty("office.version.url", closed);
            updates.stop();
        }
    }

    @Test
    public void aServerThatNeverAnswersDoesNotHoldTheVersionCheck() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HOfficeService office = new HOfficeService(activity);
        // This socket accepts connections into its backlog but never reads or answers, so a
        // request to it hangs until the client's own timeout ends it.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            String closed = System.setProperty("office.version.url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            try {
                // The check runs on its own thread so get can cap the wait at 30 seconds; a
                // timeout throws and fails the test.
                FutureTask<Boolean> check = new FutureTask<Boolean>(() -> office.prepareService(activity, true));
                new Thread(check).start();
                assertTrue(check.get(30, TimeUnit.SECONDS)); // no answer: nothing to download
            } finally {
                System.setProperty("office.version.url", closed);
            }
        }
    }

    @Test
    public void aMissingFileReportsTheError() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OfficeDownloadService.downloadWithViewerApkName(activity, "missing.apk", new Stack<String>(), 1);

        // Polls up to about ten seconds for any toast to appear.
        for (int i = 0; i < 1000 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Passing the toast text as the message shows it if the assertion fails.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("download error"));
        // No installer is started when the download fails.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
