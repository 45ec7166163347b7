package com.samsung.groupcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.start.StartActivity;
import com.samsung.magnet.service.MagnetService;
import com.sec.android.band.BandInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Another app's screen built on ExternalActivity, next to GroupPlay's start screen: it registers,
 * and a peer's touch brings it the service broadcast naming the peer's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalActivityTest {

    /** The other app's screen. */
    public static class TableActivity extends ExternalActivity {
        final List<String> services = new ArrayList<String>();

        @Override
        public void onGpService(String screenId) {
            services.add(screenId);
        }
    }

    private Application app;
    private ServiceController<MagnetService> mesh;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mesh = TestDevice.prepare();
        TestGroup.prepare();
        App.setRegister_Extra_App(false);
    }

    @After
    public void tearDown() {
        // The band's delivery of the touch runs on a thread that keeps its looper; end it.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (Arrays.toString(looper.getThread().getStackTrace()).contains(BandInterface.class.getName())) {
                looper.quit();
            }
        }
        mesh.destroy();
    }

    @Test
    public void anExternalScreenRegistersAndReceivesTheServiceWithThePeersScreenId() throws Exception {
        StartActivity start = TestDevice.launch(StartActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
        TestGroup.idle();
        assertTrue(App.isRegister_Extra_App());
        assertEquals(app.getPackageName() + ":TableActivity", App.getScreenId());
        // A status of up to 8 characters goes with the screen id at once; a longer one is refused.
        table.setStatusInfo("round2");
        TestGroup.idle();
        assertEquals(app.getPackageName() + ":TableActivity:round2", App.getScreenId());
        try {
            table.setStatusInfo("round2345");
            fail();
        } catch (ExternalActivity.InvalidLengthException expected) {
        }
        TestGroup.idle();
        assertEquals(app.getPackageName() + ":TableActivity:round2", App.getScreenId());

        // The other app is in front, GroupPlay behind it.
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName("org.example.cardtable", "TableActivity");
        ActivityManager.RunningTaskInfo behind = new ActivityManager.RunningTaskInfo();
        behind.topActivity = new ComponentName(app, StartActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(front, behind));

        // A peer device touches this one; the band service reports the peer's service chunk.
        String peerScreen = "org.example.cardtable:TableActivity";
        app.sendBroadcast(new Intent(BandInterface.BAND_ACTION.NDEF_DISCOVERED)
                .putExtra(BandInterface.BAND_EXTRA.SSID, "GroupPlay-Bob")
                .putExtra(BandInterface.BAND_EXTRA.BSSID, "02:00:00:00:00:01")
                .putExtra(BandInterface.BAND_EXTRA.PASSPHRASE, "secret")
                .putExtra(BandInterface.BAND_EXTRA.SERVICE_CHUNK, ("Bob;" + peerScreen).getBytes()));
        for (int i = 0; i < 100 && table.services.isEmpty(); i++) {
            Thread.sleep(20);
            TestGroup.idle();
        }
        assertEquals(Arrays.asList(peerScreen), table.services);
    }
}
