/*
 * Starts the inner help and the group help screens from intents, as the system would, walks their
 * pages and try-it buttons, and checks which activity each one hands over to. start resolves an
 * intent against the manifest, sets up that activity and idles the main looper. page flushes
 * fragment transactions so the current inner-help page can be read, and tap sends a down and an up
 * touch. Each test reads the next started intent from a shadow and passes it to start, so one
 * screen leads into the next as on a device.
 */
package com.samsung.groupcast.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.innerhelp.HelpPageStartNowTryIt;
import com.samsung.groupcast.innerhelp.InnerHelpActivity;
import com.samsung.groupcast.join.JoinActivity;
import com.samsung.groupcast.main.MainActivityForHelp;
import com.samsung.groupcast.tablet.TabletMainActivityForHelp;
import com.samsung.groupcast.viewer.ViewerActivityForHelp;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The inner help as the hub starts it, its pages, and the help screens their try-it buttons open.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    /** Starts the activity the intent resolves to in the manifest, as Android would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) {
        try {
            // resolveActivity gives null when no manifest entry matches, so that case ends in
            // NullPointerException; only an unknown class name becomes the AssertionError.
            String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            T activity = Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Fragment page(Activity help) {
        // Fragment transactions are committed later; running them and idling makes the container
        // hold the page just chosen, not the one before it.
        help.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return help.getFragmentManager().findFragmentById(R.id.inner_help_fragment_container);
    }

    private static void tap(View view) {
        // Down and up carry the same time and the point (1, 1) inside the view, so they form an
        // immediate tap. Idling afterwards runs whatever the touch posted.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void innerHelpWalksThroughItsPagesAndEachTryItOpensItsHelpScreen() {
        // A plain Activity serves as the caller. The intent that startActivityInnerHelp starts is
        // read back from its shadow and run through start.
        Activity hub = Robolectric.buildActivity(Activity.class).setup().get();
        InnerHelpActivity.startActivityInnerHelp(hub);
        InnerHelpActivity help = start(shadowOf(hub).getNextStartedActivity());

        // titles and screens are parallel. Child i of the list must show titles[i], and its try-it
        // button, if it has one, must send screens[i]; the introduction sends nothing, hence null.
        int[] titles = {R.string.item_group_play_introduction, R.string.start_screen_create_group, R.string.start_screen_join,
                R.string.item_group_play_sharing_contents, R.string.tag_starting_share_music};
        String[] screens = {null, "create_group", "join_group", "share_content", "music_live_share"};
        for (int i = 0; i < titles.length; i++) {
            ExpandableListView list = (ExpandableListView) page(help).getView();
            assertEquals(titles.length, list.getExpandableListAdapter().getChildrenCount(0));
            // getPackedPositionForChild(0, i) addresses child i of group 0, and
            // getFlatListPosition turns that into the row position the click handler takes.
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, i)), i);
            View shown = page(help).getView();
            assertEquals(help.getString(titles[i]), ((TextView) shown.findViewById(R.id.help_page_title)).getText().toString());

            View tryItButton = shown.findViewById(R.id.button_start_try_it);
            // A page without a try-it button starts nothing, so tryIt stays null and matches the
            // null in screens.
            if (tryItButton != null) {
                tryItButton.performClick();
            }
            Intent tryIt = shadowOf(help).getNextStartedActivity();
            assertEquals(screens[i], tryIt == null ? null : tryIt.getStringExtra(GroupHelpActivity.HELP_STRING_EXTRA));
            if (tryIt != null) {
                assertEquals(GroupHelpActivity.class, start(tryIt).getClass());
            }
            // Home from a page returns to the list, which the next round finds again. After the
            // last page, home from the list finishes the activity.
            help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        }
        page(help);
        help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(help.isFinishing());
    }

    private static GroupHelpActivity groupHelp(String screen) {
        return start(new Intent(HelpPageStartNowTryIt.HELP_INTENT_TRY_ACTION).putExtra(GroupHelpActivity.HELP_STRING_EXTRA, screen));
    }

    @Test
    public void eachHelpScreenOpensOnItsPage() {
        GroupHelpActivity create = groupHelp("create_group");
        assertEquals(create.getString(R.string.help_create_group_popup), ((TextView) create.findViewById(R.id.help_popup)).getText().toString());
        // Each tutorial disables the other start button, so only the one being taught can be
        // pressed.
        assertFalse(create.findViewById(R.id.start_screen_button_join).isEnabled());

        GroupHelpActivity join = groupHelp("join_group");
        assertEquals(join.getString(R.string.help_join_group_popup), ((TextView) join.findViewById(R.id.help_popup)).getText().toString());
        assertFalse(join.findViewById(R.id.start_screen_button_create_group).isEnabled());

        // Sharing: any touch closes the page a second later.
        GroupHelpActivity share = groupHelp("share_content");
        tap(share.findViewById(R.id.group_help));
        assertFalse(share.isFinishing());
        // idleFor moves the main looper's clock on by one second and runs what has come due,
        // including the delayed finish; before that the activity is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(share.isFinishing());

        // Music goes straight to the hub in its music help mode.
        GroupHelpActivity music = groupHelp("music_live_share");
        Intent hub = shadowOf(music).getNextStartedActivity();
        assertEquals(MainActivityForHelp.class.getName(), hub.getComponent().getClassName());
        // The music help sends HELP 2, while the create tutorial below sends 1.
        assertEquals(2, hub.getIntExtra("HELP", 0));
        assertTrue(music.isFinishing());
        MainActivityForHelp mainHelp = start(hub);
        assertEquals(View.VISIBLE, mainHelp.findViewById(R.id.main_help_image).getVisibility());
        assertEquals(View.VISIBLE, mainHelp.findViewById(R.id.main_help_text_set).getVisibility());
    }

    @Test
    public void theCreateAndJoinTutorialsLeadToTheHubAndTheViewerInHelpMode() {
        GroupHelpActivity create = groupHelp("create_group");
        tap(create.findViewById(R.id.help_tap));
        Intent hub = shadowOf(create).getNextStartedActivity();
        assertEquals(1, hub.getIntExtra("HELP", 0));
        MainActivityForHelp mainHelp = start(hub);
        assertEquals(View.VISIBLE, mainHelp.findViewById(R.id.main_help_text_set).getVisibility());

        GroupHelpActivity join = groupHelp("join_group");
        tap(join.findViewById(R.id.help_tap));
        JoinActivity joinHelp = start(shadowOf(join).getNextStartedActivity());
        ListView groups = (ListView) joinHelp.findViewById(R.id.mobileAP);
        // Position 2 with id 2 clicks the third row of the groups list, which opens the viewer's
        // help variant.
        groups.performItemClick(null, 2, 2);
        Intent viewer = shadowOf(joinHelp).getNextStartedActivity();
        assertEquals(ViewerActivityForHelp.class.getName(), viewer.getComponent().getClassName());
        assertFalse(start(viewer).isFinishing());
    }

    @Test
    public void theCreateTutorialWithAPinShowsThePinDialogWithItsTapMarkerAndLeadsToTheHub() {
        GroupHelpActivity create = groupHelp("create_group");
        ((CheckBox) create.findViewById(R.id.help_start_screen).findViewById(R.id.start_screen_password_checkbox)).setChecked(true);
        tap(create.findViewById(R.id.help_tap));
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        View ok = pin.getButton(DialogInterface.BUTTON_POSITIVE);
        // The OK button's grandparent is the same view as the tap marker's parent, so the marker
        // and the button share one container of the dialog.
        assertSame(ok.getParent().getParent(), pin.findViewById(R.id.help_tap).getParent());

        ok.performClick();
        Intent hub = shadowOf(create).getNextStartedActivity();
        assertEquals(MainActivityForHelp.class.getName(), hub.getComponent().getClassName());
        assertEquals(1, hub.getIntExtra("HELP", 0));
    }

    @Test
    public void theTabletHubsMusicHelpShowsOnTheMusicCard() {
        TabletMainActivityForHelp tablet = start(new Intent(RuntimeEnvironment.getApplication(), TabletMainActivityForHelp.class)
                .putExtra("HELP", 2));
        View music = tablet.getFragmentManager().findFragmentById(R.id.music_box_fragment).getView();
        assertEquals(View.VISIBLE, music.findViewById(R.id.help_image).getVisibility());
        assertEquals(tablet.getString(R.string.help_share_music_popup),
                ((TextView) music.findViewById(R.id.main_help_text)).getText().toString());
        View pictures = tablet.getFragmentManager().findFragmentById(R.id.images_box_fragment).getView();
        // Only the card for the requested help mode shows its help image; the pictures card stays
        // GONE.
        assertEquals(View.GONE, pictures.findViewById(R.id.help_image).getVisibility());
    }
}
