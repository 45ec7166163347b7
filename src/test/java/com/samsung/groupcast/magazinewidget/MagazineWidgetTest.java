/*
 * Checks the home-screen widget of MagazineWidgetProvider as Robolectric's app widget manager
 * hosts it: a launcher update broadcast, a direct updateWidget call with a saved state, a rotation
 * call through the widget's content provider, and a tap on the magazine view. setUp binds widget
 * id 1 to the provider before each test, and every test reads the views the manager made for that
 * id. A tap is checked through the app's next started activity, which must be the start screen.
 */
package com.samsung.groupcast.magazinewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.start.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget as the launcher places it: updates, the subtitle refresh, rotation, and a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class MagazineWidgetTest {

    private Application app;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = 1;
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, MagazineWidgetProvider.class);
        widgets.addBoundWidget(widgetId, info);
        // Each update inflates the widget's views anew, so getViewFor returns what the latest
        // update drew.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /**
     * Receivers run on the main looper, so idling it after the broadcast lets the provider finish
     * before the asserts.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLauncherUpdateDrawsTheWidgetAndATapStartsTheStartScreen() {
        // No view exists until the provider's first update.
        assertNull(widgets.getViewFor(widgetId));
        // The package restricts the broadcast to the app, so its provider receives the update for
        // widget id 1. The app name is expected in the root layout's second child.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        assertEquals(app.getString(R.string.tag_app_name_groupplay_englishOnly),
                ((TextView) ((ViewGroup) widgets.getViewFor(widgetId)).getChildAt(1)).getText().toString());

        widgets.getViewFor(widgetId).findViewById(R.id.magazine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(MagazineWidgetProvider.EXTRA_STARTED_BY_WIDGET, false));
    }

    @Test
    public void aRefreshShowsTheSavedStateAndRotationRedrawsTheWidget() {
        // The subtitle comes from the "state" entry of the "state" preferences. commit writes it
        // before updateWidget reads it.
        app.getSharedPreferences("state", Context.MODE_PRIVATE).edit().putString("state", "Sharing pictures").commit();
        MagazineWidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), widgetId);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sharing pictures",
                ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.share_item)).getText().toString());

        Bundle spans = new Bundle();
        spans.putInt("extra_widget_id", widgetId);
        // The provider method is called by name, with the widget id in the extras; the answer is
        // keyed "return magazineWidgetRotation()". After the call the subtitle is empty, even
        // though a state is still saved.
        Bundle result = app.getContentResolver().call(Uri.parse("content://com.samsung.groupcast.magazinewidget"),
                "magazineWidgetRotation()", null, spans);
        assertTrue(result.containsKey("return magazineWidgetRotation()"));
        assertEquals("", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.share_item)).getText().toString());
    }

    @Test
    public void afterARotationTheProviderAnswersTrueAndATapStillStartsTheStartScreen() {
        Bundle spans = new Bundle();
        spans.putInt("extra_widget_id", widgetId);
        Bundle result = app.getContentResolver().call(Uri.parse("content://com.samsung.groupcast.magazinewidget"),
                "magazineWidgetRotation()", null, spans);
        // Without any earlier update, the rotation call still answers true and draws the widget,
        // so the tap below has a view to click.
        assertTrue(result.getBoolean("return magazineWidgetRotation()"));

        widgets.getViewFor(widgetId).findViewById(R.id.magazine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
