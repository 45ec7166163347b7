/*
 * Checks that Robolectric built the manifest's App as the application, and that a string read
 * through App's resources equals the same string read through the runtime's application.
 */
package com.samsung.groupcast.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.samsung.groupcast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appIsBuiltFromTheManifestAndReadsItsResources() {
        assertSame(App.getInstance(), RuntimeEnvironment.getApplication());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tag_app_name_gc),
                App.getInstance().getResources().getString(R.string.tag_app_name_gc));
    }
}
