/*
 * Tests the packager activity as a share of pictures starts it. Each test writes small PNG files
 * into the cache directory, starts the packager with ACTION_SEND_MULTIPLE and their file URIs, and
 * makes AsyncTask work run inline so packaging completes during setup and looper idling. The
 * checks then read the intent the packager started: the viewer class, the zip type, the
 * passed-through extras, the generated JSON counts and the archive entries byte for byte, and
 * confirm the packager is finishing with no second intent.
 */
package com.samsung.allshare.presenter.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.samsung.groupcast.viewer.ViewerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The packager as the session creator starts it for two shared pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenterSlidePackagerTest {

    /**
     * Fills a 4 by 4 bitmap, compresses it as PNG, and writes and returns the same bytes, so
     * archive entries can be compared byte for byte.
     */
    private static byte[] picture(File file, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes.toByteArray());
        out.close();
        return bytes.toByteArray();
    }

    private static byte[] read(ZipFile zip, ZipEntry entry) throws IOException {
        InputStream in = zip.getInputStream(entry);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads until read returns -1 at end of stream, copying only the n bytes each call filled.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    @Test
    public void twoSharedPicturesArePackedAndTheViewerOpensTheArchive() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File red = new File(dir, "red.png");
        File blue = new File(dir, "blue.png");
        byte[][] pictures = {picture(red, Color.RED), picture(blue, Color.BLUE)};
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(red));
        uris.add(Uri.fromFile(blue));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PresenterSlidePackager.class)
                .setAction(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .putExtra("LEGACY_CONTENT_JSON", "{}")
                .putExtra("PIN", "1234");
        // Runs AsyncTask background work on the calling thread, so packaging is done before the
        // looper idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        PresenterSlidePackager packager = Robolectric.buildActivity(PresenterSlidePackager.class, intent).setup().get();
        // Runs what was posted to the main thread, such as the task's completion, which starts the
        // viewer.
        shadowOf(Looper.getMainLooper()).idle();

        Intent viewer = shadowOf(packager).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("application/zip", viewer.getType());
        assertEquals("1234", viewer.getStringExtra("PIN"));
        assertEquals(2, viewer.getIntExtra("INITIAL_SHARE_COUNT", 0));
        JSONObject json = new JSONObject(viewer.getStringExtra("LEGACY_CONTENT_JSON"));
        // The input JSON was empty, so both counts here were filled in by the packager.
        assertEquals(2, json.getInt("IMAGECOUNT"));
        assertEquals(0, json.getInt("AUDIOCOUNT"));

        Uri archive = viewer.getParcelableExtra(Intent.EXTRA_STREAM);
        ZipFile zip = new ZipFile(archive.getPath());
        assertEquals(2, zip.size());
        // Entry names are the share's index, an underscore and the original file name, in the
        // order of the URI list.
        assertArrayEquals(pictures[0], read(zip, zip.getEntry("0_red.png")));
        assertArrayEquals(pictures[1], read(zip, zip.getEntry("1_blue.png")));
        zip.close();
        assertTrue(packager.isFinishing());
        // Only one activity is started.
        assertNull(shadowOf(packager).getNextStartedActivity());
    }

    @Test
    public void aShareWithoutLegacyJsonStillOpensTheViewer() throws Exception {
        File red = new File(RuntimeEnvironment.getApplication().getCacheDir(), "only.png");
        picture(red, Color.RED);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(red));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PresenterSlidePackager.class)
                .setAction(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        PresenterSlidePackager packager = Robolectric.buildActivity(PresenterSlidePackager.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent viewer = shadowOf(packager).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // Without the legacy extra on the share, the viewer intent carries none either.
        assertNull(viewer.getStringExtra("LEGACY_CONTENT_JSON"));
        assertTrue(packager.isFinishing());
    }
}
