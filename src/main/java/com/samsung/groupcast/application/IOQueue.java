/*
 * Runs posted Runnables one at a time on a single process-wide HandlerThread that is started when
 * the class loads. The Handler is built after start() so that getLooper() returns the running
 * thread's looper rather than null.
 */
package com.samsung.groupcast.application;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Semaphore;

/**
 * A single background thread queue for I/O work.
 */
public class IOQueue extends HandlerThread {
    private static final String THREAD_NAME = "IOThread";
    private static final int THREAD_PRIORITY = 1;
    private static final IOQueue sInstance = new IOQueue(THREAD_NAME, THREAD_PRIORITY);
    static {
        sInstance.start();
    }
    private static final Handler sHandler = new Handler(sInstance.getLooper());

    private IOQueue(String name, int priority) {
        super(name, priority);
    }

    public static void post(Runnable r) {
        sHandler.post(r);
    }

    public static void postDelayed(Runnable runnable, long delayMilliseconds) {
        sHandler.postDelayed(runnable, delayMilliseconds);
    }

    // Removes pending runs of the runnable, then blocks until the queue thread reaches a marker posted at its front
    public static void cancel(Runnable runnable) {
        // The only permit is taken here, so the second acquire blocks until the marker releases
        // it. The marker runs only after any message already executing, so a run already in
        // progress finishes first. Calling this on the queue thread itself would block forever.
        final Semaphore waitLock = new Semaphore(1, true);
        try {
            waitLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }

        sHandler.removeCallbacks(runnable);
        sHandler.postAtFrontOfQueue(new Runnable() {

            @Override
            public void run() {
                waitLock.release();
            }
        });
        try {
            waitLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
