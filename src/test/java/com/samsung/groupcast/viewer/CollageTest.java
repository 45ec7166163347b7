/*
 * Builds single-colour PNG pictures, shares them from the hub by answering its multi-pick request,
 * opens them in ViewerActivity, presses the collage button and launches the CollageViewerActivity
 * that the viewer starts. Each picture's path goes into mPictures in creation order, and picture i
 * is drawn in COLORS[i], so shown() can tell which picture fills a region by sampling the colour
 * at its centre. The tests check the laid-out page, the engine's swap and replace, and a second
 * mesh node that fetches the session's manifest and the page's pictures. openCollage sets mViewer,
 * which the third test reads afterwards.
 */
package com.samsung.groupcast.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.samsung.groupcast.R;
import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.document.DocumentShareTest;
import com.samsung.groupcast.main.Group;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.session.model.CollagePageItem;
import com.samsung.groupcast.session.model.ItemsCollection;
import com.samsung.groupcast.session.model.Manifest;
import com.samsung.magnet.MeshTestNode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import siso.AutoCollage.Collage;
import siso.AutoCollage.ImageROIInfo;

/** Collage pages made from the pictures shared in the hub: the viewer's collage button, the collage viewer, the engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageTest {

    /**
     * Pictures 0, 1 and 2 are red, green and blue; yellow is used only for the replacing picture.
     * Any two of these differ by at least 255 in their summed channel differences, so a pixel
     * matches at most one.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    /**
     * Also numbers the files: the first call writes picture0.png, the second picture1.png.
     */
    private final List<String> mPictures = new ArrayList<String>();
    private ViewerActivity mViewer;

    /** A plain picture of one colour. */
    private String picture(int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture" + mPictures.size() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG at quality 100 is lossless, so a decoded pixel keeps the exact colour.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mPictures.add(file.getPath());
        return file.getPath();
    }

    /** Shares three pictures from the hub, opens them in the viewer and presses its collage button. */
    private CollageViewerActivity openCollage(MainActivity hub) throws Exception {
        // Polls until both the broker and the manager exist before the share begins.
        MeshTestNode.until(() -> hub.getContentBroker() != null && hub.getSharedExperienceManager() != null);
        String[] paths = {picture(COLORS[0]), picture(COLORS[1]), picture(COLORS[2])};
        hub.onStartShareItemSelected(R.drawable.groupcast_main_photo);
        ShadowActivity.IntentForResult picker;
        do {
            picker = shadowOf(hub).getNextStartedActivityForResult();
        } while (!"com.sec.android.app.myfiles.PICK_DATA_MULTIPLE".equals(picker.intent.getAction()));
        shadowOf(hub).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("FILE", paths));
        mViewer = TestDevice.launch(ViewerActivity.class, DocumentShareTest.started(hub, ViewerActivity.class)).get();
        MeshTestNode.until(() -> {
            // The menu is rebuilt on every poll so the collage button's enabled state reflects the
            // current state of the viewer.
            mViewer.invalidateOptionsMenu();
            return mViewer.findViewById(R.id.action_bar_item_collage).isEnabled();
        });
        mViewer.findViewById(R.id.action_bar_item_collage).performClick();
        CollageViewerActivity collage = TestDevice.launch(CollageViewerActivity.class,
                DocumentShareTest.started(mViewer, CollageViewerActivity.class)).get();
        // shown() reads the screenshot, so the wait covers both the fragment and its screenshot.
        MeshTestNode.until(() -> page(collage) != null && page(collage).getScreenshot() != null);
        return collage;
    }

    /** The collage page the viewer shows. */
    private static CollageViewer page(CollageViewerActivity collage) {
        // Returns null while no CollageViewer fragment exists, and the wait in openCollage relies
        // on that.
        for (Fragment f : collage.getFragmentManager().getFragments()) {
            if (f instanceof CollageViewer) {
                return (CollageViewer) f;
            }
        }
        return null;
    }

    /** The picture each region shows: the colour at its centre, by the index of that colour. */
    private static List<Integer> shown(Bitmap page, ImageROIInfo regions) {
        List<Integer> shown = new ArrayList<Integer>();
        for (int i = 0; i < regions.getCount(); i++) {
            // Region coordinates are in a 1080 by 1920 space and are scaled to the bitmap.
            // Multiplying before dividing keeps integer precision: a region at x 0 with width 540
            // has its centre at 270, which is 270 * 270 / 1080 = 67 on a 270-wide bitmap.
            int pixel = page.getPixel((regions.getxROI(i) + regions.getWidth(i) / 2) * page.getWidth() / 1080,
                    (regions.getyROI(i) + regions.getHeight(i) / 2) * page.getHeight() / 1920);
            for (int c = 0; c < COLORS.length; c++) {
                // A region whose centre matches no colour adds nothing, so the list comes out
                // shorter than the region count and the equality check fails.
                if (Math.abs(Color.red(pixel) - Color.red(COLORS[c])) + Math.abs(Color.green(pixel) - Color.green(COLORS[c]))
                        + Math.abs(Color.blue(pixel) - Color.blue(COLORS[c])) < 60) {
                    shown.add(c);
                }
            }
        }
        return shown;
    }

    @Test
    public void aCollageOfThreePicturesOpensWithThreeRegionsEachShowingItsPicture() throws Exception {
        CollageViewerActivity collage = openCollage(Group.create(null).hub.get());
        // The layout of the pooler's first collaged page.
        ImageROIInfo regions = collage.getPooler().getCollagedImage(0).getROI();
        assertEquals(3, regions.getCount());
        // Regions 0 to 2 show red, green and blue, the order in which the pictures were shared.
        assertEquals(Arrays.asList(0, 1, 2), shown(page(collage).getScreenshot(), regions));
    }

    @Test
    public void swappingTwoRegionsSwapsTheirPicturesAndReplacingOnePutsTheNewPictureThere() throws Exception {
        CollageViewerActivity collage = openCollage(Group.create(null).hub.get());
        // The pooler's engine, set up as the pooler sets it up for a page.
        Collage engine = collage.getPooler().getCollageEngineSingleInstance();
        engine.setConfig(CollagePooler.IMG_WIDTH_FOR_COLLAGE, CollagePooler.IMG_HEIGHT_FOR_COLLAGE, Collage.PixelFormat.ARGB_8888);
        // Given a copy of the paths, so the later picture() call that appends to mPictures leaves
        // the engine's list unchanged.
        assertTrue(engine.create(new ArrayList<String>(mPictures)));
        assertEquals(Arrays.asList(0, 1, 2), shown(engine.getOutputBitmap(), engine.getAllImageROI()));

        // Exchanges the pictures of regions 0 and 2: red and blue change places, giving 2, 1, 0.
        assertTrue(engine.swapROI(0, 2));
        assertEquals(Arrays.asList(2, 1, 0), shown(engine.getOutputBitmap(), engine.getAllImageROI()));

        // Yellow, colour index 3, replaces the green of region 1, giving 2, 3, 0.
        assertTrue(engine.replaceROI(picture(COLORS[3]), 1));
        assertEquals(Arrays.asList(2, 3, 0), shown(engine.getOutputBitmap(), engine.getAllImageROI()));
        engine.clear();
    }

    @Test
    public void aSecondDeviceOfTheGroupGetsTheCollagePages() throws Exception {
        MainActivity hub = Group.create(null).hub.get();
        openCollage(hub);
        MeshTestNode peer = new MeshTestNode().start();
        try {
            String channel = Channel.getChannelIdForSession(hub.getSession());
            peer.mesh.joinChannel(channel);
            // The first value of the JOIN event is the app id that the fetch requests use.
            String app = (String) peer.await("JOIN")[0];
            Manifest shared = mViewer.getManifest();
            // The manifest is fetched by the id of the one the viewer shares, then parsed from
            // UTF-8 JSON.
            Manifest manifest = new Manifest(new JSONObject(new String(DocumentShareTest.fetch(peer, channel, app, "MANIFEST", shared.getManifestId()), "UTF-8")), 0);

            ItemsCollection pages = manifest.getCollection("MyCollagePages");
            assertEquals(1, pages.getPageCount());
            ItemsCollection images = manifest.getCollection("MyImages");
            List<String> ids = new ArrayList<String>();
            for (int i = 0; i < images.getPageCount(); i++) {
                ids.add(images.getPageContentId(i));
            }
            // The page's source list must equal the MyImages content ids, in page order.
            assertEquals(ids, ((CollagePageItem) pages.getItem(0)).getSourcList());
            // The page's pictures come on request, for the second device to lay the page out.
            for (int i = 0; i < ids.size(); i++) {
                byte[] picture = DocumentShareTest.fetch(peer, channel, app, "CONTENT", ids.get(i));
                // Pixel (1, 1) of each fetched picture must equal its colour exactly, because the
                // pictures were lossless PNGs.
                assertEquals(COLORS[i], BitmapFactory.decodeByteArray(picture, 0, picture.length).getPixel(1, 1));
            }
        } finally {
            // In finally, so the peer node stops even when an assertion fails.
            peer.stop();
        }
    }
}
