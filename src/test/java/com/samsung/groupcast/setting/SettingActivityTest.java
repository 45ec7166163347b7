package com.samsung.groupcast.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.Preferences;
import com.samsung.groupcast.application.setting.SettingActivity;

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
    private ListView list;

    @Before
    public void setUp() {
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
        return (TextView) list.getChildAt(position).findViewById(id);
    }

    private void tap(int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog nicknameDialog() {
        list.getChildAt(1).findViewById(R.id.setting_nickname_btn).performClick();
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
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        input.setText(" Bob ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.getFragmentManager().findFragmentByTag("TAG_NICKNAME_DIALOG"));
        assertEquals("Bob", Preferences.getNicknamePreference());
        assertEquals("Bob", text(1, R.id.setting_nickname).getText().toString());
        activity = open();
        assertEquals("Bob", text(1, R.id.setting_nickname).getText().toString());
    }

    @Test
    public void theInvitationSwitchIsKept() {
        Preferences.setCheckPasswordPreference(false);
        activity = open();
        assertFalse(((CheckBox) list.getChildAt(3).findViewById(R.id.setting_item_checkbox)).isChecked());

        tap(3);
        assertTrue(Preferences.getCheckPasswordPreference());
        assertEquals(activity.getString(R.string.password_input_description), ShadowToast.getTextOfLatestToast());
        assertTrue(((CheckBox) list.getChildAt(3).findViewById(R.id.setting_item_checkbox)).isChecked());
        activity = open();
        assertTrue(((CheckBox) list.getChildAt(3).findViewById(R.id.setting_item_checkbox)).isChecked());

        tap(3);
        assertFalse(Preferences.getCheckPasswordPreference());
        assertEquals(activity.getString(R.string.group_password_not_set), ShadowToast.getTextOfLatestToast());
    }
}
