/*
 * Runs the walkthrough activity and checks both of its exits: Next pressed once per page finishes
 * with RESULT_OK and stores the completed flag in the app's preferences, while Back on the first
 * page finishes with RESULT_CANCELED.
 */
package com.samsung.groupcast.outofbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.samsung.groupcast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The out-of-box walkthrough: Next through its pages, done on the last, Back from the first.
 */
@RunWith(RobolectricTestRunner.class)
public class OutOfBoxActivityTest {

    @Test
    public void nextThroughAllPagesCompletesIt() {
        OutOfBoxActivity activity = Robolectric.buildActivity(OutOfBoxActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The page count comes from the tag_outofbox_layouts array.
        int pages = activity.getResources().obtainTypedArray(R.array.tag_outofbox_layouts).length();

        // With n pages, n-1 clicks move from page 1 to page n without finishing; with 4 pages,
        // say, that is the clicks on pages 1, 2 and 3.
        for (int page = 1; page < pages; page++) {
            activity.findViewById(R.id.nextButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(activity.isFinishing());
        }
        // The nth click, on the last page, completes the walkthrough with no idle needed before
        // the checks.
        activity.findViewById(R.id.nextButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.getSharedPreferences("com.samsung.groupcast.application.preferences", Context.MODE_PRIVATE)
                .getBoolean("OUT_OF_BOX_EXPERIENCE_COMPLETED", false));
    }

    @Test
    public void backOnTheFirstPageLeavesItUndone() {
        OutOfBoxActivity activity = Robolectric.buildActivity(OutOfBoxActivity.class).setup().get();
        // No Next was pressed, so the activity is still on its first page.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
