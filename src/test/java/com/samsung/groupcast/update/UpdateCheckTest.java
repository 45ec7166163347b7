/*
 * Runs the start screen's update check against an UpdateServer started in-process for each test,
 * and reads the outcome from the dialog fragment found by tag and from what the activity started
 * or whether it is finishing. setUp points the system property "groupcast.server" at that server
 * and tearDown puts the earlier value back, so the check in one test never reaches another test's
 * server. Each test publishes one version (newer, equal or forced) or stops the server, launches
 * the start screen, and checks the dialog and its buttons.
 */
package com.samsung.groupcast.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.start.StartActivity;

import java.nio.charset.StandardCharsets;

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
 * The update check as the start screen runs it, against the local stand-in of the update servers.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * The path the check requests; tests confirm the request through server.getRequests().
     */
    private static final String VERSION_FILE = "/groupplay/android/groupcast_version.xml";
    /**
     * If the dialog fragment were added under a different tag, updateDialog would return null, and
     * the tests that expect a dialog would fail on a null pointer.
     */
    private static final String UPDATE_DIALOG_TAG = "TAG_UPDATE_DIALOG";

    private Application app;
    private UpdateServer server;
    /**
     * Null when the property was unset before the test; tearDown relies on that to choose between
     * clearing and restoring.
     */
    private String previousServer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A static flag, so it is reset before each launch to keep one test's start from changing
        // the next.
        App.requestPermissionDialogShowed = false;
        Settings.System.putString(app.getContentResolver(), "device_name", "Alice");
        // The task runs where the start screen hands it, within the start.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new UpdateServer();
        server.putFile("/groupcast/one.jpg", new byte[] {1});
        // setProperty returns the value it replaces, and tearDown later puts that value back.
        previousServer = System.setProperty("groupcast.server", server.getUrl());
    }

    @After
    public void tearDown() {
        // Clearing is needed because System.setProperty throws NullPointerException for a null
        // value.
        if (previousServer == null) {
            System.clearProperty("groupcast.server");
        } else {
            System.setProperty("groupcast.server", previousServer);
        }
        server.stop();
    }

    /**
     * For global 43 the server serves
     * "<update><force>0</force><google><global>43</global></google></update>", replacing any file
     * published earlier at VERSION_FILE.
     */
    private void publishVersionFile(int global) {
        String xml = "<update><force>0</force><google><global>" + global + "</global></google></update>";
        server.putFile(VERSION_FILE, xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The installed app's versionCode; tests publish it, or that number plus one, to get the equal
     * and newer cases.
     */
    private int installedVersionCode() throws Exception {
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    /**
     * The empty loop drains every activity the launch started, so a later getNextStartedActivity
     * returns only what a dialog button started.
     */
    private StartActivity launch() {
        ActivityController<StartActivity> controller = TestDevice.launch(StartActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // What the start itself opened (the permission request) is of no concern here.
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {
        }
        return controller.get();
    }

    /**
     * Null when no fragment carries the tag, which is how the tests detect that no dialog was
     * shown.
     */
    private static AlertDialog updateDialog(StartActivity activity) {
        UpdateDialogFragment fragment = (UpdateDialogFragment) activity.getFragmentManager().findFragmentByTag(UPDATE_DIALOG_TAG);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void aNewerVersionOnThePlayStoreIsOfferedAndOkOpensTheStore() throws Exception {
        // One above the installed code, so the published version counts as newer.
        publishVersionFile(installedVersionCode() + 1);
        StartActivity activity = launch();

        assertTrue(server.getRequests().contains(VERSION_FILE));
        AlertDialog dialog = updateDialog(activity);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are posted to the main looper; idling runs them before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.samsung.groupcast"), store.getData());
        // An update that is not forced leaves the start screen running after the store opens.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aForcedUpdateFromTheAppStoreEndsTheStartWhenCancelled() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.sec.android.app.samsungapps";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        // Registers a package with this name in the package manager, so the check finds it
        // installed and takes its store path.
        shadowOf(app.getPackageManager()).installPackage(store);
        // An even last version number is a forced update.
        server.publish(app.getPackageName(), app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName + ".2");
        StartActivity activity = launch();

        AlertDialog dialog = updateDialog(activity);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling a forced update opens nothing and ends the start.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSameVersionShowsNothing() throws Exception {
        // With an equal version the file is still requested, but no dialog follows.
        publishVersionFile(installedVersionCode());
        StartActivity activity = launch();

        assertTrue(server.getRequests().contains(VERSION_FILE));
        assertNull(updateDialog(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anUnreachableServerShowsNothing() throws Exception {
        // Stopped before the launch, so the check's request cannot reach the server.
        server.stop();
        StartActivity activity = launch();

        assertNull(updateDialog(activity));
        assertFalse(activity.isFinishing());
    }
}
