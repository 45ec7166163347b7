package com.samsung.groupcast.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.fragment.GroupInfoDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The hub of a group this device creates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHotspot.class)
public class MainActivityTest {

    private static AlertDialog groupInfo(MainActivity hub) {
        hub.findViewById(android.R.id.content); // keep hub alive
        org.robolectric.Shadows.shadowOf(hub).clickMenuItem(R.id.main_screen_info);
        Group.idle();
        return (AlertDialog) ((GroupInfoDialogFragment) hub.getFragmentManager().findFragmentByTag("GroupInfoDialogFragment")).getDialog();
    }

    @Test
    public void createWithoutPinShowsTheGroupName() {
        MainActivity hub = Group.create(null).hub.get();
        assertFalse(hub.isFinishing());
        AlertDialog info = groupInfo(hub);
        assertEquals("GroupPlay-Alice", ((TextView) info.findViewById(R.id.mobile_ap_name)).getText().toString());
    }
}
