/*
 * Runs StartActivity from the launcher intent through its gates and onward actions. setUp resets
 * process-wide state, namely the permission-dialog flag and the stored disclaimer confirmations,
 * and sets the device name that becomes the first nickname. There are two ways to start: start()
 * only builds and sets up the activity, leaving its permission request unanswered, while launch()
 * goes through TestDevice.launch. launchOnChinaProduct() adds a sales-code override first. The
 * tests cover permission refusal, location off, the disclaimer and its remembered choice, nickname
 * rules, group creation through hotspot broadcasts, receiver cleanup, band touches, registration
 * by another app, and joining a scanned group.
 */
package com.samsung.groupcast.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.samsung.groupcast.GroupPlayManager;
import com.samsung.groupcast.R;
import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Preferences;
import com.samsung.groupcast.application.fragment.DisclaimerDialogFragment;
import com.samsung.groupcast.application.fragment.NicknameInputDialogFragment;
import com.samsung.groupcast.application.start.ApListView;
import com.samsung.groupcast.application.start.LocationPermissionActivity;
import com.samsung.groupcast.join.WifiConnectDialogFragment;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.net.wifi.WifiUtils;
import com.samsung.groupcast.session.model.SessionSummary;
import com.samsung.magnet.service.MagnetService;
import com.sec.android.band.BandInterface;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start screen as the launcher starts it, behind its gates: runtime permissions, and on China
 * products the network disclaimer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * The tag under which the start screen adds its disclaimer dialog fragment.
     */
    private static final String DISCLAIMER_TAG = "DisclaimerDialogFragment";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Process-wide state of an earlier test in this JVM: a fresh start has none of it.
        App.requestPermissionDialogShowed = false;
        // Without this, a test that ticked the don't-show-again box would make later tests skip
        // the disclaimer.
        DisclaimerDialogFragment.clearConfirms();
        // The first-start nickname test expects this device name to become the stored nickname.
        Settings.System.putString(app.getContentResolver(), "device_name", "Alice");
    }

    private Intent launcher() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Also checks that the manifest's launcher entry points at StartActivity.
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        return launcher;
    }

    private ActivityController<StartActivity> start() {
        // Runs the lifecycle to resume but leaves the permission request unanswered, so the screen
        // stays behind its first gate.
        return Robolectric.buildActivity(StartActivity.class, launcher()).setup();
    }

    /** Starts the launcher activity and answers its permission request by granting it. */
    private ActivityController<StartActivity> launch() {
        return TestDevice.launch(StartActivity.class, launcher());
    }

    private ActivityController<StartActivity> launchOnChinaProduct() {
        // The sales-code override that makes the start take the disclaimer path checked by the
        // tests below.
        ShadowSystemProperties.override("ro.csc.sales_code", "CHN");
        return launch();
    }

    private static AlertDialog disclaimer(StartActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(DISCLAIMER_TAG);
        // Returns null when no disclaimer fragment is attached, so tests can assert that it was
        // dismissed or never shown.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static void assertStartScreen(StartActivity activity) {
        assertFalse(activity.isFinishing());
        // A visible create button and an AP list together mean the start screen's layout is in
        // place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_screen_button_create_group).getVisibility());
        assertNotNull(activity.findViewById(R.id.ap_list));
    }

    @Test
    public void permissionsAreAskedBeforeTheStartScreenAndRefusingThemFinishes() {
        StartActivity activity = start().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Until the permissions are answered, the start screen's layout is not inflated.
        assertNull(activity.findViewById(R.id.start_screen_button_create_group));
        // Answers every requested permission as denied with the same request code, which makes the
        // activity finish.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withLocationOffItIsAskedForAndARefusalEndsTheStart() {
        // With location services off, the launch has to ask for them before going on.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        ActivityController<StartActivity> controller = launch();
        Intent asked = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LocationPermissionActivity.class.getName(), asked.getComponent().getClassName());

        LocationPermissionActivity location = Robolectric.buildActivity(LocationPermissionActivity.class, asked).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Drains the looper after the refusal on the location dialog, which finishes the location
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(location.isFinishing());
        // Coming back to the start screen after the refusal makes it finish as well.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void firstStartShowsTheAgreementAndAgreeingLeadsToTheStartScreen() {
        StartActivity activity = launchOnChinaProduct().get();
        AlertDialog dialog = disclaimer(activity);
        assertTrue(dialog.isShowing());

        // Agreeing dismisses the dialog; after the looper runs, the fragment is gone and the start
        // screen is laid out.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(disclaimer(activity));
        assertStartScreen(activity);
    }

    @Test
    public void decliningTheAgreementFinishes() {
        StartActivity activity = launchOnChinaProduct().get();
        // Declining ends the start instead of showing the start screen.
        disclaimer(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreeingOnceIsRememberedAtTheNextStart() {
        ActivityController<StartActivity> first = launchOnChinaProduct();
        AlertDialog dialog = disclaimer(first.get());
        ((CheckBox) dialog.findViewById(R.id.dont_show_again_checkbox)).setChecked(true);
        // Agreeing with the don't-show-again box ticked stores the choice, which the second launch
        // below relies on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first activity is destroyed before the second launch, as a real restart would do.
        first.pause().stop().destroy();

        StartActivity next = launchOnChinaProduct().get();
        assertNull(disclaimer(next));
        assertStartScreen(next);
    }

    @Test
    public void theNicknameOfTheFirstStartIsKeptAndAnEmptyOneIsRefused() {
        // The first launch stores the device name set in setUp as the nickname.
        launch();
        assertEquals("Alice", Preferences.getNicknamePreference());

        Preferences.setNicknamePreference("");
        // An empty stored nickname is not kept: after this launch it reads "Alice" again.
        StartActivity activity = launch().get();
        assertEquals("Alice", Preferences.getNicknamePreference());

        // The nickname dialog as the start screen opens it: a blank name cannot be submitted.
        NicknameInputDialogFragment nickname = new NicknameInputDialogFragment();
        // The dialog is given the current nickname under the "Nickname" key.
        Bundle args = new Bundle();
        args.putString("Nickname", Preferences.getNicknamePreference());
        nickname.setArguments(args);
        nickname.show(activity.getFragmentManager(), "TAG_NICKNAME_DIALOG");
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) nickname.getDialog();
        ((EditText) dialog.findViewById(R.id.nicknameInput)).setText("   ");
        // Spaces alone keep the confirm button disabled; cancelling leaves the stored nickname
        // unchanged.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alice", Preferences.getNicknamePreference());
    }

    @Test
    public void createStartsTheHotspotAndThenTheMainScreen() {
        StartActivity activity = launch().get();
        // Create shows a progress dialog and then waits for the hotspot to come up.
        activity.findViewById(R.id.start_screen_button_create_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("AUTOCONNECT_PROGRESS_DIALOG_FRAGMENT"));

        // The platform reports the hotspot coming up.
        for (int state : new int[] {WifiManager.WIFI_AP_STATE_ENABLING, WifiManager.WIFI_AP_STATE_ENABLED}) {
            // Broadcasts the enabling and then the enabled state, draining the looper after each.
            // Only after both does the screen start the hub and finish.
            app.sendBroadcast(new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aClosedStartScreenNoLongerListensForTheWifiDialog() {
        // The action of the platform Wi-Fi dialog's cancel broadcast.
        Intent cancel = new Intent("com.samsung.android.net.wifi.WIFI_DIALOG_CANCEL_ACTION");
        ActivityController<StartActivity> controller = launch();
        // The receiver is registered while the screen is alive and must be unregistered when it is
        // destroyed.
        assertTrue(shadowOf(app).hasReceiverForIntent(cancel));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(cancel));
    }

    @Test
    public void aBandTouchOnTheGroupsNetworkOpensItsJoinDialogThoughItsTitleHasAColon() throws Exception {
        // Process-wide state of an earlier test in this JVM: an NFC connection under way, and
        // WifiUtils built on an earlier test's application.
        ReflectionHelpers.setStaticField(StartActivity.class, "mNfcConnectOngoing", false);
        // Replaces the WifiUtils singleton with one built through its constructor on this test's
        // application, so it does not keep an earlier test's application.
        ReflectionHelpers.setStaticField(WifiUtils.class, "mWifiUtils", ReflectionHelpers.callConstructor(WifiUtils.class,
                ReflectionHelpers.ClassParameter.from(Context.class, app)));
        // Destroyed in the finally block, so a failed assertion does not leave the service running
        // into later tests.
        ServiceController<MagnetService> mesh = TestDevice.prepare();
        try {
            StartActivity activity = launch().get();
            // The shadow ActivityManager reports StartActivity as the top activity of the only
            // running task.
            ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
            front.topActivity = new ComponentName(app, StartActivity.class);
            shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(front));
            // This device is already on the network of the group that the peer's band hands over.
            WifiInfo info = ShadowWifiInfo.newInstance();
            // The BSSID matches the one in the band message, so the device counts as already on
            // that group's network.
            shadowOf(info).setBSSID("02:00:00:00:00:01");
            shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
            // Reports the Wi-Fi network as connected.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                            NetworkInfo.State.CONNECTED));

            // The group's title contains a colon, the case this test is about.
            SessionSummary group = new SessionSummary(1, "session", "manifest", 0, null, "Bob", "Trip: day 1", "first", 0, 2, 0);
            // The service chunk is the summary's band string, then ";1234;", then the package name
            // with ":StartActivity", encoded with the platform's default charset.
            app.sendBroadcast(new Intent(BandInterface.BAND_ACTION.NDEF_DISCOVERED)
                    .putExtra(BandInterface.BAND_EXTRA.SSID, "GroupPlay-Bob")
                    .putExtra(BandInterface.BAND_EXTRA.BSSID, "02:00:00:00:00:01")
                    .putExtra(BandInterface.BAND_EXTRA.PASSPHRASE, "GroupCast")
                    .putExtra(BandInterface.BAND_EXTRA.SERVICE_CHUNK,
                            (group.toBandString() + ";1234;" + app.getPackageName() + ":StartActivity").getBytes()));
            // Polls up to 100 times, 20 ms apart, for the join dialog's fragment.
            for (int i = 0; i < 100 && activity.getFragmentManager().findFragmentByTag("TAG_JOIN_SESSION_DIALOG_FRAGMENT") == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(activity.getFragmentManager().findFragmentByTag("TAG_JOIN_SESSION_DIALOG_FRAGMENT"));
        } finally {
            mesh.destroy();
        }
    }

    @Test
    public void aBandConfigurationRightAfterAnotherAppRegistersIsTakenAsThisScreens() {
        launch();
        Bundle register = new Bundle();
        register.putString(GroupPlayManager.EXTRA.PACKAGE_NAME, "org.example.cardtable");
        // The registration bundle travels under the MSG_BUNDEL extra with the other app's package
        // name.
        app.sendBroadcast(new Intent(GroupPlayManager.GP_REGISTER).putExtra(GroupPlayManager.EXTRA.MSG_BUNDEL, register));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(App.isRegister_Extra_App());
        // The other app has not yet said which of its screens is shown when the band reports a touch.
        app.sendBroadcast(new Intent(BandInterface.BAND_ACTION.CONFIGURATION));
        shadowOf(Looper.getMainLooper()).idle();
        // Right after a registration, a configuration without details leaves no external app
        // recorded.
        assertFalse(App.HAS_EXTERNAL_APP());
    }

    @Test
    public void joinOpensTheConnectDialogOfTheGroupChosen() {
        StartActivity activity = launch().get();
        // A scan result for a network named like a group, fed straight to the screen instead of
        // through a real scan.
        ScanResult group = new ScanResult();
        group.SSID = "GroupPlay-Bob";
        group.BSSID = "02:00:00:00:00:01";
        activity.handleScanResults(Arrays.asList(group));
        shadowOf(Looper.getMainLooper()).idle();

        ApListView list = (ApListView) activity.findViewById(R.id.ap_list);
        // The AP list shows exactly the one scanned group.
        assertEquals(1, list.getCount());
        // Choosing the group opens a Wi-Fi connect dialog under its tag.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("TAG_CONNECT_DIALOG_FRAGMENT")
                instanceof WifiConnectDialogFragment);

        // While it connects, choosing the group again opens no second dialog.
        list.performItemClick(null, 0, 0);
        // A second choice while that dialog is up must not add another; the count of connect
        // dialog fragments stays at 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof WifiConnectDialogFragment).count());
    }
}
