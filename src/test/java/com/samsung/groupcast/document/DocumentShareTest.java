/*
 * Drives document sharing from the hub. share writes PDF-like text into the app's files directory,
 * asks the hub for a document share, finds the file-picker request among the started activities
 * and answers it with the file's path. The tests then wait with MeshTestNode.until for a viewer
 * intent, for drawn page screenshots or for a refusal. One test joins a MeshTestNode peer to the
 * session's channel and pulls each rendered page through fetch.
 */
package com.samsung.groupcast.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.ViewPager;

import com.samsung.groupcast.R;
import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.main.Group;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.DataKey;
import com.samsung.groupcast.messaging.v1.FileRequestV1;
import com.samsung.groupcast.session.model.ItemsCollection;
import com.samsung.groupcast.viewer.DocumentPageViewer;
import com.samsung.groupcast.viewer.ViewerActivity;
import com.samsung.magnet.MeshTestNode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Documents shared from the hub: picked in the file picker, checked and counted by the document engine, rendered page by page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentShareTest {

    private static final String THREE_PAGES = "%PDF-1.4\n1 0 obj << /Type /Pages /Count 3 >>\n"
            + "2 0 obj << /Type /Page >>\n3 0 obj << /Type /Page >>\n4 0 obj << /Type /Page >>\n%%EOF\n";

    /** The next activity the caller started of the given type, waiting for it while the app works. */
    public static Intent started(Activity caller, Class<?> type) {
        // A one-element array, because the lambda may only capture effectively final locals yet
        // has to hand the match back.
        Intent[] found = new Intent[1];
        MeshTestNode.until(() -> {
            // Each poll drains the queue of started activities until one for the type turns up.
            // Intents for other components, and intents without a component, are consumed and
            // dropped.
            for (Intent i; found[0] == null && (i = shadowOf(caller).getNextStartedActivity()) != null;) {
                found[0] = i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** What the peer receives when it asks the app's node for this data. */
    public static byte[] fetch(MeshTestNode peer, String channel, String app, String type, String id) throws Exception {
        // The peer sends a request for the type and id, then waits for the app's OFFER, whose
        // second value is the file hash. Accepting that hash leads to RECEIVED, whose third value
        // is the path of the local copy.
        FileRequestV1 request = new FileRequestV1(new DataKey(type, id));
        peer.mesh.sendData_(channel, app, request.getType(), request.getPayload());
        String hash = (String) peer.await("OFFER", app)[1];
        peer.mesh.acceptFile(hash);
        return Files.readAllBytes(new File((String) peer.await("RECEIVED", app, hash)[2]).toPath());
    }

    /** Picks a file with this content in the hub's document picker, in a new group's hub. */
    private static MainActivity share(String name, String content) throws Exception {
        MainActivity hub = Group.create(null).hub.get();
        // Picking is only done once the hub has both its content broker and its shared-experience
        // manager.
        MeshTestNode.until(() -> hub.getContentBroker() != null && hub.getSharedExperienceManager() != null);
        return share(hub, name, content);
    }

    private static MainActivity share(MainActivity hub, String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // ISO-8859-1 turns each character into one byte, so the file holds exactly the text.
        Files.write(file.toPath(), content.getBytes("ISO-8859-1"));
        hub.onStartShareItemSelected(R.drawable.groupcast_main_document);
        ShadowActivity.IntentForResult picker;
        // A share can start more than one activity for result, so requests are taken until the
        // picker's action appears. If the queue runs empty first, picker is null and the loop
        // throws.
        do {
            picker = shadowOf(hub).getNextStartedActivityForResult();
        } while (!"com.sec.android.app.myfiles.PICK_DATA".equals(picker.intent.getAction()));
        shadowOf(hub).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("FILE", file.getPath()));
        return hub;
    }

    @Test
    public void aThreePageDocumentOpensAViewerWithThreeDrawnPages() throws Exception {
        MainActivity hub = share("three.pdf", THREE_PAGES);
        ViewerActivity viewer = TestDevice.launch(ViewerActivity.class, started(hub, ViewerActivity.class)).get();
        assertEquals(3, ((ViewPager) viewer.findViewById(R.id.view_pager)).getAdapter().getCount());

        List<DocumentPageViewer> pages = new ArrayList<DocumentPageViewer>();
        for (Fragment f : viewer.getFragmentManager().getFragments()) {
            if (f instanceof DocumentPageViewer) {
                pages.add((DocumentPageViewer) f);
            }
        }
        assertEquals(3, pages.size());
        // Screenshots arrive after the viewer has started, so the test waits until every page has
        // one.
        MeshTestNode.until(() -> pages.stream().allMatch(p -> p.getScreenshot() != null));
        List<Integer> inks = new ArrayList<Integer>();
        for (DocumentPageViewer page : pages) {
            Bitmap shot = page.getScreenshot();
            assertEquals(Color.WHITE, shot.getPixel(1, 1));
            inks.add(ink(shot));
        }
        // Each page is drawn with its own number, so no two pages look alike.
        assertTrue(inks.get(0) > 0 && inks.stream().distinct().count() == 3);
    }

    @Test
    public void aSecondDeviceOfTheGroupGetsTheRenderedPages() throws Exception {
        MainActivity hub = share("three.pdf", THREE_PAGES);
        started(hub, ViewerActivity.class);
        MeshTestNode peer = new MeshTestNode().start();
        try {
            String channel = Channel.getChannelIdForSession(hub.getSession());
            peer.mesh.joinChannel(channel);
            // The first value of the JOIN event names the app's side of the channel, and each
            // fetch addresses it.
            String app = (String) peer.await("JOIN")[0];
            ItemsCollection pages = hub.getManifest().getCollection("MyDocumentPages");
            assertEquals(3, pages.getPageCount());
            for (int i = 0; i < 3; i++) {
                byte[] png = fetch(peer, channel, app, "CONTENT", pages.getPageContentId(i));
                Bitmap page = BitmapFactory.decodeByteArray(png, 0, png.length);
                // The proportion is compared in whole percent. 1169*100/827 is 141 in integer
                // division, so 827x1169 passes, and so does 1654x2338, since 233800/1654 is also
                // 141.
                assertEquals(1169 * 100 / 827, page.getHeight() * 100 / page.getWidth());
                assertEquals(Color.WHITE, page.getPixel(1, 1));
            }
        } finally {
            peer.stop();
        }
    }

    @Test
    public void aDocumentTheEngineCannotOpenOrOfMoreThanThirtyPagesIsRefusedWithItsMessage() throws Exception {
        MainActivity hub = share("locked.pdf", "%PDF-1.4\n1 0 obj << /Encrypt 2 0 R >>\n%%EOF\n");
        String refused = hub.getString(R.string.tag_drm_document);
        MeshTestNode.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()));

        // Thirty-one page objects, numbered 2 to 32, one more than the thirty in the test's name,
        // with no /Pages count.
        StringBuilder pages = new StringBuilder("%PDF-1.4\n");
        for (int i = 0; i < 31; i++) {
            pages.append(i + 2).append(" 0 obj << /Type /Page >>\n");
        }
        share(hub, "long.pdf", pages.toString());
        MeshTestNode.until(() -> hub.getFragmentManager().findFragmentByTag(MainActivity.DOC_TOO_LARGE_TAG) != null);
        assertNull(hub.getManifest().getCollection("MyDocumentPages"));
        // The started-activity queue is drained to show that no viewer was opened for either
        // refused file.
        for (Intent i; (i = shadowOf(hub).getNextStartedActivity()) != null;) {
            assertNotEquals(ViewerActivity.class.getName(), i.getComponent() == null ? null : i.getComponent().getClassName());
        }
    }

    /**
     * Adds the weight x*31+y for every second pixel in each direction whose red channel is under
     * 128, so both the amount of ink and where it lies change the total. For example, a dark pixel
     * at (4, 2) adds 126.
     */
    private static int ink(Bitmap page) {
        int ink = 0;
        for (int y = 0; y < page.getHeight(); y += 2) {
            for (int x = 0; x < page.getWidth(); x += 2) {
                ink += Color.red(page.getPixel(x, y)) < 128 ? (x * 31 + y) : 0;
            }
        }
        return ink;
    }
}
