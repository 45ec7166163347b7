/*
 * Runs StartActivity against a local UpdateServer whose URL is put into the groupcast.server
 * property. AsyncTasks are made to run on the calling thread, so their work is done before the
 * call that started them returns. The test taps create once and saves the counts to shared
 * preferences. It then starts the screen again and checks that exactly one gp20m report carried
 * the count and the version, and that the kept counts were cleared after it. tearDown puts back
 * the earlier property value and stops the server.
 */
package com.samsung.groupcast.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.samsung.groupcast.R;
import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.start.StartActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.UpdateServer;

/**
 * Usage counts as the start screen keeps them and sends them at the next start, to the local
 * stand-in of the statistics server.
 */
@RunWith(RobolectricTestRunner.class)
public class StatLogTest {

    private Application app;
    private UpdateServer server;
    private String previousServer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        App.requestPermissionDialogShowed = false;
        Settings.System.putString(app.getContentResolver(), "device_name", "Alice");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new UpdateServer();
        // menuReports only matches requests for this path, and the file being present is what lets
        // the server answer with 200, which the final check relies on.
        server.putFile("/groupcast/one.jpg", new byte[] {1});
        // setProperty returns the earlier value, or null if there was none; tearDown uses it to
        // clear or restore the property.
        previousServer = System.setProperty("groupcast.server", server.getUrl());
    }

    @After
    public void tearDown() {
        if (previousServer == null) {
            System.clearProperty("groupcast.server");
        } else {
            System.setProperty("groupcast.server", previousServer);
        }
        server.stop();
    }

    private StartActivity launch() {
        ActivityController<StartActivity> controller = TestDevice.launch(StartActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return controller.get();
    }

    private List<String> menuReports() {
        List<String> reports = new ArrayList<String>();
        for (String request : server.getRequests()) {
            // The '&' after gp20m means the logtype is exactly gp20m and more parameters follow,
            // so other log types sent to the same path are not counted.
            if (request.startsWith("/groupcast/one.jpg?logtype=gp20m&")) {
                reports.add(request);
            }
        }
        return reports;
    }

    @Test
    public void aCreateIsCountedKeptAndSentAtTheNextStart() {
        StartActivity first = launch();
        assertTrue(menuReports().isEmpty());

        first.findViewById(R.id.start_screen_button_create_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // What the exit confirmation does when the app is left.
        StatLog.getInstance().saveData();
        SharedPreferences stats = app.getSharedPreferences("com.samsung.groupcast.application.stat", Context.MODE_PRIVATE);
        int creates = stats.getInt("A1", 0);
        assertTrue(creates >= 1);

        launch();
        List<String> reports = menuReports();
        assertEquals(1, reports.size());
        // The '&' on both sides keeps a count of 1 from matching a report that says A1=12.
        assertTrue(reports.get(0), reports.get(0).contains("&A1=" + creates + "&"));
        assertTrue(reports.get(0).contains("&V=" + App.getVersionName() + "&"));
        // Sent and answered 200: the kept counts are cleared.
        assertFalse(stats.contains("A1"));
    }
}
