/*
 * Runs periodic Wi-Fi scans on a background thread while listeners are registered and passes
 * results to them. Registering a listener starts or wakes PeriodicScanner, which calls doStartScan
 * every 8 seconds, and also resends cached results that are at most 3 seconds old. The scanner is
 * itself the receiver for scan-results broadcasts: onReceive stores the list and its time, clears
 * the in-progress flag and sends the list through the EventHandler. doStartScan skips a new
 * request while one is pending, unless neither results nor a forced request have come within 8
 * seconds. Removing the last listener stops the thread.
 */
package com.samsung.groupcast.net.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.utility.EventHandler;

import java.util.List;

public class WifiAPScanner extends BroadcastReceiver {
    /**
     * Window after the last results or forced request during which a pending scan is left to
     * finish.
     */
    private static final long SCAN_RESULT_TIMEOUT = 8000;

    private WifiManager mWifiManager;
    /**
     * True from a scan request until the next results broadcast; read and written under mScanLock.
     */
    private Boolean mIsScanOngoing = false;
    private final Object mScanLock = new Object();
    private PeriodicScanner scannerThread;
    private EventHandler scanEventHandlers = new EventHandler();
    /**
     * Time of the last request made while a scan was still pending, which limits such forced
     * requests to one per SCAN_RESULT_TIMEOUT.
     */
    private long lastForceScanTime = 0;
    List<ScanResult> mScanResults = null;
    long mLastScanResultsTime = 0;
    
    /**
     * Results older than this many milliseconds are hidden by getScanResults.
     */
    private static final int SCAN_EXPIRATION_TIME = 3000;
	/**
	 * Set by kickStartScan and cleared after the next request, so it affects one scan only.
	 */
	private boolean mFullScan;

    public static final int SCAN_STARTED = 0;
    public static final int SCAN_RESULTS = 1;
    
