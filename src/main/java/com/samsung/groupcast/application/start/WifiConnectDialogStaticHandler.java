/*
 * Forwards each message it receives to the current WifiConnectDialogFragment, passing itself as
 * the handler, and drops messages while no delegate is set.
 */
package com.samsung.groupcast.application.start;

import android.os.Handler;
import android.os.Message;

public class WifiConnectDialogStaticHandler extends Handler {
    private WifiConnectDialogFragment mDelegate;
    
    @Override
    public void handleMessage(Message msg) {
        if (mDelegate != null) {
            mDelegate.handleMessage(this, msg);
        }
    }
    
    void setDelegate(WifiConnectDialogFragment delegate) {
        mDelegate = delegate;
    }
}
