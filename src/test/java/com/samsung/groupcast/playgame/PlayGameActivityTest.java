/*
 * Drives the games screen under Robolectric, opened from a group's hub. setUp registers two
 * launchable packages in the shadow package manager, so the screen finds the games of its list
 * installed. openGames builds a group, taps the hub's game entry, launches the intent the hub
 * started, and polls until the installed list fills. One test clicks a listed game and checks the
 * launch intent. The other seeds a downloaded more-games file before opening, then follows the
 * intents handed back to the hub. tearDown destroys the group's mesh service, so every test must
 * go through openGames, which sets the group field.
 */
package com.samsung.groupcast.playgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.TestGroup;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.main.Group;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.messaging.MessagingClient;
import com.samsung.groupcast.utility.HorizontalListView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The games screen as the hub opens it in a group: the games of the list installed here, and starting one. */
@RunWith(RobolectricTestRunner.class)
public class PlayGameActivityTest {

    private Application app;
    /**
     * Assigned by openGames and read by tearDown; a test that never opens the screen leaves it
     * null.
     */
    private Group<MainActivity> group;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears a process-wide flag, so state left by an earlier test in the same JVM does not
        // leak into this one.
        App.requestPermissionDialogShowed = false;
        // The first test reads this name back as the "DeviceName" extra of the started game.
        Settings.System.putString(app.getContentResolver(), "device_name", "Alice");
        // The two games of the shipped list are installed on this device.
        for (String game : new String[] {"org.example.cardtable", "org.example.quiznight"}) {
            // Each game gets one activity, named by its package plus ".Launcher".
            ComponentName launcher = new ComponentName(game, game + ".Launcher");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
            // With a MAIN action and LAUNCHER category filter, a launcher lookup for the package
            // resolves to this activity, which makes the game count as installed.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        }
    }

    @After
    public void tearDown() {
        group.mesh.destroy();
    }

    /** Makes a group and opens the games screen from the hub's entry. */
    private PlayGameActivity openGames() throws Exception {
        // Kept in the field so tearDown can destroy the group's mesh service.
        group = Group.create(null);
        MainActivity hub = group.hub.get();
        TestGroup.tap(hub, R.drawable.groupcast_main_game);
        Intent opened = shadowOf(hub).getNextStartedActivity();
        // Fails early if the game entry started anything other than the games screen.
        assertEquals(PlayGameActivity.class.getName(), opened.getComponent().getClassName());
        PlayGameActivity screen = TestDevice.launch(PlayGameActivity.class, opened).get();
        // Polls at most 100 times, 20 ms apart (about 2 s), calling TestGroup.idle each round. It
        // stops once the list holds 3 rows (the header plus two games) or the list view is absent.
        for (int i = 0; i < 100 && screen.findViewById(R.id.play_game_installed_games) != null
                && ((ListView) screen.findViewById(R.id.play_game_installed_games)).getCount() < 3; i++) {
            Thread.sleep(20);
            TestGroup.idle();
        }
        return screen;
    }

    @Test
    public void theGamesOfTheListAreShownAndTheChosenOneStartsWithTheGroupsExtras() throws Exception {
        PlayGameActivity screen = openGames();
        ListView installed = (ListView) screen.findViewById(R.id.play_game_installed_games);
        // A header row, then the two games.
        assertEquals(3, installed.getCount());
        // Position 2 is the second game: row 0 is the header and row 1 is cardtable, so the
        // package checked below is quiznight.
        shadowOf(installed).performItemClick(2);
        Intent game = shadowOf(screen).getNextStartedActivity();
        assertNotNull(game);
        assertEquals("org.example.quiznight", game.getComponent().getPackageName());
        assertEquals("Alice", game.getStringExtra("DeviceName"));
        // The network interface extra must equal the messaging client's default interface name.
        assertEquals(MessagingClient.DefaultInfaceName, game.getStringExtra("netIF"));
    }

    @Test
    public void aGameOfTheDownloadedListThatIsNotInstalledLeadsToTheStore() throws Exception {
        // The more-games list downloaded earlier, kept in the app's game list folder.
        File list = new File(app.getDir(PlayGameActivity.XML_STORE_DIR, Context.MODE_PRIVATE), "more_list.xml");
        // A minimal store list with one appInfo entry for a package that setUp did not install. It
        // is written before openGames, so the screen finds it when it opens.
        Files.write(list.toPath(), ("<result><appInfo><productID>1</productID><productName>Chess Club</productName>"
                + "<appId>org.example.chess</appId><sellerName>Example Games</sellerName></appInfo></result>").getBytes("UTF-8"));
        PlayGameActivity screen = openGames();
        HorizontalListView more = (HorizontalListView) screen.findViewById(R.id.play_game_download_games);
        // The one entry of the file, shown because its package is not installed.
        assertEquals(1, more.getCount());
        more.performItemClick(null, 0, 0);
        TestGroup.agree();
        // Advances the main looper's clock by 7 seconds, so steps the click scheduled with a delay
        // run before the intents are read.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        // The games screen takes the group's hotspot down (the hub under it restarts on the loss), then
        // hands the store request to the hub, which opens the store.
        Intent request;
        // Walks the started intents, each of which must target the hub, until one carries
        // GROUPPLAY_PACKAGE. If the queue runs out first, request becomes null and the test fails
        // with an exception.
        do {
            request = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), request.getComponent().getClassName());
        } while (!request.hasExtra(PlayGameActivity.GROUPPLAY_PACKAGE));
        assertEquals("org.example.chess", request.getStringExtra(PlayGameActivity.GROUPPLAY_PACKAGE));
        // The hub is launched with that request to check that it, not the games screen, opens the
        // store.
        MainActivity hub = TestDevice.launch(MainActivity.class, request).get();
        Intent store = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("http://apps.samsung.com/mw/apps311.as"), store.getData());
    }
}
