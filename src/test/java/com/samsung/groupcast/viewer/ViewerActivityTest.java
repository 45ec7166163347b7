/*
 * Drives the picture viewer end to end under Robolectric. Each test writes small files into the
 * app's cache directory, creates a group and hands those paths to the hub as the answer to its
 * request for pictures. It then launches the ViewerActivity that the hub started. The helpers run
 * in the order png, then share or pick; every gesture ends with Group.idle so that posted work has
 * run before the asserts. The tests check page count and page type, turning pages by swipe and by
 * thumbnail tap, the tablet exit, and the band broadcasts.
 */
package com.samsung.groupcast.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.samsung.groupcast.GroupPlayManager;
import com.samsung.groupcast.R;
import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.main.Group;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.tablet.TabletMainActivity;
import com.samsung.groupcast.utility.HorizontalListView;
import com.samsung.groupcast.view.ViewPager;
import com.sec.android.band.BandInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The viewer the hub opens on the files the user picks for the group. */
@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {

    /**
     * Writes a 40 by 30 pixel bitmap filled with one ARGB colour as a lossless PNG under the given
     * name and returns its path; a second call with the same name overwrites the file.
     */
    private static String png(String name, int color) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Creates a group, adds the files through the hub's picture tile and opens the viewer the hub starts. */
    private static ViewerActivity share(String... paths) {
        MainActivity hub = Group.create(null).hub.get();
        ListView tiles = (ListView) hub.findViewById(R.id.listView);
        // Clicks the first list entry after any header views, which the tests take as the picture
        // tile; the clicked view is null and the id zero.
        tiles.performItemClick(null, tiles.getHeaderViewsCount(), 0);
        return pick(hub, paths);
    }

    /** Answers the hub's request for pictures with the files and opens the viewer the hub starts. */
    private static ViewerActivity pick(Activity hub, String... paths) {
        // Runs pending main-thread work so the hub's request for pictures has been issued before
        // the started activities are read.
        Group.idle();
        ShadowActivity.IntentForResult pick;
        // Takes started-for-result intents in order and discards each whose request code is below
        // the threshold until the app's own request comes up.
        do {
            pick = shadowOf(hub).getNextStartedActivityForResult();
        } while (pick.requestCode < 65538); // the app's own requests, not the permission prompt
        assertEquals("image/*", pick.intent.getStringExtra("CONTENT_TYPE"));
        // Answers that request as if the picker returned RESULT_OK, with the paths as a string
        // array under FILE.
        shadowOf(hub).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("FILE", paths));
        // Group.started yields the intent the hub fired for the viewer, and that intent is what
        // gets launched here.
        return TestDevice.launch(ViewerActivity.class, Group.started(hub, ViewerActivity.class)).get();
    }

    /** A finger drawn across the view from one x to the other, half-way down. */
    private static void drag(View view, float fromX, float toX) {
        // All events share this down time; event times advance 30 ms per move and the up comes at
        // 330 ms.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves cover the distance in equal tenths; for a drag from 90 to 10 the fifth
            // move lands at 90 + (10 - 90) * 5 / 10 = 50.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 30, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 330, MotionEvent.ACTION_UP, toX, y, 0));
        Group.idle();
    }

    private static Fragment page(ViewPager pager) {
        // Asks the adapter for the item at the current position and casts it, so the pager's
        // adapter must hand out fragments.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    @Test
    public void twoPicturesAreTwoPagesThatASwipeAndTheThumbnailStripTurn() throws IOException {
        ViewerActivity viewer = share(png("red.png", 0xffff0000), png("blue.png", 0xff0000ff));
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(page(pager) instanceof ImageViewer);

        // A right-to-left drag over most of the width turns to the next page.
        drag(pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f);
        assertEquals(1, pager.getCurrentItem());

        HorizontalListView strip = (HorizontalListView) viewer.findViewById(R.id.thumbnail_strip_list);
        assertEquals(2, strip.getCount());
        // Taps the centre of the strip's first visible child with a 50 ms press, which must bring
        // the pager back to the first page.
        View first = strip.getChildAt(0);
        long down = SystemClock.uptimeMillis();
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        strip.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        Group.idle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletCreateOpensTheTabletHubWhosePicturesCardOpensTheViewerAndExitEndsTheGroup() throws IOException {
        // The xlarge-land qualifiers give this test a large landscape configuration, under which
        // the group is created with the tablet hub.
        TabletMainActivity hub = Group.create(null, TabletMainActivity.class).hub.get();
        hub.getFragmentManager().findFragmentById(R.id.images_box_fragment).getView()
                .findViewById(R.id.share_item_button_enter).performClick();
        ViewerActivity viewer = pick(hub, png("red.png", 0xffff0000), png("blue.png", 0xff0000ff));
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.view_pager)).getAdapter().getCount());

        // Back on the hub asks for confirmation through a dialog fragment tagged
        // EXIT_CONFIRM_FRAGMENT; confirming it must finish the hub and leave no session.
        hub.onBackPressed();
        Group.idle();
        ((AlertDialog) ((DialogFragment) hub.getFragmentManager().findFragmentByTag("EXIT_CONFIRM_FRAGMENT")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Group.idle();
        assertTrue(hub.isFinishing());
        assertFalse(Session.HasSession());
    }

    @Test
    public void aBandConfigurationRightAfterAnotherAppRegistersIsTakenAsTheViewersScreen() throws IOException {
        ViewerActivity viewer = share(png("red.png", 0xffff0000));
        Bundle register = new Bundle();
        // The register broadcast carries another package's name inside a bundle stored under
        // MSG_BUNDEL.
        register.putString(GroupPlayManager.EXTRA.PACKAGE_NAME, "org.example.cardtable");
        viewer.sendBroadcast(new Intent(GroupPlayManager.GP_REGISTER).putExtra(GroupPlayManager.EXTRA.MSG_BUNDEL, register));
        Group.idle();
        assertTrue(App.isRegister_Extra_App());
        // The other app has not yet said which of its screens is shown when the band reports a touch.
        viewer.sendBroadcast(new Intent(BandInterface.BAND_ACTION.CONFIGURATION));
        Group.idle();
        // Sent right after that registration, the band configuration must not mark an external app
        // as present.
        assertFalse(App.HAS_EXTERNAL_APP());
    }

    @Test
    public void aFileThatIsNoPictureShowsTheUnsupportedItemPage() throws IOException {
        // Plain text under a name that is no picture; the viewer must still give it exactly one
        // page.
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("no picture".getBytes());
        }
        ViewerActivity viewer = share(notes.getPath());
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(page(pager) instanceof UnsupportedItemViewer);
    }
}
