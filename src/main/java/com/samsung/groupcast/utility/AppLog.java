/*
 * Static logging entry points that pass each tag and message on to Logger: debug and log both go
 * to Logger.d, info to Logger.i and error to Logger.e.
 */
package com.samsung.groupcast.utility;

import com.samsung.groupcast.application.Logger;

/**
 * Logging calls of the older screens, handed on to Logger.
 */
public class AppLog {

    public static void debug(String tag, String message) {
        Logger.d(tag, message);
    }

    public static void info(String tag, String message) {
        Logger.i(tag, message);
    }

    public static void error(String tag, String message) {
        Logger.e(tag, message);
    }

    public static void log(String tag, String message) {
        Logger.d(tag, message);
    }
}
