/*
 * Checks the hub's music entry against two installed versions of the music app. With version 2 the
 * tap starts a launch intent that carries the group id, the device name and the hotspot
 * credentials; with version 1 the hub shows an update dialog whose confirm opens the store page
 * and finishes the hub. Each test installs the package through the shadow package manager and sets
 * App's static mIsMusicLiveInstalled from preLoadMusicLiveCheck before the group is made. setUp
 * fixes the static and system state the group needs; tearDown destroys the mesh service that
 * Group.create prepared.
 */
package com.samsung.groupcast.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import com.samsung.groupcast.R;
import com.samsung.groupcast.TestGroup;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.net.wifi.WifiUtils;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The hub's music entry in a group: it hands the group to the music sharing app, or sends the user
 * to the store when only that app's placeholder (version 1) is installed.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicLiveShareTest {

    /**
     * Package name used for the fake install, the launch intent's package and the store URI.
     */
    private static final String MUSIC_APP = "com.sec.android.app.mediasync";
    private Application app;
    private Group<MainActivity> group;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static flag on App, cleared so each test starts from the same value whatever an earlier
        // test in this process left.
        App.requestPermissionDialogShowed = false;
        // The launch intent's DeviceName extra is expected to carry this value.
        Settings.System.putString(app.getContentResolver(), "device_name", "Alice");
    }

    @After
    public void tearDown() {
        // group is set only in tapMusic, so every test must call it or this line throws
        // NullPointerException.
        group.mesh.destroy();
    }

    /** Installs the music app in the given version; the app looks for it when its process starts. */
    private void installMusicApp(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = MUSIC_APP;
        info.versionCode = versionCode;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = MUSIC_APP;
        shadowOf(app.getPackageManager()).installPackage(info);
        // preLoadMusicLiveCheck is called reflectively on the application, and its result is
        // stored in App's static field after the package is installed.
        ReflectionHelpers.setStaticField(App.class, "mIsMusicLiveInstalled",
                ReflectionHelpers.callInstanceMethod(app, "preLoadMusicLiveCheck"));
    }

    /** Makes a group and taps the hub's music entry. */
    private MainActivity tapMusic() throws Exception {
        group = Group.create(null);
        MainActivity hub = group.hub.get();
        // Taps the hub entry that shows the music drawable.
        TestGroup.tap(hub, R.drawable.groupcast_main_music);
        return hub;
    }

    @Test
    public void theMusicAppGetsTheGroup() throws Exception {
        // Version 2 is treated as the real app, so the tap starts it directly.
        installMusicApp(2);
        MainActivity hub = tapMusic();
        Intent music = shadowOf(hub).getNextStartedActivity();
        assertEquals("com.sec.android.app.mediasync.Launch", music.getAction());
        assertEquals(MUSIC_APP, music.getPackage());
        assertEquals("com.samsung.groupcast", music.getStringExtra("From"));
        // GroupId must equal the GROUP_NAME extra the start screen put on the hub's intent, and
        // the hotspot credentials must match WifiUtils' current values.
        assertEquals(hub.getIntent().getStringExtra("GROUP_NAME"), music.getStringExtra("GroupId"));
        assertEquals("Alice", music.getStringExtra("DeviceName"));
        assertEquals(WifiUtils.getInstance().getWifiSSID(), music.getStringExtra("wifi_ssid"));
        assertEquals(WifiUtils.getInstance().getWifiPassword(), music.getStringExtra("wifi_passwd"));
    }

    @Test
    public void withOnlyThePlaceholderInstalledTheStoreOpens() throws Exception {
        // Version 1 is the placeholder, so the hub shows the update dialog instead of starting the
        // app.
        installMusicApp(1);
        MainActivity hub = tapMusic();
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.tag_mls_update), shadowOf(update).getMessage().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs up to ten seconds of main-looper time so that work posted by the confirm has run
        // before the store intent is read.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        Intent store = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is addressed by the music app's package id.
        assertEquals(Uri.parse("market://details?id=" + MUSIC_APP), store.getData());
        assertTrue(hub.isFinishing());
    }
}
