/*
 * Handles broadcasts for the SPP push service. When a package is installed whose name matches the
 * push package checked in the code, and SPP is enabled, it asks SPPManager to start. A push
 * message has its appData JSON read for "type" and "param". From these it builds a target intent
 * that becomes a notification's tap action, unless the app reports itself running. An ack-result
 * broadcast is only logged.
 */
package com.samsung.groupcast.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.spp.SPPManager;
import com.samsung.groupcast.start.StartActivity;
import com.samsung.groupcast.start.StartActivityForExternalApp;

import org.json.JSONException;
import org.json.JSONObject;

public class SPPReceiver extends BroadcastReceiver {

    private final String TAG = Logger.getTag(SPPReceiver.class);

    public static final String EXTRA_STARTED_BY_SPP_NOTIFICATION = "EXTRA_STARTED_BY_SPP_NOTIFICATION";

    public static final int NOTIFY_SPP_ID = 10000;
    public static final String SPP_ACTION_PARAM = "SPP_ACTION_PARAM";
    public static Notification mSPPNotification = null;

    public SPPReceiver() {}

    @Override
    public void onReceive(Context context, Intent i) {
        Log(this, "onReceive");

        // Broadcasts with no intent or no action are logged and ignored.
        if (i == null || i.getAction() == null) {
            Logger.e(TAG, "no intent or not have action");
            return;
        }

        String action = i.getAction();

        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            if (!App.isSPPEnabled()) {
                return;
            }
            // The package name is the scheme-specific part of the broadcast's package URI.
            String mPkgName = i.getData().getSchemeSpecificPart();
            Log(this, "onReceive. ACTION_PACKAGE_ADDED. mPkgName:" + mPkgName);
            if (mPkgName.equals("com.sec.spp.push")) {
                Log(this, "onReceive. installed SPP. Request register");
                if (App.isSPPEnabled()) {
                    SPPManager.getInstance().startService();
                }
            }
        }

        // Push messages arrive with the SPP app id as the broadcast action
        if (action.equals("YOUR_SPP_APP_ID")) {
            Log(this, "received push msg from server");

            String msg = i.getStringExtra("msg");
            Log(this, "msg = " + msg);

            String appData = i.getStringExtra("appData");
            Log(this, "appData = " + appData);
            try {
                // appData must hold both "type" and "param". If either is missing or the JSON is
                // malformed, a JSONException is thrown and no notification is posted.
                JSONObject jsonObject = new JSONObject(appData);
                String actionType = jsonObject.getString("type");
                String actionParam = jsonObject.getString("param");

                if (actionType.equals("notice")) {
                    // "notice" treats param as a URI and opens it with a plain view intent.
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(actionParam));
                } else if (actionType.equals("promotion")) {
                    // "promotion" targets StartActivityForExternalApp and forwards param in
                    // SPP_ACTION_PARAM.
                    ComponentName cn = new ComponentName(App.getInstance().getApplicationContext().getPackageName(), StartActivityForExternalApp.class.getName());
                    i = new Intent(action);
                    i.putExtra("msg", msg);
                    i.putExtra("appData", appData);
                    i.setComponent(cn);
                    i.putExtra(SPP_ACTION_PARAM, actionParam);
                } else if (actionType.equals("upgrade")) {
                    // "upgrade" targets StartActivity without param.
                    ComponentName cn = new ComponentName(App.getInstance().getApplicationContext().getPackageName(), StartActivity.class.getName());
                    i = new Intent(action);
                    i.putExtra("msg", msg);
                    i.putExtra("appData", appData);
                    i.setComponent(cn);
                } else {
                    // Any other type keeps the push action with no component set.
                    i = new Intent(action);
                    i.putExtra("msg", msg);
                    i.putExtra("appData", appData);
                }


                // Marks the launch as coming from this notification, whatever the type.
                i.putExtra(EXTRA_STARTED_BY_SPP_NOTIFICATION, true);

                // Request code 0 with FLAG_UPDATE_CURRENT means a later push replaces the extras
                // of any earlier pending intent with the same action and target.
                PendingIntent pi = PendingIntent.getActivity(App.getInstance().getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification = new Notification.BigTextStyle(
                        new Notification.Builder(App.getInstance())
                                .setContentTitle(App.getInstance().getString(R.string.tag_app_name_groupplay_englishOnly))
                                .setContentText(msg)
                                .setSmallIcon(R.drawable.stat_sys_group_play_ap)
                                .setContentIntent(pi))
                        .bigText(msg)
                        .build();

                // The notification is removed when tapped and alerts only once when reposted.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

                if (notification == null) {
                    return;
                }

                // Stored before the running check, so the last built notification is kept even
                // when it is not shown.
                mSPPNotification = notification;

                NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                // When the app reports itself running, no notification is shown.
                if (App.getInstance().isRunning("com.samsung.groupcast"))
                    return;

                // The fixed id 10000 makes each new push replace the previous notification.
                notificationManager.notify(NOTIFY_SPP_ID, notification);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (action.equals("com.sec.spp.NotificationAckResultAction")) {
            // The ack result extras are read but nothing further happens in this branch.
            Log(this, "received NotificationAck result");
            String appId = i.getStringExtra("appId");
            boolean ackResult = i.getBooleanExtra("ackResult", true);
            String notificationId = i.getStringExtra("notificationId");
        }
    }

    /**
     * Every message uses the "SPPApp" tag, prefixed with the caller's simple class name.
     */
    private void Log(Object cls, String msg) {
        Logger.i("SPPApp", "[" + cls.getClass().getSimpleName() + "] " + msg);
    }

}
