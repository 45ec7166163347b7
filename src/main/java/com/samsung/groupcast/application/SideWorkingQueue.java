/*
 * Runs posted Runnables one at a time on a single daemon background thread, started when the class
 * loads. The static post, postDelayed and cancel methods all go through one shared Handler bound
 * to that thread's Looper.
 */
package com.samsung.groupcast.application;

import android.os.Handler;
import android.os.HandlerThread;

public class SideWorkingQueue {
	private HandlerThread mHT;
	private static Handler sHandler;

	private static SideWorkingQueue sInstance = new SideWorkingQueue();

	private SideWorkingQueue() {
		mHT = new HandlerThread("GP_SIDE_WORKER");
		mHT.setDaemon(true);
		mHT.start();
		// sHandler is static but is set here, so it exists as soon as the sInstance initializer
		// has run.
		sHandler = new Handler(mHT.getLooper());
	}

	public SideWorkingQueue getInstance() {
		return sInstance;
	}

	static public void post(Runnable r) {
		sHandler.post(r);
	}
	static public void postDelayed(Runnable r, long delayMilliseconds) {
		sHandler.postDelayed(r, delayMilliseconds);
	}
	static public void cancel(Runnable r) {
		sHandler.removeCallbacks(r);
	}
}
