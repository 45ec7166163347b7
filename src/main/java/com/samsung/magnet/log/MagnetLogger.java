package com.samsung.magnet.log;

import android.util.Log;

/**
 * Debug logging for the Magnet classes.
 */
public class MagnetLogger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
