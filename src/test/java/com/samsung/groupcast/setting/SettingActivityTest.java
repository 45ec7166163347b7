/*
 * Checks the settings list and the licence screens reached from the two start screens. setUp
 * stores a nickname and opens the activity. open() rebuilds the activity and repoints the list
 * field, so reopening after a change shows the value was persisted, not just displayed. The
 * helpers address rows by position. text() reads a view inside a row. tap() clicks a row and
 * drains the main looper. nicknameDialog() presses the nickname row's button and returns the
 * dialog of the fragment it shows. The last two tests launch the normal and the game start screen
 * and follow their licence buttons.
 */
package com.samsung.groupcast.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Preferences;
import com.samsung.groupcast.application.setting.SettingActivity;
import com.samsung.groupcast.application.start.LicenseInfoActivity;
import com.samsung.groupcast.application.start.StartActivityForGame;
import com.samsung.groupcast.start.StartActivity;

import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen: rows 0 nickname header, 1 nickname, 2 invitation header, 3 group password,
 * then the about section.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private SettingActivity activity;
    /**
     * Reassigned by every open(), so after a reopen it refers to the new activity's list.
     */
    private ListView list;

    @Before
    public void setUp() {
        // Set before the first open, so row 1 shows this name from the start.
        Preferences.setNicknamePreference("Alice");
        activity = open();
    }

    private SettingActivity open() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        list = (ListView) settings.findViewById(R.id.setting_listView);
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private TextView text(int position, int id) {
        // getChildAt indexes the visible children, so a position matches an adapter position only
        // while the list is not scrolled.
        return (TextView) list.getChildAt(position).findViewById(id);
    }

    private void tap(int position) {
        // Passes the row view, its position, and the position again as the item id.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog nicknameDialog() {
        list.getChildAt(1).findViewById(R.id.setting_nickname_btn).performClick();
        // Runs the pending fragment transaction, so the dialog fragment can be found by its tag
        // right away.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("TAG_NICKNAME_DIALOG")).getDialog();
    }

    @Test
    public void aNewNicknameIsKeptAndShownAndAnEmptyOneIsRefused() {
        assertEquals("Alice", text(1, R.id.setting_nickname).getText().toString());

        AlertDialog dialog = nicknameDialog();
        EditText input = (EditText) dialog.findViewById(R.id.nicknameInput);
        input.setText("  ");
        // A name of only spaces leaves the confirm button disabled.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The surrounding spaces are trimmed before saving, so " Bob " is stored and shown as
        // "Bob".
        input.setText(" Bob ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming dismisses the dialog and removes its fragment.
        assertNull(activity.getFragmentManager().findFragmentByTag("TAG_NICKNAME_DIALOG"));
        assertEquals("Bob", Preferences.getNicknamePreference());
        assertEquals("Bob", text(1, R.id.setting_nickname).getText().toString());
        // Reopening proves the name comes from the stored preference, not from the old view.
        activity = open();
        assertEquals("Bob", text(1, R.id.setting_nickname).getText().toString());
    }

    @Test
    public void theInvitationSwitchIsKept() {
        // Starting from off, then reopening, makes row 3 reflect the stored value.
        Preferences.setCheckPasswordPreference(false);
        activity = open();
        assertFalse(((CheckBox) list.getChildAt(3).findViewById(R.id.setting_item_checkbox)).isChecked());

        // Tapping the row flips the stored switch and shows a toast explaining the new state.
        tap(3);
        assertTrue(Preferences.getCheckPasswordPreference());
        assertEquals(activity.getString(R.string.password_input_description), ShadowToast.getTextOfLatestToast());
        assertTrue(((CheckBox) list.getChildAt(3).findViewById(R.id.setting_item_checkbox)).isChecked());
        activity = open();
        assertTrue(((CheckBox) list.getChildAt(3).findViewById(R.id.setting_item_checkbox)).isChecked());

        // A second tap flips the switch back and shows the not-set toast.
        tap(3);
        assertFalse(Preferences.getCheckPasswordPreference());
        assertEquals(activity.getString(R.string.group_password_not_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStartScreensLicenceLinkOpensTheLicencePage() throws Exception {
        // Resets the process-wide permission flag before the start screen is launched.
        App.requestPermissionDialogShowed = false;
        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        StartActivity start = TestDevice.launch(StartActivity.class, launcher).get();
        // Clears what the start screen started on launch, so the next intent read is the licence
        // screen's.
        shadowOf(start).clearNextStartedActivities();
        start.findViewById(R.id.start_license_btn).performClick();
        LicenseInfoActivity licence = Robolectric.buildActivity(LicenseInfoActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();

        WebView page = (WebView) licence.findViewById(R.id.licenseInfoWebView);
        String url = shadowOf(page).getLastLoadedUrl();
        // The licence page is loaded from the app's bundled assets.
        assertEquals("file:///android_asset/licenses/license_groupplay.html", url);
        // Removes the asset URL prefix to get the asset path. The "\\A" delimiter makes the
        // scanner return the whole file as one token.
        Scanner html = new Scanner(licence.getAssets().open(url.substring("file:///android_asset/".length())), "UTF-8");
        assertTrue(html.useDelimiter("\\A").next().contains(licence.getString(R.string.setting_open_source_license_title)));

        // The loading dialog shows until the page is loaded.
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        // The shadow WebView loads nothing, so the client's callbacks are called by hand. After
        // onPageStarted, running pending transactions makes the loading dialog's fragment
        // findable.
        licence.getFragmentManager().executePendingTransactions();
        assertTrue(licence.getFragmentManager().findFragmentByTag("LICENSE_PROGRESS_DIALOG_FRAGMENT").isAdded());
        // onPageFinished removes the loading dialog, so its fragment can no longer be found.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        licence.getFragmentManager().executePendingTransactions();
        assertNull(licence.getFragmentManager().findFragmentByTag("LICENSE_PROGRESS_DIALOG_FRAGMENT"));

        // The action bar leads back to the start screen and closes the licence screen.
        licence.findViewById(R.id.license_actionbar).performClick();
        assertEquals(StartActivity.class.getName(), shadowOf(licence).getNextStartedActivity().getComponent().getClassName());
        assertTrue(licence.isFinishing());
    }

    @Test
    public void theGameStartScreensLicenceLinkShowsTheLicenceDialog() {
        // The game start screen lays itself out only once the permissions are granted.
        shadowOf(activity.getApplication()).grantPermissions(App.getInstance().getDeniedPermissions(activity));
        // Launched directly with the boolean extra set to true, after the permissions above were
        // granted.
        StartActivityForGame start = TestDevice.launch(StartActivityForGame.class, new Intent(activity, StartActivityForGame.class)
                .putExtra("APPLICATION_INTERFACE_IS_START_FROM_GPSDK", true)).get();
        // The button is looked up through the window's decor view.
        start.getWindow().getDecorView().findViewById(R.id.start_license_btn).performClick();
        start.getFragmentManager().executePendingTransactions();
        // The tag and the view id below must match the code's spelling exactly.
        DialogFragment licence = (DialogFragment) start.getFragmentManager().findFragmentByTag("LICENS_DIALOG_FRAGMENT");
        WebView page = (WebView) licence.getDialog().findViewById(R.id.license_dialod);
        assertEquals("file:///android_asset/licenses/license_groupplay.html", shadowOf(page).getLastLoadedUrl());
    }
}
