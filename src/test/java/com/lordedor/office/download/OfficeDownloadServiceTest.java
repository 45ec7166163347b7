package com.lordedor.office.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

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
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Stack;

/** The viewer download fetches from a server on this machine, pointed at by office.download.url. */
@RunWith(RobolectricTestRunner.class)
public class OfficeDownloadServiceTest {
    private final byte[] viewer = "the viewer package".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;

    @Before
    public void startTheServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/static-apc/viewer.apk", exchange -> {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(viewer.length));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : viewer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(head ? new byte[0] : viewer);
            }
        });
        server.start();
        System.setProperty("office.download.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/static-apc/");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
    }

    @After
    public void stopTheServer() {
        System.clearProperty("office.download.url");
        server.stop(0);
    }

    @Test
    public void downloadsTheViewerAndAsksToInstallIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OfficeDownloadService.downloadWithViewerApkName(activity, "viewer.apk", new Stack<String>(), 1);

        Intent install = null;
        for (int i = 0; i < 1000 && install == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertArrayEquals(viewer, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void aMissingFileReportsTheError() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OfficeDownloadService.downloadWithViewerApkName(activity, "missing.apk", new Stack<String>(), 1);

        for (int i = 0; i < 1000 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("download error"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
