/*
 * An activity that never sets a layout: on creation it broadcasts a close-notification action,
 * then finishes itself.
 */
package com.samsung.groupplay.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GameAppClosingHandlingActivity extends Activity {
    public static final String ACTION_CLOSE = "com.samsung.groupcast.action.APP_CLOSE_NOTIFICATION_TO_GP2";
    public static final String EXTRA_END_GROUP_PLAY = "EXTRA_END_GROUP_PLAY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tell Group Play that the app is closing, then close right away
        Intent newEndIntent = new Intent();
        // The intent carries only this action, with no extras or target package.
        newEndIntent.setAction(ACTION_CLOSE);

        sendBroadcast(newEndIntent);

        // Finishing inside onCreate means the activity never displays a screen of its own.
        finish();
    }

}
