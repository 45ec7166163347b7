package com.samsung.groupcast.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.samsung.groupcast.R;
import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.ObjectStore;
import com.samsung.groupcast.application.fragment.DisclaimerDialogFragment;
import com.samsung.groupcast.application.start.ApListView;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.start.StartActivity;
import com.samsung.magnet.MeshTestNode;
import com.samsung.magnet.service.MagnetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

/**
 * Joining a group from the start screen, with the host a second program node on this machine
 * (GroupHost), and staying in step with it.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinGroupTest {

    private static final String PIN = "4321";
    private static final String GROUP = "GroupPlay-Bob";

    private Application app;
    private WifiManager wifi;
    private ServiceController<MagnetService> mService;
    private GroupHost mHost;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        App.requestPermissionDialogShowed = false;
        DisclaimerDialogFragment.clearConfirms();
        Settings.System.putString(app.getContentResolver(), "device_name", "Alice");
        org.robolectric.shadows.ShadowLog.stream = System.out; //DEBUG
        mService = TestDevice.prepare();
        mHost = new GroupHost(PIN);
    }

    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.end();
        }
        mService.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The start screen scans, the group's access point is chosen and the platform joins it. */
    private StartActivity chooseGroup() {
        StartActivity start = TestDevice.launch(StartActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        shadowOf(wifi).setScanResults(Arrays.asList(accessPoint("HomeNet", 1), accessPoint(GROUP, 2)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ApListView list = (ApListView) start.findViewById(R.id.ap_list);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(GROUP);
        shadowOf(info).setBSSID("02:00:00:00:00:02");
        shadowOf(wifi).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
        return start;
    }

    private static ScanResult accessPoint(String ssid, int n) {
        ScanResult ap = new ScanResult();
        ap.SSID = ssid;
        ap.BSSID = "02:00:00:00:00:0" + n;
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        ap.level = -50;
        return ap;
    }

    /** Waits for the PIN dialog of the session found and submits the PIN. */
    private static void enterPin(StartActivity start, String pin) {
        MeshTestNode.until(() -> start.getFragmentManager().findFragmentByTag(JoinSessionDialogFragment.TAG_PIN_INPUT_DIALOG) != null);
        DialogFragment dialog = (DialogFragment) start.getFragmentManager().findFragmentByTag(JoinSessionDialogFragment.TAG_PIN_INPUT_DIALOG);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.pinInput)).setText(pin);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Joins with the right PIN and returns the hub's intent. */
    private Intent join(StartActivity start) {
        enterPin(start, PIN);
        MeshTestNode.until(() -> shadowOf(start).peekNextStartedActivity() != null);
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void theHostsGroupIsListedAndItsSessionAsksForThePin() {
        StartActivity start = chooseGroup();
        enterPin(start, "1111");
        assertEquals(app.getString(R.string.password_invalid_on_join), ShadowToast.getTextOfLatestToast());
        assertNotNull(start.getFragmentManager().findFragmentByTag(JoinSessionDialogFragment.TAG_PIN_INPUT_DIALOG));
        assertNull(shadowOf(start).getNextStartedActivity());

        Intent hub = join(start);
        assertEquals(MainActivity.class.getName(), hub.getComponent().getClassName());
        Session joined = (Session) ObjectStore.release(hub.getIntExtra("SessionExtra", -1));
        assertEquals(mHost.session.getSessionId(), joined.getSessionId());
        assertEquals(mHost.session.getManifest(), joined.getManifest());
        assertEquals(PIN, joined.getPin());
        assertTrue(start.isFinishing());
    }
}
