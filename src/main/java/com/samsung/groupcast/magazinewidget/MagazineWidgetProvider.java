/*
 * Drives a home-screen widget whose tap opens StartActivity with EXTRA_STARTED_BY_WIDGET set.
 * updateWidget sends the CLICK broadcast, and onReceive answers it by loading the subtitle from
 * the "state" preferences and calling onUpdate, which rebuilds every instance and shows that text
 * in R.id.share_item. A resize broadcast, or the static magazineWidgetRotation called from another
 * provider, rebuilds one instance through the same updateViews. The static fields are shared by
 * every caller in the process, while widgetSubTitle belongs to the receiver instance handling the
 * current broadcast.
 */
package com.samsung.groupcast.magazinewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.samsung.groupcast.R;
import com.samsung.groupcast.start.StartActivity;

public class MagazineWidgetProvider extends AppWidgetProvider{
    private static final boolean DBG = false;
    public static ComponentName mService = null;
    public static boolean endServiceFlag = false;
    private static int widgetId = 0;
    private String widgetSubTitle = null;
    public static final String EXTRA_STARTED_BY_WIDGET = "EXTRA_STARTED_BY_WIDGET";
    private static final String CLICK = "com.sec.android.widgetapp.CLICK";
    private static final String ACTION_SEC_WIDGET_RESIZE = "com.sec.android.widgetapp.APPWIDGET_RESIZE";
    private static final String TAG = "MagazineWidgetProvider";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Handles the resize broadcast. The span extras default to 0 and the id defaults to -1,
        // and -1 matches no installed instance.
        if (intent.getAction().equals(ACTION_SEC_WIDGET_RESIZE)){
            int spanX = intent.getIntExtra("widgetspanx", 0);
            int spanY = intent.getIntExtra("widgetspany", 0);
            int widgetId = intent.getIntExtra("widgetId", -1);

            AppWidgetManager widgetMgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context.getPackageName(), MagazineWidgetProvider.class.getName());
            int [] appWidgetIds = widgetMgr.getAppWidgetIds(cn);

            // Only an id that belongs to this provider is redrawn, so a resize meant for another
            // widget does nothing here.
            for(int i=0;i<appWidgetIds.length;i++){
                if (appWidgetIds[i] == widgetId){
                    widgetMgr.updateAppWidget(widgetId, updateViews(context, spanX, spanY));
                }
            }
        }

        // The resize branch above is not part of this if/else, so a resize intent also reaches
        // super.onReceive through the else.
        if (CLICK.equals(intent.getAction())) 
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("state", Context.MODE_PRIVATE);
            // Setting the field here means onUpdate skips its own preference read and uses this
            // fresh value. A missing key gives an empty subtitle.
            widgetSubTitle = sharedPreferences.getString("state", "");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MagazineWidgetProvider.class));
            this.onUpdate(context, appWidgetManager, widgetIds);
        }
        else
            super.onReceive(context, intent);    	
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        // Reached with null when the framework calls onUpdate directly, so the subtitle is read
        // from the same "state" key the click path uses.
        if (widgetSubTitle == null) {
            widgetSubTitle = context.getSharedPreferences("state", Context.MODE_PRIVATE).getString("state", "");
        }
        final int N = appWidgetIds.length;
        // Each instance gets a new RemoteViews holding the launch intent and the subtitle. An
        // empty id array updates nothing.
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews views = updateViews(context, 0, 0);
            views.setTextViewText(R.id.share_item, widgetSubTitle);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Records the id and clears endServiceFlag before broadcasting. The CLICK intent names no
     * target, so it is delivered by action alone.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        widgetId = appWidgetId;
        endServiceFlag = false ;
        Intent intent = new Intent();
        intent.setAction(CLICK);
        context.sendBroadcast(intent);
    }

    /**
     * Builds the widget layout and sets a tap on R.id.magazine to launch StartActivity as a
     * launcher-style start in a new or reset task.
     */
    private static RemoteViews updateViews(Context context, int SpanX, int SpanY) {
        RemoteViews view = null;

        view = new RemoteViews(context.getPackageName(), R.layout.widget);
        Intent sendintent = new Intent(context, StartActivity.class);
        sendintent.setAction(Intent.ACTION_MAIN);
        sendintent.addCategory(Intent.CATEGORY_LAUNCHER);
        sendintent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|
                Intent.FLAG_ACTIVITY_NEW_TASK);
        sendintent.putExtra(EXTRA_STARTED_BY_WIDGET, true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every instance share one PendingIntent,
        // and each rebuild replaces its extras.
        view.setOnClickPendingIntent(R.id.magazine, PendingIntent.getActivity(context, 0, sendintent, PendingIntent.FLAG_UPDATE_CURRENT));

        return view;
    }

    /**
     * Redraws the given id with no check that it belongs to this provider, and returns true
     * whenever updateAppWidget does not throw.
     */
    public static boolean magazineWidgetRotation(Context context, int widgetId, int spanX, int spanY)
    {
        AppWidgetManager widgetMgr = AppWidgetManager.getInstance(context);

        RemoteViews views = updateViews(context, spanX, spanY);
        widgetMgr.updateAppWidget(widgetId, views);

        return true;
    }
}
