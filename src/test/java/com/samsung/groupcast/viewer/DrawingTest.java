/*
 * setUp prepares the mesh service, opens the hub in group "Draw", adds a red and a green PNG to
 * "MyImages" through onContentPicked, opens the ViewerActivity the hub starts, attaches a
 * PeerDevice to the viewer's session and turns on drawing mode. Tests drive the page with touch
 * events sent through the activity and read the result by rendering the page view into a bitmap.
 * They read what the other device received from PeerDevice's edits and pagesShown. settle()
 * repeatedly idles the main looper with short sleeps, and MeshTestNode.until polls a condition.
 * openViewer replaces viewerController, viewer and page each time a test reopens the viewer.
 */
package com.samsung.groupcast.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.samsung.groupcast.R;
import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.IntentTools;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.view.BrushSizePicker;
import com.samsung.groupcast.view.ColorPickerView;
import com.samsung.groupcast.view.GradientColorPicker;
import com.samsung.groupcast.view.PaintViewPath;
import com.samsung.groupcast.view.ViewPager;
import com.samsung.magnet.MeshTestNode;
import com.samsung.magnet.service.MagnetService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Drawing on the viewer's pages as the hub opens the viewer on two added pictures, with a second device of the
 * group (PeerDevice) on this machine: strokes are kept and sent, eraser and clear, pen settings, saving, and
 * private mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MagnetService> mesh;
    private MainActivity hub;
    private ActivityController<ViewerActivity> viewerController;
    private ViewerActivity viewer;
    private ImageViewer page;
    private PeerDevice peer;

    @Before
    public void openViewerWithPeer() throws Exception {
        // The mesh service controller, destroyed in tearDown.
        mesh = TestDevice.prepare();
        hub = TestDevice.launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("GROUP_NAME", "Draw")).get();
        MeshTestNode.until(() -> hub.getSharedExperienceManager() != null);
        // The photo tile, then the two pictures the picker hands back.
        hub.onStartShareItemSelected(R.drawable.groupcast_main_photo);
        // The activity the photo tile starts is discarded; the pictures go straight to
        // onContentPicked instead.
        shadowOf(hub).getNextStartedActivity();
        ArrayList<Uri> pictures = new ArrayList<Uri>();
        for (int colour : new int[] { Color.RED, Color.GREEN }) {
            File file = File.createTempFile("picture", ".png");
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colour);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            pictures.add(Uri.fromFile(file));
        }
        hub.onContentPicked(null, pictures, "MyImages");
        openViewer();
        // Red at the centre means the first picture is shown, so later pixel checks read a loaded
        // page.
        MeshTestNode.until(() -> pixel(page, 0.5f, 0.5f) == Color.RED);

        peer = new PeerDevice(viewer.getSession());
        // Waiting until the channel counts the peer makes sure the first strokes are sent to it.
        MeshTestNode.until(() -> viewer.getSharedExperienceManager().getSessionChannel().getPeerCount() == 1);
        tap(R.id.action_bar_item_drawing_mode);
        // Every test starts in drawing mode.
        assertTrue(page.isPaintingEnabled());
    }

    /** Opens the viewer the hub starts. */
    private void openViewer() {
        final Intent[] opened = new Intent[1];
        // Once found, the intent is kept in opened[0]; the || short-circuits, so later polls do
        // not take more intents off the queue.
        MeshTestNode.until(() -> opened[0] != null || (opened[0] = shadowOf(hub).getNextStartedActivity()) != null);
        assertEquals(ViewerActivity.class.getName(), opened[0].getComponent().getClassName());
        viewerController = TestDevice.launch(ViewerActivity.class, opened[0]);
        viewer = viewerController.get();
        // primaryPage throws an AssertionError when no primary page exists yet.
        page = primaryPage(viewer);
    }

    @After
    public void tearDown() throws Exception {
        peer.stop();
        mesh.destroy();
        // Runs whatever the service's destruction posted to the main looper before the next test.
        ShadowLooper.idleMainLooper();
    }

    private static ImageViewer primaryPage(android.app.Activity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof ImageViewer && ((ImageViewer) fragment).isPrimaryViewer()) {
                return (ImageViewer) fragment;
            }
        }
        throw new AssertionError("no primary page");
    }

    private String contentId(int index) {
        // Edits and pagesShown are matched by this id of the picture at the given page index.
        return viewer.getManifest().getCollection("MyImages").getPageContentId(index);
    }

    private void tap(int id) {
        viewer.findViewById(id).performClick();
        settle();
    }

    private static void settle() {
        // Fifteen rounds of idling with a 20 ms sleep, about 300 ms in all; work posted from other
        // threads during a sleep runs in the next idle.
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(20);
        }
    }

    /** The colour shown at a point of the page given as fractions of the page's view. */
    private static int pixel(ImageViewer page, float fx, float fy) {
        View view = page.getView();
        // Renders the whole view. The fractions are truncated to pixels, so fx 0.5 on a 1080-wide
        // view gives x 540.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel((int) (view.getWidth() * fx), (int) (view.getHeight() * fy));
    }

    /** The user's finger across the page from x = 0.3 to 0.7 of its width at height fy. */
    private void stroke(float fy) {
        // Counted before the touches, so the wait below sees the new path.
        final int paths = page.getDrawingPaths().size();
        View view = page.getView();
        int[] at = new int[2];
        // The activity dispatches in window coordinates, so the view's position in the window is
        // added.
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() * 0.3f, y, 0));
        // Settling after the down lets the page handle it before the moves arrive.
        settle();
        // Eight moves at 0.35 to 0.70 of the width, 10 ms apart, then the up at 0.7 at t + 100.
        // The stroke therefore passes through x = 0.5, where the tests sample it.
        for (int k = 1; k <= 8; k++) {
            viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE,
                    at[0] + view.getWidth() * (0.3f + k * 0.05f), y, 0));
        }
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0] + view.getWidth() * 0.7f, y, 0));
        // The page holds a stroke's first touch back for a moment before it draws.
        MeshTestNode.until(() -> page.getDrawingPaths().size() > paths);
    }

    private List<PeerDevice.Edit> awaitStrokeAtPeer(final String pathId) {
        // Waits for the closing edit of this path, then collects that path's edits from a copy of
        // peer.edits taken at that moment.
        MeshTestNode.until(() -> peer.lastEdit() != null && pathId.equals(peer.lastEdit().pathId) && peer.lastEdit().closing);
        List<PeerDevice.Edit> got = new ArrayList<PeerDevice.Edit>();
        for (PeerDevice.Edit edit : new ArrayList<PeerDevice.Edit>(peer.edits)) {
            if (pathId.equals(edit.pathId)) {
                got.add(edit);
            }
        }
        return got;
    }

    private PaintViewPath lastPath() {
        // Throws IndexOutOfBoundsException when the page has no paths.
        return page.getDrawingPaths().get(page.getDrawingPaths().size() - 1);
    }

    @Test
    public void aStrokeOnPageOneIsKeptSentAndAPeersStrokeShowsThere() {
        // The pen's colour before any settings change.
        int pen = viewer.getCurrentSettings().getColor();
        stroke(0.4f);
        assertEquals(1, page.getDrawingPaths().size());
        // The stroke at height 0.4 covers (0.5, 0.4), while the centre still shows the red
        // picture.
        assertClose(pen, pixel(page, 0.5f, 0.4f));
        assertEquals(Color.RED, pixel(page, 0.5f, 0.5f));

        List<PeerDevice.Edit> sent = awaitStrokeAtPeer(lastPath().getPathId());
        // One stroke reaches the peer as at least three edits, and every one carries page 0's
        // content id, the pen colour and no eraser flag.
        assertTrue(sent.size() >= 3);
        for (PeerDevice.Edit edit : sent) {
            assertEquals(contentId(0), edit.contentId);
            assertEquals(pen, edit.color);
            assertFalse(edit.eraser);
        }

        peer.drawStroke(contentId(0), "peer-stroke", Color.BLUE, false);
        // The peer's path is drawn once the page redraws, which may come after the path is added.
        MeshTestNode.until(() -> page.getDrawingPaths().size() == 2 && close(Color.BLUE, pixel(page, 0.5f, 0.5f)));
        // The peer's path id is kept as sent and is now the page's last path.
        assertEquals("peer-stroke", lastPath().getPathId());
        assertClose(Color.BLUE, pixel(page, 0.5f, 0.5f));
        assertClose(pen, pixel(page, 0.5f, 0.4f));

        // The drawing is kept when the viewer is left and opened again from the hub's photo tile.
        viewer.finish();
        viewerController.pause().stop().destroy();
        hub.onStartShareItemSelected(R.drawable.groupcast_main_photo);
        // openViewer replaces viewer and page, so the polling below reads the reopened page.
        openViewer();
        MeshTestNode.until(() -> close(pen, pixel(page, 0.5f, 0.4f)) && close(Color.BLUE, pixel(page, 0.5f, 0.5f)));
    }

    @Test
    public void theEraserRemovesStrokesOnBothDevicesAndClearAllEmptiesThePage() {
        stroke(0.4f);
        // A first tap on the eraser switches to it, and erasing along the same line brings back
        // the red underneath.
        tap(R.id.action_bar_item_eraser);
        stroke(0.4f);
        assertEquals(Color.RED, pixel(page, 0.5f, 0.4f));
        for (PeerDevice.Edit edit : awaitStrokeAtPeer(lastPath().getPathId())) {
            assertTrue(edit.eraser);
        }

        peer.drawStroke(contentId(0), "peer-stroke", Color.BLUE, false);
        MeshTestNode.until(() -> close(Color.BLUE, pixel(page, 0.5f, 0.5f)));
        // The peer's eraser, whose colour 0 is unused, removes its own blue stroke from this page.
        peer.drawStroke(contentId(0), "peer-eraser", 0, true);
        MeshTestNode.until(() -> pixel(page, 0.5f, 0.5f) == Color.RED);

        // A second tap on the eraser opens its settings, whose clear-all resets the page on both devices.
        tap(R.id.action_bar_item_eraser);
        PopupWindow eraser = shadowOf(app).getLatestPopupWindow();
        assertTrue(eraser.isShowing());
        eraser.getContentView().findViewById(R.id.clear_all_button).performClick();
        settle();
        assertTrue(page.getDrawingPaths().isEmpty());
        // The peer's last edit becomes a clear edit for page 0.
        MeshTestNode.until(() -> peer.lastEdit().clear);
        assertEquals(contentId(0), peer.lastEdit().contentId);
    }

    @Test
    public void backWithNobodyElseOnThePicturesAsksBeforeTheSharedPicturesAreReset() {
        // Back is pressed twice. Negative closes the dialog and keeps the viewer open; positive
        // finishes it.
        for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
            viewer.onBackPressed();
            settle();
            ((AlertDialog) ((DialogFragment) viewer.getFragmentManager().findFragmentByTag(
                    ViewerActivity.CONTENTS_RESET_CONFIRM_FRAGMENT)).getDialog()).getButton(button).performClick();
            settle();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, viewer.isFinishing());
        }
        viewerController.pause().stop().destroy();
        // Once the viewer is destroyed, the hub's session manifest has no MyImages collection
        // left.
        MeshTestNode.until(() -> hub.getSharedExperienceManager().getSession().getManifest().getCollection("MyImages") == null);
    }

    @Test
    public void thePenColourAndSizeChosenInTheSettingsApplyToTheNextStroke() {
        // The pen is selected in drawing mode: a tap on it opens its settings.
        tap(R.id.action_bar_item_pen_settings);
        PopupWindow settings = shadowOf(app).getLatestPopupWindow();
        assertTrue(settings.isShowing());
        View content = settings.getContentView();
        ColorPickerView colours = findView(content, ColorPickerView.class);
        // A colour of the palette's top row other than the pen's.
        for (float x : new float[] { colours.getWidth() / 2f, 1 }) {
            long t = SystemClock.uptimeMillis();
            // An ACTION_UP alone at y = 1 selects the touched colour.
            colours.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1, 0));
            if (colours.getColor() != viewer.getCurrentSettings().getColor()) {
                break;
            }
        }
        int colour = colours.getColor();
        assertTrue(colour != viewer.getCurrentSettings().getColor());
        BrushSizePicker size = findView(content, BrushSizePicker.class);
        ((SeekBar) size.getChildAt(0)).setProgress(20);
        float brush = size.getBrushSize();
        content.findViewById(R.id.tag_pen_dialog_ok_btn).performClick();
        settle();
        assertFalse(settings.isShowing());

        stroke(0.4f);
        assertEquals(colour, lastPath().getColor());
        assertEquals(brush, lastPath().getStrokeWidth(), 0.01f);
        assertClose(colour, pixel(page, 0.5f, 0.4f));
        PeerDevice.Edit sent = awaitStrokeAtPeer(lastPath().getPathId()).get(0);
        assertEquals(colour, sent.color);
        // The sent size is the brush divided by the larger display side: a 24 px brush on a 1080
        // by 1920 display gives 0.0125.
        assertEquals(brush / Math.max(Environment.getDisplayWidth(), Environment.getDisplayHeight()), sent.relativeSize, 0.001);
    }

    @Test
    public void theDpadLeavesThePaletteAtItsBottomRowForTheViewBelow() {
        tap(R.id.action_bar_item_pen_settings);
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        ColorPickerView colours = findView(content, ColorPickerView.class);
        assertTrue(colours.requestFocus());
        // At most three presses. The loop stops as soon as the palette loses focus, after which
        // focus must be on the gradient picker.
        for (int i = 0; i < 3 && colours.isFocused(); i++) {
            colours.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        }
        assertTrue(content.findFocus() instanceof GradientColorPicker);
    }

    /**
     * Depth-first and including the root; returns the first match, or null when none is found.
     */
    private static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The folder the viewer saves pages in, emptied of an earlier test's pages (its path is fixed per process). */
    private static File savedDir() {
        File dir = new File(IntentTools.EXTRA_MYFILES_INITIAL_FOLDER, "GroupPlay");
        File[] old = dir.listFiles();
        // listFiles returns null for a missing folder, which is treated as empty. Removing files
        // and then the folder leaves each test only its own saved page.
        for (File file : old == null ? new File[0] : old) {
            file.delete();
        }
        dir.delete();
        return dir;
    }

    /** Menu: save; the save dialog offers a screenshot once the page is drawn on. */
    private void saveScreenshot() {
        shadowOf(viewer).clickMenuItem(R.id.menu_save_file);
        settle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) viewer.getFragmentManager().findFragmentByTag("SAVE_FILE"))
                .getDialog();
        // Three entries. Position 1 is the screenshot choice that the performItemClick below
        // selects.
        assertEquals(3, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, 1, 1);
        // The "SAVING" fragment going away marks the end of the save.
        MeshTestNode.until(() -> viewer.getFragmentManager().findFragmentByTag("SAVING") == null);
        settle();
    }

    @Test
    public void savingWritesAnImageOfThePageWithItsStroke() {
        int pen = viewer.getCurrentSettings().getColor();
        File dir = savedDir();
        stroke(0.5f);
        saveScreenshot();
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        // The saved page is a JPEG whose name ends in "_1.jpg".
        assertTrue(saved[0].getName().endsWith("_1.jpg"));
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        assertClose(pen, image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
        // The centre shows the stroke and pixel (2, 2) the red picture; close() absorbs JPEG loss.
        assertClose(Color.RED, image.getPixel(2, 2));
        assertEquals(app.getString(R.string.save_completed_toast_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingWhereNothingCanBeWrittenIsRefused() throws Exception {
        File dir = savedDir();
        dir.getParentFile().mkdirs();
        // Storage that takes no more: the page's file cannot be written where the folder should be.
        assertTrue(dir.createNewFile());
        try {
            stroke(0.5f);
            saveScreenshot();
            // The file stays empty and no toast appears, so nothing was saved and no completion
            // was announced.
            assertEquals(0, dir.length());
            assertEquals(null, ShadowToast.getTextOfLatestToast());
        } finally {
            // Removes the plain file left in the folder's place.
            dir.delete();
        }
    }

    /** Colours alike but for blending at a stroke's edge or the loss of JPEG. */
    private static boolean close(int expected, int actual) {
        // Alpha is ignored. 0xFF0000 against 0xF01010 sums to 15 + 16 + 16 = 47, under 60, so the
        // two count as close.
        return Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 60;
    }

    private static void assertClose(int expected, int actual) {
        // The failure message shows both colours in hex.
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), close(expected, actual));
    }

    @Test
    public void inPrivateModeTurningThePageDoesNotMoveTheOtherDevices() {
        // The static starter records the start on viewer, and the next started activity is
        // launched as the private-mode viewer.
        PrivateModeViewerActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(viewer, viewer.getSession(),
                viewer.getContentBroker().getContentMap(), viewer.getContentBroker(), viewer.getSharedExperienceManager(),
                "MyImages");
        ActivityController<PrivateModeViewerActivity> controller = TestDevice.launch(PrivateModeViewerActivity.class,
                shadowOf(viewer).getNextStartedActivity());
        PrivateModeViewerActivity alone = controller.get();
        // The key turns the page through the manager, which keeps it from the group in private mode.
        View strip = alone.findViewById(R.id.thumbnails_fragment_container);
        // The thumbnail strip is made focusable and given focus so the DPAD_RIGHT key reaches the
        // page-turning code.
        strip.setFocusableInTouchMode(true);
        strip.requestFocus();
        alone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Time for the group's periodic announcement of its current page to reach the other device.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The private viewer is on page 1, the green picture, yet the peer has never been shown
        // that page.
        assertEquals(1, ((ViewPager) alone.findViewById(R.id.view_pager)).getCurrentItem());
        assertFalse(peer.pagesShown.contains(contentId(1)));

        // Back in group mode, the group's announcements carry the page again.
        alone.findViewById(R.id.action_bar_item_private_mode).performClick();
        // Tapping the private-mode button ends private mode and finishes the private viewer.
        assertTrue(alone.isFinishing());
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        MeshTestNode.until(() -> peer.pagesShown.contains(contentId(1)));
    }
}
