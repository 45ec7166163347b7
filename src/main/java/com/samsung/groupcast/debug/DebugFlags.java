/*
 * Holds public static switches that other code reads to turn logging paths on or off, plus an
 * optional memory watchdog. The singleton is built during class initialization. Its constructor
 * starts a background thread only if DEBUG_FLAG_BOOLEAN_MEM_STATUS_LOG is already true at that
 * point, so setting the flag later neither starts nor stops the thread. The thread calls
 * logMemStatus every INTERVAL_MEMWATCHDOG milliseconds.
 */
package com.samsung.groupcast.debug;

import com.samsung.groupcast.application.Logger;

public class DebugFlags{

	public static boolean DEBUG_FLAG_BOOLEAN_REMOTE_LOG	= true;		// 별도 MAC으로 log 전송.
	public static boolean DEBUG_FLAG_BOOLEAN_REMOTE_TOAST = false;		// 수신자가 mac이 맞을 경우 toast발생.
	public static boolean DEBUG_FLAG_BOOLEAN_REMOTE_PKT_LOG = false;	// 송수신 packetLog 원격 전송.
	public static boolean DEBUG_FLAG_BOOLEAN_REMOTE_DETAILLOG = false;	// remote log with "TW" identifier regardless of flag_
	public static boolean DEBUG_FLAG_BOOLEAN_REMOTE_VOIP_TOAST = false;	// remote voip msg toast
	public static boolean DEBUG_FLAG_BOOLEAN_DOCUMENT_PERFORM = true;

	public static boolean DEBUG_FLAG_BOOLEAN_PKGSESSION_LOG = true; // trace packagesession
	public static boolean DEBUG_FLAG_BOOLEAN_PKGSESSIONMGR_LOG = true; // trace packagesessionmanager
	public static boolean DEBUG_FLAG_BOOLEAN_STATESVC_LOG = true; // trace stateservice
	public static boolean DEBUG_FLAG_BOOLEAN_GPSERVERAPI_LOG = true; // trace restlog
	public static boolean DEBUG_FLAG_BOOLEAN_SMS_RECV_LOG = true; // trace smslog


	/* About Memory Status Watch Dog 설정 */
	public static boolean DEBUG_FLAG_BOOLEAN_MEM_STATUS_LOG = false; // trace memory status
	
	// For singleton
	private static DebugFlags sInstance= new DebugFlags();
	
    private static String TAG_MEM="WD_MEM";
    public static int INTERVAL_MEMWATCHDOG = 1000; // milliseconds

    public static DebugFlags getInstance() {
        return sInstance;
    }

    private Thread memWatchDog = new Thread(new Runnable() {
            public void run() {
                while(true) {
                    logMemStatus();
                    // An interrupt during the sleep ends the loop, and that is the only way the
                    // watchdog thread stops.
                    try{Thread.sleep( INTERVAL_MEMWATCHDOG );}catch(InterruptedException e){ e.printStackTrace(); break; }
                }
            }
        });
    /**
     * These hold the previous sample. They start at zero, so the first logged delta for each
     * figure equals the whole value.
     */
    long lastMemFreeSize=0;
    long lastMemTotalSize=0;
    long lastMemUsedSize=0;
    /**
     * Bytes per mebibyte (2^20). For example, 52428800 bytes used are logged as 50M.
     */
    final long MEGA = 1048576;
    private DebugFlags() {
        if(DEBUG_FLAG_BOOLEAN_MEM_STATUS_LOG)
            memWatchDog.start();
    }

    public void logMemStatus() {
        try{
            Runtime info = Runtime.getRuntime();
            long free = info.freeMemory();
            long total = info.totalMemory();
            long used = total-free;
            // Each figure is logged in whole megabytes, rounded down, followed by its change in
            // bytes since the previous call.
            Logger.i(TAG_MEM,String.format("used:%dM(%d)total:%dM(%d)free:%dM(%d)",used/MEGA,used-lastMemUsedSize,total/MEGA,total-lastMemTotalSize,free/MEGA,free-lastMemFreeSize));
            lastMemFreeSize = free;
            lastMemTotalSize = total;
            lastMemUsedSize = used;
        }catch(Exception e) {e.printStackTrace();}
    }

}
