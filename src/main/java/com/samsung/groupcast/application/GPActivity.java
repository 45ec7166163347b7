/*
 * Base Activity that keeps two pieces of state for its subclasses: a notification-bar flag that
 * survives recreation through the saved-instance bundle, and a flag telling whether
 * onSaveInstanceState has run since the activity was last created, resumed or given a result.
 */
package com.samsung.groupcast.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The base activity.
 * 
 * It includes several common variables and functions for subclasses.
 */
public class GPActivity extends Activity {
    private static final String DISABLE_NOTIFICATION_BAR_ID = "DISABLE_NOTIFICATION_BAR";

    /**
     * Defaults to true and is restored in onCreate before it is read, so a value a subclass set
     * before saving carries over into the recreated activity.
     */
    protected boolean mDisableNotificationBar = true;
    private boolean mOnSaveInstanceStateCalled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mDisableNotificationBar = savedInstanceState.getBoolean(DISABLE_NOTIFICATION_BAR_ID, true);
        }
        if (mDisableNotificationBar) {
            App.enableNotificationBarWhileFullScreen(this);
        }
        mOnSaveInstanceStateCalled = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        mOnSaveInstanceStateCalled = false;
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DISABLE_NOTIFICATION_BAR_ID, mDisableNotificationBar);
        mOnSaveInstanceStateCalled = true;
    }

    public boolean isOnSaveInstanceStateCalled() {
        return mOnSaveInstanceStateCalled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mOnSaveInstanceStateCalled = false;
    }
}
