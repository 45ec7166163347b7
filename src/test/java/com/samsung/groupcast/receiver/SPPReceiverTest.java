/*
 * Tests the push receiver by broadcasting intents shaped like the push client's and inspecting the
 * notification it posts. push() clears all notifications, delivers one broadcast, drains the main
 * looper, then looks up the notification by the receiver's id. When there is one, it checks the
 * text, the auto-cancel flag and the started-by-notification extra, and returns the intent saved
 * in its content PendingIntent. One test covers the three appData types; the other checks two
 * payloads that post nothing.
 */
package com.samsung.groupcast.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.samsung.groupcast.start.StartActivity;
import com.samsung.groupcast.start.StartActivityForExternalApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Push messages as the push client broadcasts them: the app id as action, the text in "msg" and
 * what to open in "appData".
 */
@RunWith(RobolectricTestRunner.class)
public class SPPReceiverTest {

    private Application app;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow lets the test read back what was posted to the real manager.
        notifications = shadowOf(manager);
    }

    /** Delivers a push message and returns the intent its notification opens, or null if none was posted. */
    private Intent push(String msg, String appData) {
        // Clearing first means a notification found below can only come from this call's message.
        manager.cancelAll();
        // Restricting the broadcast to the app's own package delivers it to the receiver
        // registered for this action.
        app.sendBroadcast(new Intent("YOUR_SPP_APP_ID").setPackage(app.getPackageName())
                .putExtra("msg", msg).putExtra("appData", appData));
        // Broadcasts are delivered on the main looper, so it has to run before the notification
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = notifications.getNotification(SPPReceiver.NOTIFY_SPP_ID);
        if (posted == null) {
            return null;
        }
        assertEquals(msg, posted.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The shadow gives back the intent wrapped in the PendingIntent, which is what a tap on
        // the notification would open.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertTrue(opens.getBooleanExtra(SPPReceiver.EXTRA_STARTED_BY_SPP_NOTIFICATION, false));
        return opens;
    }

    @Test
    public void noticePromotionAndUpgradeMessagesPostNotificationsThatOpenWhatTheyName() {
        // A notice opens its param as a URL with ACTION_VIEW.
        Intent notice = push("Read our news", "{\"type\":\"notice\",\"param\":\"http://127.0.0.1/notice\"}");
        assertEquals(Intent.ACTION_VIEW, notice.getAction());
        assertEquals("http://127.0.0.1/notice", notice.getDataString());

        Intent promotion = push("Try this game", "{\"type\":\"promotion\",\"param\":\"game.id\"}");
        assertEquals(StartActivityForExternalApp.class.getName(), promotion.getComponent().getClassName());
        assertEquals("game.id", promotion.getStringExtra(SPPReceiver.SPP_ACTION_PARAM));

        // An upgrade with an empty param still posts, and it carries the message text on to the
        // start screen.
        Intent upgrade = push("A new version is out", "{\"type\":\"upgrade\",\"param\":\"\"}");
        assertEquals(StartActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("A new version is out", upgrade.getStringExtra("msg"));
    }

    @Test
    public void aMessageWithoutDataIsIgnored() {
        // Empty appData and a JSON object without "type" both post no notification, so push
        // returns null.
        assertNull(push("No data", ""));
        assertNull(push("No type", "{\"param\":\"x\"}"));
    }
}
