/*
 * Static helpers that queue, delay or withdraw Runnables on one Handler bound to the main looper,
 * so code on any thread can hand work to the UI thread.
 */
package com.samsung.groupcast.application;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread's looper.
 */
public class MainQueue {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        HANDLER.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMilliseconds) {
        HANDLER.postDelayed(runnable, delayMilliseconds);
    }

    /**
     * Removes only pending posts of this same Runnable instance; a run already under way is not
     * stopped.
     */
    public static void cancel(Runnable runnable) {
        HANDLER.removeCallbacks(runnable);
    }
}
