/*
 * Follows a share from another app into a group. The share is resolved against the package
 * manager, and StartActivityForExternalApp forwards it to StartActivity, which starts the hub with
 * the URIs. The hub then starts the viewer, whose manifest should end up with one page per
 * picture. setUp prepares a mesh service and the group helpers; tearDown destroys the service.
 * Background work is awaited with bounded polling loops of TestGroup.agree, a short sleep and
 * TestGroup.idle. Other tests run ManifestGenerator directly on a local and a remote URI, and
 * check that an audio type is not offered the share.
 */
package com.samsung.groupcast.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.TestGroup;
import com.samsung.groupcast.main.Group;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.session.controller.ManifestGenerator;
import com.samsung.groupcast.viewer.ViewerActivity;
import com.samsung.magnet.service.MagnetService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Another app shares files with GroupPlay: the files start a group and its viewer. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoGroupTest {

    private Application app;
    /**
     * Returned by TestDevice.prepare and kept only so tearDown can destroy it.
     */
    private ServiceController<MagnetService> mesh;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mesh = TestDevice.prepare();
        TestGroup.prepare();
    }

    @After
    public void tearDown() {
        mesh.destroy();
    }

    private Uri picture(String name, int color) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        // A solid-colour 64×48 bitmap saved as PNG makes each picture a real, decodable image. PNG
        // is lossless, so the quality argument has no effect.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The share target Android picks for the intent, or null when GroupPlay is not one. */
    private ResolveInfo target(Intent send) {
        // Returns the first match from this app's package. Null means the system would not list
        // the app as a share target.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(send, 0)) {
            if (info.activityInfo.packageName.equals(app.getPackageName())) {
                return info;
            }
        }
        return null;
    }

    @Test
    public void twoPicturesSharedFromAnotherAppStartAGroupAndItsViewer() throws Exception {
        ArrayList<Uri> pictures = new ArrayList<Uri>();
        pictures.add(picture("beach.png", 0xff3366cc));
        pictures.add(picture("hills.png", 0xff33aa55));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures);
        ResolveInfo info = target(send);
        assertEquals(StartActivityForExternalApp.class.getName(), info.activityInfo.name);

        // setClassName turns the share into an explicit intent for the resolved activity and keeps
        // its type and extras.
        Activity forward = Robolectric.buildActivity(StartActivityForExternalApp.class,
                new Intent(send).setClassName(app, info.activityInfo.name)).setup().get();
        // The forwarding activity finishes as soon as it has passed the share on.
        assertTrue(forward.isFinishing());
        // Read from the application's shadow, because the start was issued there rather than
        // through an activity's shadow.
        Intent startIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), startIntent.getComponent().getClassName());

        // The start screen makes the group by itself for a share.
        StartActivity start = TestDevice.launch(StartActivity.class, startIntent).get();
        Intent hubIntent = Group.started(start, MainActivity.class);
        assertEquals(MainActivity.class.getName(), hubIntent.getComponent().getClassName());
        // The hub receives the shared URIs unchanged under this extra name.
        assertEquals(pictures, hubIntent.getParcelableArrayListExtra("URIS_TO_SHARE_FROM_EXTERNAL"));
        assertEquals(3, hubIntent.getIntExtra(StartActivity.EXTERNAL_APP_TYPE, -1));

        MainActivity hub = TestGroup.hub(hubIntent).get();
        Intent viewer = null;
        // At most 100 rounds of about 20 ms, stopping at the first activity the hub starts.
        for (int i = 0; i < 100 && viewer == null; i++) {
            TestGroup.agree();
            Thread.sleep(20);
            TestGroup.idle();
            viewer = shadowOf(hub).getNextStartedActivity();
        }
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(pictures, viewer.getParcelableArrayListExtra("URIS_TO_SHARE_FROM_EXTERNAL"));

        ViewerActivity shown = TestDevice.launch(ViewerActivity.class, viewer).get();
        // At most 200 rounds, about 4 s of sleep. Each null check guards the call after it, until
        // the "MyImages" collection holds two pages.
        for (int i = 0; i < 200 && (shown.getManifest() == null || shown.getManifest().getCollection("MyImages") == null
                || shown.getManifest().getCollection("MyImages").getPageCount() < 2); i++) {
            TestGroup.agree();
            Thread.sleep(20);
            TestGroup.idle();
        }
        assertEquals(2, shown.getManifest().getCollection("MyImages").getPageCount());
    }

    @Test
    public void anItemThatIsNoLocalFileIsSkippedAndTheOtherPicturesStillMakeTheManifest() throws Exception {
        // The second item is an https URI, not a local file.
        List<Uri> uris = Arrays.asList(picture("beach.png", 0xff3366cc), Uri.parse("https://example.com/hills.png"));
        ManifestGenerator generator = ManifestGenerator.manifestGeneratorForFreshManifest(app.getContentResolver(), uris, "MyImages");
        // The generator works in the background, so getManifest is polled until it stops returning
        // null.
        generator.start();
        for (int i = 0; i < 200 && generator.getManifest() == null; i++) {
            Thread.sleep(20);
            TestGroup.idle();
        }
        // Only the local picture becomes a page; the remote item is skipped without failing the
        // manifest.
        assertEquals(1, generator.getManifest().getCollection("MyImages").getPageCount());
    }

    @Test
    public void aTypeGroupPlayCannotShowIsNotOfferedTheShare() {
        // An mp3 share matches none of the app's share targets, so target returns null.
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/mpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/Music/song.mp3"));
        assertNull(target(send));
    }
}
