/*
 * Runs MainActivity's normal setup, then throws a RuntimeException whenever getHelpState() reports
 * zero.
 */
package com.samsung.groupcast.main;

import android.os.Bundle;

public class MainActivityForHelp extends MainActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (getHelpState() == 0) {
            throw new RuntimeException("Imporper class called, should be MainActivity");
        }
    }
}