	public WifiAPScanner(Context context, WifiManager wifiManager) {
		mWifiManager  = wifiManager;
		context.registerReceiver(this, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	private EventHandler getScanningEventHandler() {
		return scanEventHandlers;
	}
	
	/**
	 * Kicks the scanner before adding the listener, then sends any fresh cached results through
	 * the event handler without waiting for a new scan.
	 */
	public void registerForScanningResultsAvailable(Handler listener) {
		synchronized (this) {
			Logger.i("WFSCN", "---");
			kickPeriodicScanner();
			getScanningEventHandler().registerListener(listener);
			List<ScanResult> scanResult = getScanResults();
			if(scanResult != null) {
				getScanningEventHandler().sendMessage(SCAN_RESULTS, scanResult);
			}
		}
	}
	
    public void unregisterFromScanningResultsAvailable(Handler listener) {
    	synchronized (this) {
    		getScanningEventHandler().unregisterListener(listener);
    		// Stops the scanning thread once the last listener is gone.
    		if ( getScanningEventHandler().getListenersCount() == 0) {
    			stopScan();
    		}
    	}
    }
    
    private void kickPeriodicScanner() {
    	// Creates and starts the thread on first use; the notify wakes it from its period wait so
    	// that a scan runs at once.
    	if ( scannerThread == null ) {
    		scannerThread = new PeriodicScanner();
    		scannerThread.start();
    	}
    	synchronized (scannerThread) {
    		scannerThread.notify();
		}
    }
    
    public void kickStartScan(boolean full) {
    	Logger.i("WFSCN", "full = " + full);
    	this.mFullScan  = full;
		kickPeriodicScanner();
	}
    
    public void stopScan() {
    	synchronized (this) {
    		// Also checks the listener count, so a call while listeners remain leaves the thread
    		// running; clearing the field lets the next kick create a new thread.
    		if (scannerThread != null && getScanningEventHandler().getListenersCount() <= 0) {
    			scannerThread.stopSelf();
    			scannerThread = null;
    		}
    	}
	}
    
    public long getLastScanResultsTime() {
    	return mLastScanResultsTime;
    }
    
    @Override
	public void onReceive(Context context, Intent intent) {
    	Logger.i("WFSCN", "received scan results");
    	// Locks on a dedicated monitor, since assigning mIsScanOngoing replaces the Boolean object
    	// and would leave callers locking different monitors.
    	synchronized (mScanLock) {
    		// When the list is null, the in-progress flag is still cleared, but the stored time
    		// stays the same and listeners get nothing.
    		mScanResults = mWifiManager.getScanResults();
        	mIsScanOngoing = false;
        	if(mScanResults != null) {
        		mLastScanResultsTime = System.currentTimeMillis();
        		getScanningEventHandler().sendMessage(SCAN_RESULTS, mScanResults);
        	}
		}
	}
    
    
    public List<ScanResult> getScanResults() {
    	// For example, results stored at time t are returned until t + 3000 ms and null after that
    	// until the next broadcast; before any results, the stored time of 0 also gives null.
    	if (System.currentTimeMillis() - mLastScanResultsTime > SCAN_EXPIRATION_TIME) {
    		Logger.i("WFSCN", "Scan Results not fresh :/");
    		return null;
    	}
    	return mScanResults;
    }
    
	private boolean doStartScan() {
		Logger.i("WFSCN", "--- " + (mFullScan ? "FULL SCAN" : "PARTIAL SCAN"));
		boolean status = true;
		
    	// With Wi-Fi off, no request is made and false is returned; the periodic loop ignores the
    	// result.
    	if(!mWifiManager.isWifiEnabled()) {
    		Logger.i("WFSCN","Wifi disabled");
    		status = false;
    	} else {
    		synchronized (mScanLock) {
				if(mIsScanOngoing) {
		    		Logger.i("WFSCN","scan in progress...");
		    		// For example, with a scan pending and results last seen 5 s ago, nothing is
		    		// sent. At 9 s, with no forced request in the last 8 s, a new request is made
		    		// and lastForceScanTime is set.
		    		if(System.currentTimeMillis() - getLastScanResultsTime() < SCAN_RESULT_TIMEOUT) {
		    			// results arrived recently; let the pending scan finish
		    			return true;
		    		} else if(System.currentTimeMillis() - lastForceScanTime < SCAN_RESULT_TIMEOUT) {
		    			// a forced scan was already requested recently
		    			return true;
		    		} else {
		    			lastForceScanTime = System.currentTimeMillis();
		    			Logger.i("WFSCN", "Forcing another scan request - we dropped results!");
		    		}
		    	}
		    	
		    	// Listeners get SCAN_STARTED before each request.
		    	getScanningEventHandler().sendMessage(SCAN_STARTED);
		    	mIsScanOngoing = true;
		    	if(mFullScan) {
		    		startMobileAPScan();
		    	}else {
		    		mWifiManager.startScan();
		    	}
		    	// Cleared after every request, so a full scan needs another kickStartScan(true).
		    	mFullScan = false;
			}
		}
    	
    	return status;
	}

    
    /**
     * Uses the vendor partial-scan command, whose id is read by reflection. It falls back to a
     * normal startScan when connected to a group AP or when the field is missing or can't be read.
     */
    private void startMobileAPScan() {
		boolean internalAPISuccess = true;
		Message msg = Message.obtain();
		
		try {
			if(mWifiManager.getConnectionInfo() != null &&
					mWifiManager.getConnectionInfo().getSSID() != null &&
					WifiUtils.isGroupPlayAPName(mWifiManager.getConnectionInfo().getSSID())) {
				Logger.i("WFSCN",
						"NO partial scan.  mWifiManager.getConnectionInfo():" + mWifiManager.getConnectionInfo());
				internalAPISuccess = false;
			} else {
				msg.what = (Integer) mWifiManager.getClass()
						.getField("SEC_COMMAND_ID_PARTIAL_SCAN").getInt(mWifiManager);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			internalAPISuccess = false;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			internalAPISuccess = false;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			internalAPISuccess = false;
		}

		if (internalAPISuccess) {
			Logger.i("WFSCN","mWifiManager.callSECApi(msg) in startMobileAPScan()");
			Bundle b = new Bundle();
			b.putIntArray("channel", new int[] { 2412, 2437, 2462 });
			// The command takes its channel values as an int array under "channel" in the
			// message's Bundle.
			msg.obj = b;
			WifiUtils.callSECApi(mWifiManager, msg);
		} else {
			Logger.i("WFSCN","mWifiManager.startScan() in startMobileAPScan()");
			mWifiManager.startScan();
		}

	}
    

	
    /**
     * Loops doStartScan and then waits up to SCAN_PERIOD_TIME on its own monitor, so a notify from
     * kickPeriodicScanner cuts the wait short.
     */
    private class PeriodicScanner extends Thread {
    	private boolean brk = false;
    	private static final int SCAN_PERIOD_TIME = 8000;
    	
    	public PeriodicScanner() {
    		Logger.i("WFSCN","+++ Starting PeriodicScanner");
    	}
    	
    	public void stopSelf() {
    		Logger.i("WFSCN", "--- Stopping PeriodicScanner");
    		synchronized (this) {
    			// brk is set under the thread's monitor and followed by an interrupt, so a pending
    			// wait ends at once and the loop exits at its next brk check.
    			brk = true;
    			this.interrupt();
    			Logger.i("WFSCN", String.format("--- Stopping PeriodicScanner interrupt"));
    		}
    		Logger.i("WFSCN", "--- Stopped PeriodicScanner");
    	}
    	
    	@Override
    	public void run() {
    		
    		while(!brk) {
    			doStartScan();
    			synchronized (this) {
					if(brk) {
						Logger.e("WFSCN", "loop is ended by brk!");
						break;
					}
					
				}
    			// An interrupt only ends the wait; the loop condition then sees brk.
    			try {
    				synchronized (this) {
    					wait(SCAN_PERIOD_TIME);
    				}
    			} catch (InterruptedException e) {
    				Logger.e("WFSCN", "stopped by interrupt");
    			}
    			
    		}
    		Logger.e("WFSCN", "loop is ended");
    	}
    }
	
}
