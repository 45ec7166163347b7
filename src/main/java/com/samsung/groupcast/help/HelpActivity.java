/*
 * Shows a static screen by inflating R.layout.tag_exit_dialog in onCreate. Every other lifecycle
 * callback is left to the Activity base class, and each one is logged under TAG so the order of
 * transitions can be followed in the log.
 */
package com.samsung.groupcast.help;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.utility.AppLog;
import com.samsung.groupcast.utility.LogTag;

public class HelpActivity extends Activity {
    /**
     * Log tag shared by the callbacks below; onCreate logs at info level with the app version
     * name, and the other callbacks log at debug level.
     */
    public static final String TAG = LogTag.forClass(HelpActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.info(TAG, "[onCreate] version:" + App.getVersionName());
        super.onCreate(savedInstanceState);

        // Set UI.
        setContentView(R.layout.tag_exit_dialog);
    }

    @Override
    protected void onRestart() {
        AppLog.debug(TAG, "[onRestart]");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        AppLog.debug(TAG, "[onStart]");
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppLog.debug(TAG, "[onResume]");
        super.onResume();
    }

    @Override
    protected void onPause() {
        AppLog.debug(TAG, "[onPause]");
        super.onPause();
    }

    @Override
    protected void onStop() {
        AppLog.debug(TAG, "[onStop]");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AppLog.debug(TAG, "[onDestroy]");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppLog.debug(TAG, "[onSaveInstanceState]");
        super.onSaveInstanceState(outState);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Logs and returns whatever the base class retains; this activity adds no object of its
        // own to carry across a configuration change.
        AppLog.debug(TAG, "[onRetainNonConfigurationInstance]");
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AppLog.debug(TAG, "[onRestoreInstanceState]");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }
}
