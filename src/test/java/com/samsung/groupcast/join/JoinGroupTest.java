/*
 * Drives the joining side through the real start screen and hub against a GroupHost, checking that
 * the join works, that the two nodes stay in step, and how a version mismatch and a lost network
 * end. Each test starts from setUp, which resets process-wide state, prepares the app's own mesh
 * service and group, and only then builds a version-1 host with PIN. chooseGroup feeds the start
 * screen fake scan results and Wi-Fi broadcasts. join submits the PIN and waits for the hub
 * intent. The tests then follow the session into the hub, the viewer or the start screen's
 * dialogs. tearDown ends the host unless a test already did, then destroys the app's service.
 */
package com.samsung.groupcast.join;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.TestGroup;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.ObjectStore;
import com.samsung.groupcast.application.fragment.DisclaimerDialogFragment;
import com.samsung.groupcast.application.start.ApListView;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.net.wifi.WifiUtils;
import com.samsung.groupcast.session.controller.ContentMap;
import com.samsung.groupcast.session.model.ItemsCollection;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.start.StartActivity;
import com.samsung.groupcast.view.ViewPager;
import com.samsung.groupcast.viewer.ViewerActivity;
import com.samsung.magnet.service.MagnetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Joining a group from the start screen, with the host a second program node on this machine
 * (GroupHost), and staying in step with it.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinGroupTest {

    /**
     * The PIN the host's session is created with; the wrong-PIN test submits "1111" against it.
     */
    private static final String PIN = "4321";
    /**
     * Matches the group name GroupHost gives its fresh session, so the scanned access point with
     * this SSID stands for the host's group.
     */
    private static final String GROUP = "GroupPlay-Bob";

    private Application app;
    private WifiManager wifi;
    /**
     * The app's own mesh service from TestDevice.prepare, destroyed in tearDown after the host has
     * ended.
     */
    private ServiceController<MagnetService> mService;
    /**
     * Set to null by tests that end the host themselves, so tearDown skips it.
     */
    private GroupHost mHost;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DisclaimerDialogFragment.clearConfirms();
        // Process-wide state of an earlier test in this JVM, which a fresh start has not: an NFC
        // connection under way, and WifiUtils built on an earlier test's application.
        ReflectionHelpers.setStaticField(StartActivity.class, "mNfcConnectOngoing", false);
        ReflectionHelpers.setStaticField(WifiUtils.class, "mWifiUtils", ReflectionHelpers.callConstructor(WifiUtils.class,
                ReflectionHelpers.ClassParameter.from(Context.class, app)));
        mService = TestDevice.prepare();
        TestGroup.prepare();
        // Runs what prepare posted to the main looper before the host's node starts meeting peers.
        shadowOf(Looper.getMainLooper()).idle();
        // Version 1 and the shared PIN; aGroupOfALaterSessionVersionIsRefused replaces this host
        // with a version-2 one.
        mHost = new GroupHost(1, PIN);
    }

    @After
    public void tearDown() throws Exception {
        if (mHost != null) {
            mHost.end();
        }
        mService.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The start screen scans, the group's access point is chosen and the platform joins it. */
    private StartActivity chooseGroup() {
        // The start screen is opened with the launcher's intent for the package.
        StartActivity start = TestDevice.launch(StartActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        // join later waits for peekNextStartedActivity to be non-null, so anything started during
        // launch is cleared first; otherwise it would satisfy that wait at once.
        shadowOf(start).clearNextStartedActivities();
        // Two access points are scanned, but the list must show one entry, so HomeNet is left out
        // and position 0 is the group's access point.
        shadowOf(wifi).setScanResults(Arrays.asList(accessPoint("HomeNet", 1), accessPoint(GROUP, 2)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ApListView list = (ApListView) start.findViewById(R.id.ap_list);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The connection info claims the platform joined the group: its BSSID is the one
        // accessPoint(GROUP, 2) built. The supplicant COMPLETED and network CONNECTED broadcasts
        // follow, as the platform sends them.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(GROUP);
        shadowOf(info).setBSSID("02:00:00:00:00:02");
        shadowOf(wifi).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
        return start;
    }

    /**
     * n becomes the BSSID's last digit, so only 0 to 9 keep the six-byte form; n = 2 gives
     * "02:00:00:00:00:02".
     */
    private static ScanResult accessPoint(String ssid, int n) {
        ScanResult ap = new ScanResult();
        ap.SSID = ssid;
        ap.BSSID = "02:00:00:00:00:0" + n;
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        ap.level = -50;
        return ap;
    }

    /** Waits for the start screen to show the dialog of the tag given; returns it. */
    private static AlertDialog dialog(StartActivity start, String tag) {
        // Uses until rather than a single idle, because the dialog appears only after the mesh
        // finds the host's session, which takes the nodes' threads some time.
        GroupHost.until(() -> start.getFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) start.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Waits for the PIN dialog of the session found and submits the PIN. */
    private static void enterPin(StartActivity start, String pin) {
        // The PIN dialog appears only once the host's session has been found.
        AlertDialog alert = dialog(start, JoinSessionDialogFragment.TAG_PIN_INPUT_DIALOG);
        ((EditText) alert.findViewById(R.id.pinInput)).setText(pin);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Joins with the right PIN and returns the hub's intent. */
    private Intent join(StartActivity start) {
        enterPin(start, PIN);
        // The hub is started only after the host accepts the PIN over the mesh, hence the wait.
        GroupHost.until(() -> shadowOf(start).peekNextStartedActivity() != null);
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void theHostsGroupIsListedAndOnlyTheRightPinJoinsIt() {
        StartActivity start = chooseGroup();
        // A wrong PIN shows the invalid-PIN toast, leaves the PIN dialog open for another try and
        // starts nothing.
        enterPin(start, "1111");
        assertEquals(app.getString(R.string.password_invalid_on_join), ShadowToast.getTextOfLatestToast());
        assertNotNull(start.getFragmentManager().findFragmentByTag(JoinSessionDialogFragment.TAG_PIN_INPUT_DIALOG));
        assertNull(shadowOf(start).getNextStartedActivity());

        Intent hub = join(start);
        assertEquals(MainActivity.class.getName(), hub.getComponent().getClassName());
        // The intent carries the session as an ObjectStore key; -1 is only the default when the
        // extra is missing.
        Session joined = (Session) ObjectStore.release(hub.getIntExtra("SessionExtra", -1));
        assertEquals(mHost.session.getSessionId(), joined.getSessionId());
        assertEquals(mHost.session.getManifest(), joined.getManifest());
        assertEquals(PIN, joined.getPin());
        // On a successful join the start screen finishes itself.
        assertTrue(start.isFinishing());
    }

    /** Joins from the start screen and opens the hub the start screen hands the session to. */
    private MainActivity joinedHub() throws InterruptedException {
        // TestGroup.hub opens the hub activity from the intent that join returned.
        return TestGroup.hub(join(chooseGroup())).get();
    }

    /** Whether the picture a page of the viewer shows, once loaded, is a landscape one. */
    private static boolean showsLandscape(ViewPager pager, int page) {
        // The page's fragment is taken from the pager's adapter; the wait lasts until its image
        // holds a loaded bitmap. Landscape means wider than tall: the host's first picture is
        // 64×48 (true), its second 48×64 (false).
        View view = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
        ImageView image = (ImageView) view.findViewById(R.id.image_view);
        GroupHost.until(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getWidth() > bitmap.getHeight();
    }

    /** Joins, waits for the pictures to arrive and opens them from the hub. */
    private ViewerActivity joinedViewer(MainActivity hub) {
        // Both pictures must have arrived, each with a local path in the joiner's content map,
        // before the viewer is opened from the hub's list.
        ContentMap content = hub.getContentBroker().getContentMap();
        GroupHost.until(() -> hub.getManifest() != null && hub.getManifest().getCollection(GroupHost.COLLECTION) != null);
        ItemsCollection pictures = hub.getManifest().getCollection(GroupHost.COLLECTION);
        for (int i = 0; i < pictures.getPageCount(); i++) {
            String id = pictures.getItem(i).getContentId();
            GroupHost.until(() -> content.getContentPath(id) != null);
        }
        ((ListView) hub.findViewById(R.id.listView)).performItemClick(null, 1, 0);
        Intent viewer = shadowOf(hub).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        return TestDevice.launch(ViewerActivity.class, viewer).get();
    }

    @Test
    public void theJoinerReceivesTheManifestAndBothPicturesAndItsViewerShowsThem() throws Exception {
        MainActivity hub = joinedHub();
        // The joiner's manifest must equal the host's, and the host made it from two pictures.
        assertEquals(mHost.session.getManifest(), hub.getManifest());
        ItemsCollection pictures = hub.getManifest().getCollection(GroupHost.COLLECTION);
        assertEquals(2, pictures.getPageCount());
        ViewPager pager = (ViewPager) joinedViewer(hub).findViewById(R.id.view_pager);
        for (int i = 0; i < 2; i++) {
            String id = pictures.getItem(i).getContentId();
            // Each picture's file on the joiner must hold the same bytes as the host's file for
            // that content id.
            assertArrayEquals(Files.readAllBytes(Paths.get(mHost.contentMap.getContentPath(id))),
                    Files.readAllBytes(Paths.get(hub.getContentBroker().getContentMap().getContentPath(id))));
            // Page 0 holds the landscape picture, page 1 the portrait one.
            assertEquals(i == 0, showsLandscape(pager, i));
        }
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void theHostTurnsThePageAndTheJoinersViewerFollows() throws Exception {
        ViewerActivity viewer = joinedViewer(joinedHub());
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());

        // The host turns to page 1; the joiner's pager follows once the change arrives over the
        // mesh, which is why the test waits for it.
        mHost.manager.setCurrentPage(GroupHost.COLLECTION, 1);
        GroupHost.until(() -> pager.getCurrentItem() == 1);
        String second = mHost.session.getManifest().getCollection(GroupHost.COLLECTION).getItem(1).getContentId();
        assertTrue(viewer.getSession().getCurrentPage(GroupHost.COLLECTION).isContent(second));
    }

    @Test
    public void aPictureTheHostAddsReachesTheJoinersHub() throws Exception {
        MainActivity hub = joinedHub();
        // addPicture inserts a 32×32 picture at index 2, after the two pages, so the joiner's
        // collection grows from 2 to 3 pages. Its content then has to arrive too.
        mHost.addPicture();
        GroupHost.until(() -> hub.getManifest().getCollection(GroupHost.COLLECTION).getPageCount() == 3);
        assertEquals(mHost.session.getManifest(), hub.getManifest());
        String added = hub.getManifest().getCollection(GroupHost.COLLECTION).getItem(2).getContentId();
        GroupHost.until(() -> hub.getContentBroker().getContentMap().getContentPath(added) != null);
    }

    @Test
    public void theHostEndsTheGroupAndTheJoinerIsToldTheNetworkIsLost() throws Exception {
        MainActivity hub = joinedHub();
        TextView participants = (TextView) hub.findViewById(R.id.main_info_screen_participants);
        // The counter reads "02" while both nodes are in the group and drops to "01" once the host
        // has left.
        GroupHost.until(() -> participants.getText().toString().equals("02"));

        mHost.end();
        // Cleared so that tearDown does not end the host a second time.
        mHost = null;
        GroupHost.until(() -> participants.getText().toString().equals("01"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Simulates losing Wi-Fi: there is no active network, Wi-Fi reports DISCONNECTED, and a
        // connectivity broadcast is sent. The hub then shows the wifi_lost dialog, and confirming
        // it finishes the hub.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog lost = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(lost.isShowing());
        assertEquals(App.getSanitizedString(R.string.wifi_lost), shadowOf(lost).getMessage().toString());
        lost.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hub.isFinishing());
    }

    @Test
    public void aGroupOfALaterSessionVersionIsRefused() throws Exception {
        // The version-1 host is replaced by a version-2 one without a PIN. The start screen then
        // shows the incompatible-version dialog instead of asking for a PIN, and starts no
        // activity.
        mHost.end();
        mHost = new GroupHost(2, null);
        StartActivity start = chooseGroup();
        assertEquals(app.getString(R.string.tag_join_incompatible_session),
                shadowOf(dialog(start, "TAG_VERSION_NOT_COMPATIBLE")).getMessage().toString());
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
