/*
 * Drives the hub that Group.create opens after the start screen's create action, with the
 * Robolectric main looper run by hand through Group.idle. Each test builds its own group, and
 * Group.create resets process-wide state such as the last Session first. The tests check what the
 * group info dialog shows with and without a PIN, the foreground notification of the
 * GroupPlayService the hub started, the PIN dialog's length rules, exit through the confirm
 * dialog, and what the hub does when the hotspot stops.
 */
package com.samsung.groupcast.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.service.GroupPlayService;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The hub of a group this device creates from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Idles the looper after the menu click so the dialog fragment's transaction runs before the
     * tag lookup; if the fragment is not there, the cast chain throws.
     */
    private static AlertDialog groupInfo(MainActivity hub) {
        shadowOf(hub).clickMenuItem(R.id.main_screen_info);
        Group.idle();
        return (AlertDialog) ((DialogFragment) hub.getFragmentManager().findFragmentByTag("GroupInfoDialogFragment")).getDialog();
    }

    /**
     * Throws if the id is not a TextView inside that dialog.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static WifiManager radio() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void createWithoutPinShowsTheGroupNameAndTheServiceLeadsBackToTheStartScreen() {
        // With a null PIN, Group.create leaves the password box unticked and handles no PIN
        // dialog.
        Group<MainActivity> group = Group.create(null);
        MainActivity hub = group.hub.get();
        assertFalse(hub.isFinishing());
        AlertDialog info = groupInfo(hub);
        // Device name Alice, set by Group.pressCreate, gives this hotspot name; a PIN group adds
        // the -P- marker seen in the next test.
        assertEquals("GroupPlay-Alice", text(info, R.id.mobile_ap_name));
        assertEquals(View.GONE, info.findViewById(R.id.session_pin).getVisibility());

        // The service's foreground notification names the hotspot, and its content intent leads
        // back to StartActivity.
        Notification ongoing = shadowOf(group.service.get()).getLastForegroundNotification();
        assertTrue(shadowOf(ongoing).getContentText().toString().contains("GroupPlay-Alice"));
        Intent back = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void createWithPinShowsTheProtectedGroupAndItsPin() {
        // Here Group.create ticks the password box, types 1234 into the PIN dialog and confirms it
        // before the hub opens.
        MainActivity hub = Group.create("1234").hub.get();
        AlertDialog info = groupInfo(hub);
        assertEquals("GroupPlay-P-Alice", text(info, R.id.mobile_ap_name));
        assertEquals("1234", text(info, R.id.session_pin));
    }

    @Test
    public void aPinOfTheWrongLengthIsRefused() {
        // pressCreate(true) stops at the open PIN dialog, so no group or hub is made in this test.
        StartActivity start = Group.pressCreate(true);
        AlertDialog dialog = Group.pinDialog(start);
        EditText pin = (EditText) dialog.findViewById(R.id.pinInput);
        // Three spaces fill the length without digits, and the confirm button stays disabled.
        pin.setText("   ");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The input box cuts seven digits down to six, and six digits are accepted.
        pin.setText("1234567");
        assertEquals("123456", pin.getText().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void exitEndsTheGroupStopsTheServiceAndReturnsToTheStartScreen() {
        Group<MainActivity> group = Group.create(null);
        MainActivity hub = group.hub.get();
        // The session must exist before exit, so the later assertFalse shows that exit ended it.
        assertTrue(Session.HasSession());
        // Back does not leave at once: it shows the exit confirmation fragment, which needs an
        // idle before it can be found.
        hub.onBackPressed();
        Group.idle();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) hub.getFragmentManager().findFragmentByTag(MainActivity.EXIT_CONFIRM_FRAGMENT_TAG)).getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Group.idle();
        group.hub.pause().stop().destroy(); // the platform's side of finish()

        assertTrue(hub.isFinishing());
        assertFalse(Session.HasSession());
        assertEquals(GroupPlayService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        Intent back = shadowOf(hub).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), back.getComponent().getClassName());
        // StartActivity is relaunched with EXIT set to true.
        assertTrue(back.getBooleanExtra("EXIT", false));
        // The hotspot that creating the group turned on is off again.
        assertFalse(radio().isWifiApEnabled());
    }

    @Test
    public void losingTheHotspotItTurnedOnEndsTheGroup() {
        MainActivity hub = Group.create(null).hub.get();
        assertTrue(radio().isWifiApEnabled());
        // Stopping the soft AP from outside the hub stands for losing the hotspot; the idle lets
        // the hub react on the main looper.
        radio().stopSoftAp();
        Group.idle();
        // The hub shows the wifi_lost alert and has already ended the session before the user
        // answers.
        AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(hub.getString(R.string.wifi_lost), shadowOf(lost).getMessage().toString());
        assertFalse(Session.HasSession());
        // Only confirming the alert finishes the hub.
        lost.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Group.idle();
        assertTrue(hub.isFinishing());
    }
}
