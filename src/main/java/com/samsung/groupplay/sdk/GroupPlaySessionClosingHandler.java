/*
 * Broadcasts an intent announcing that a session has closed, sent through the application
 * singleton's context.
 */
package com.samsung.groupplay.sdk;

import android.content.Intent;

import com.samsung.groupcast.application.App;

public class GroupPlaySessionClosingHandler {
    
    /**
     * Receivers must filter on this exact action string to get the closing broadcast.
     */
    private static final String ACTION_GROUP_PLAY_SESSION_CLOSED = "com.samsung.groupcast.action.GROUP_PLAY_SESSION_CLOSED";
    
    public static void notifyTermination() {
        /*
         * Notify applications that the session has been closed.
         */
        final Intent gpSessionClosedIntent = new Intent(ACTION_GROUP_PLAY_SESSION_CLOSED);
        // The intent has no extras or target component, so only the action identifies it.
        App.getInstance().sendBroadcast(gpSessionClosedIntent);
    }
    
}
