package com.samsung.groupcast.utility;

import com.samsung.groupcast.application.Logger;

/**
 * Log tags of the older screens, made by Logger.
 */
public class LogTag {

    public static String forClass(Class<?> klass) {
        return Logger.getTag(klass);
    }

    public static String of(Class<?> klass) {
        return Logger.getTag(klass);
    }
}
