/*
 * A ViewerActivity variant that refuses to start unless a help state is set, throwing when
 * getHelpState returns 0.
 */
package com.samsung.groupcast.viewer;

import android.os.Bundle;

public class ViewerActivityForHelp extends ViewerActivity    {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // help state 0 means no help
        if (getHelpState() == 0) {
            throw new RuntimeException("Imporper class called, should be ViewerActivity");
        }
    }

}
