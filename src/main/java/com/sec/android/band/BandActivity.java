/*
 * Ties the activity's lifecycle to a BandInterface: its broadcast receiver is registered on create
 * and unregistered on destroy, each resume reports the visible screen to Band, and each pause
 * clears the interface's update flag.
 */
package com.sec.android.band;

import android.os.Bundle;

import com.samsung.groupcast.application.GPActivity;
import com.samsung.groupcast.viewer.SharedExperienceActivity;

public class BandActivity extends GPActivity {

    public static final String GP_BAND_LOG = "GroupPlayBand";
    public static final String PARAMETER_DIVIDER = ":";
    public static final String SESSIONSUMM_DIVIDER = ";";

    public static final String EXTERNAL_APP = "External_App";

    private BandInterface mBandInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBandInterface = new BandInterface(this);
        mBandInterface.registerBroacastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String status_info = getClass().getSimpleName();
        if (this instanceof SharedExperienceActivity)
        {
            String currentName = ((SharedExperienceActivity)this).getCurrentActivityName();
            if (currentName != null)
            {
                // The status joins the runtime subclass name and the current activity name with a
                // colon, so X and Y give "X:Y"; a null current name leaves just "X".
                status_info = status_info + PARAMETER_DIVIDER + currentName;
            }
        }

        // Also registers with Band on first use and sets the flag that NDEF-discovered delivery
        // waits on.
        mBandInterface.update(status_info);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While the flag is cleared, a pending NDEF discovery polls every 10 ms for about 3
        // seconds, then gives up.
        mBandInterface.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBandInterface.unregisterBroadcastReceiver();
    }

    public BandInterface getBandInterface()
    {
        return mBandInterface;
    }

}
