package com.samsung.groupcast.spp;

import android.content.Intent;

import com.samsung.groupcast.application.App;

/**
 * Registers the app with the push client installed on the device; the client then delivers the
 * app's push messages as broadcasts with the app id as action, which SPPReceiver handles.
 */
public class SPPManager {
    public static final String SPP_PACKAGE = "com.sec.spp.push";
    public static final String SPP_APP_ID = "YOUR_SPP_APP_ID";
    private static final String ACTION_REGISTER = SPP_PACKAGE + ".REGISTER";
    private static SPPManager instance;

    public static synchronized SPPManager getInstance() {
        if (instance == null) {
            instance = new SPPManager();
        }
        return instance;
    }

    /**
     * Asks the push client to register this app id for this package.
     */
    public void startService() {
        Intent intent = new Intent(ACTION_REGISTER);
        intent.setPackage(SPP_PACKAGE);
        intent.putExtra("appId", SPP_APP_ID);
        intent.putExtra("userdata", App.getInstance().getPackageName());
        App.getInstance().startService(intent);
    }
}
