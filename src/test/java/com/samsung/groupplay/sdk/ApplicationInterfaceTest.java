package com.samsung.groupplay.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.samsung.groupcast.R;
import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.start.StartActivity;
import com.samsung.magnet.service.MagnetService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What another app does with the SDK: asks GroupPlay's state service whether a group runs, and
 * starts GroupPlay to make one.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationInterfaceTest {

    private Application app;
    private ServiceController<MagnetService> mesh;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        mesh = TestDevice.prepare();
        App.requestPermissionDialogShowed = false;
        Settings.System.putString(app.getContentResolver(), "device_name", "Alice");
        Session.ClearLastSession();
    }

    @After
    public void tearDown() {
        mesh.destroy();
    }

    /** Resolves an intent through the manifest as Android does and starts what it names. */
    static Intent resolved(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    @Test
    public void startGroupPlayStartsAGroupAndHasSessionFollowsIt() throws Exception {
        // Android binds the action to the service the manifest names for it.
        Intent action = new Intent("com.samsung.groupcast.service.GroupPlayState").setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().resolveService(action, 0);
        Service state = Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class)).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(action,
                new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name), state.onBind(action));

        ApplicationInterface sdk = new ApplicationInterface(app);
        sdk.initialize();
        sdk.startGroupPlay();
        Intent sent = shadowOf(app).getNextStartedActivity();
        // GroupPlay runs from here on: its task is among the running ones.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, StartActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
        assertFalse(sdk.hasSession());

        Activity forward = Robolectric.buildActivity(Activity.class, resolved(sent)).get();
        Robolectric.buildActivity(Class.forName(resolved(sent).getComponent().getClassName()).asSubclass(Activity.class), resolved(sent)).setup();
        Intent game = shadowOf(app).getNextStartedActivity();
        StartActivity start = (StartActivity) TestDevice.launch(Class.forName(game.getComponent().getClassName()).asSubclass(StartActivity.class), game).get();
        start.findViewById(R.id.start_screen_button_create_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int s : new int[] {WifiManager.WIFI_AP_STATE_ENABLING, WifiManager.WIFI_AP_STATE_ENABLED}) {
            app.sendBroadcast(new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, s));
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        System.err.println("MAIN EXTRAS " + main.getExtras());
        MainActivity hub = TestDevice.launch(MainActivity.class, main).get();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.err.println("HUB finishing " + hub.isFinishing() + " session " + Session.HasSession());
        assertTrue(sdk.hasSession());
    }
}
