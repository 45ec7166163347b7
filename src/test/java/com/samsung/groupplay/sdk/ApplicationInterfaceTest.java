/*
 * Exercises the SDK interface a game uses, with the game played by a context that reports another
 * package name. Setup runs in a fixed order. TestDevice.prepare brings up the mesh service
 * controller and TestGroup.prepare readies the group helpers. Then the state service the manifest
 * names is built and its binder registered, so that the SDK's binds reach a real instance. Each
 * test follows intents by hand: the one the SDK starts is resolved, the resolved activity is
 * built, and what it starts in turn is read back from the application's queue of started
 * activities.
 */
package com.samsung.groupplay.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;

import com.samsung.groupcast.R;
import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.TestGroup;
import com.samsung.groupcast.application.start.StartActivityForExternalGame;
import com.samsung.groupcast.application.start.StartActivityForGame;
import com.samsung.groupcast.main.Group;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.session.model.ItemsCollection;
import com.samsung.groupcast.session.model.Manifest;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.start.StartActivity;
import com.samsung.magnet.service.MagnetService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What a game does with the SDK: asks GroupPlay's state service whether a group runs, and starts
 * GroupPlay to make one.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationInterfaceTest {

    /**
     * Package name the game context reports; the hub's next-action extra must carry it too.
     */
    private static final String GAME = "org.example.cardtable";
    private Application app;
    private ServiceController<MagnetService> mesh;
    private final List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mesh = TestDevice.prepare();
        TestGroup.prepare();
        // Android binds the action to the service the manifest names for it.
        Intent action = new Intent("com.samsung.groupcast.service.GroupPlayState").setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().resolveService(action, 0);
        // Built and created outside any bind; its onBind result is then registered as what binding
        // with this exact intent returns.
        Service state = Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class)).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(action,
                new ComponentName(app, service.serviceInfo.name), state.onBind(action));
    }

    @After
    public void tearDown() {
        // Destroys the mesh service that setUp prepared, so each test starts without it.
        mesh.destroy();
    }

    /** The game's own context. */
    private ContextWrapper game() {
        // Only the package name differs from the application context; everything else is delegated
        // to it.
        return new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return GAME;
            }
        };
    }

    /**
     * Appends a task whose base activity sits in the given package and installs the whole list, so
     * tasks added earlier in a test stay listed ahead of it.
     */
    private void running(String packageName, int id) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = id;
        task.baseActivity = new ComponentName(packageName, "Launcher");
        tasks.add(task);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(tasks);
    }

    /** Starts what Android resolves the intent to, as it would. */
    private Intent startResolved(Intent intent) throws Exception {
        // Makes the intent explicit with the class Android resolves it to, builds and sets up that
        // activity, and returns the next intent started, or null when none is queued.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Intent target = new Intent(intent).setClassName(app, info.activityInfo.name);
        Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), target).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startGroupPlayStartsAGroupAndHasSessionFollowsIt() throws Exception {
        // The game is the running task, id 7, before the SDK is set up.
        running(GAME, 7);
        ApplicationInterface sdk = new ApplicationInterface(game());
        sdk.initialize();
        assertFalse(sdk.hasSession());

        sdk.startGroupPlay();
        // startGroupPlay queues an intent; resolving it runs GroupPlay's entry activity, which
        // must start the game's start screen in turn.
        Intent gameStart = startResolved(shadowOf(app).getNextStartedActivity());
        assertEquals(StartActivityForGame.class.getName(), gameStart.getComponent().getClassName());
        // GroupPlay's own task is added as id 8; the start screen alone still gives no session.
        running(app.getPackageName(), 8);
        assertFalse(sdk.hasSession());

        StartActivity start = TestDevice.launch(StartActivityForGame.class, gameStart).get();
        start.findViewById(R.id.start_screen_button_create_group).performClick();
        Intent hubIntent = Group.started(start, MainActivity.class);
        assertEquals(MainActivity.class.getName(), hubIntent.getComponent().getClassName());
        // The hub is told which app to bring back to the front once the group is made.
        assertEquals(GAME, hubIntent.getStringExtra(ApplicationInterface.KEY_NEXT_ACTION));
        // Opening the hub with that intent is what makes hasSession true; after terminate the SDK
        // reports no session.
        TestGroup.hub(hubIntent);
        assertTrue(sdk.hasSession());
        sdk.terminate();
        assertFalse(sdk.hasSession());
    }

    @Test
    public void theGameEntryRefusesAStartWithoutActionAndDuringAGroupOnlyReturnsToIt() throws Exception {
        // Launched with only its class and no action, the entry must finish and start nothing.
        Activity bare = Robolectric.buildActivity(StartActivityForExternalGame.class,
                new Intent(app, StartActivityForExternalGame.class)).setup().get();
        assertTrue(bare.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A group runs already.
        Session.createFreshSession(1, null, "Alice", "GroupPlay-Alice", new Manifest(new HashMap<String, ItemsCollection>()));
        new ApplicationInterface(game()).startGroupPlay();
        Intent sent = shadowOf(app).getNextStartedActivity();
        ResolveInfo info = app.getPackageManager().resolveActivity(sent, 0);
        Activity entry = Robolectric.buildActivity(StartActivityForExternalGame.class,
                new Intent(sent).setClassName(app, info.activityInfo.name)).setup().get();
        assertTrue(entry.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void onAFirstRunTheGameStartAsksThePermissionsAndThenShowsItsCompactStart() throws Exception {
        // Denies every permission the manifest requests, as on a first run.
        shadowOf(app).denyPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        new ApplicationInterface(game()).startGroupPlay();
        Intent gameStart = startResolved(shadowOf(app).getNextStartedActivity());

        StartActivity start = TestDevice.launch(StartActivityForGame.class, gameStart).get();
        // The start screen must ask for a permission, sit centred as a compact window, hide the
        // setup layout and show only the start buttons; creating a group from it still opens the
        // hub.
        assertNotNull(shadowOf(start).getLastRequestedPermission());
        assertEquals(Gravity.CENTER, start.getWindow().getAttributes().gravity);
        assertEquals(View.GONE, start.findViewById(R.id.setup_layout).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.start_button_layout).getVisibility());
        start.findViewById(R.id.start_screen_button_create_group).performClick();
        assertEquals(MainActivity.class.getName(), Group.started(start, MainActivity.class).getComponent().getClassName());
    }
}
