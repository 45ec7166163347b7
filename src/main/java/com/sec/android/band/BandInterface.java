package com.sec.android.band;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;

public final class BandInterface {

    /**
     * Class to deliver Action code
     */
    public final class BAND_ACTION {

        public static final String REGISTER = "com.sec.android.band.REGISTER";

        public static final String UNREGISTER = "com.sec.android.band.UNREGISTER";

        public static final String UPDATE = "com.sec.android.band.UPDATE";

        public static final String NETWORK_SETUP = "com.sec.android.band.NETWORK_SETUP";

        public static final String NETWORK_RELEASE = "com.sec.android.band.NETWORK_RELEASE";

        public static final String SERVICE_INFO = "com.sec.android.band.SERVICE_INFO";

        public static final String CONFIGURATION = "com.sec.android.band.CONFIGURAITON";

        public static final String NETWORK_STATUS = "com.sec.android.band.NETWORK_STATUS";

        public static final String RESPONSE_NDEFMESSAGE = "com.sec.android.band.RESPONSE_NDEFMESSAGE";

        public static final String REQUEST_NDEFMESSAGE = "com.sec.android.band.REQUEST_NDEFMESSAGE";

        public static final String NDEF_DISCOVERED = "com.sec.android.band.NDEF_DISCOVERED";

        public static final String SERVICE_RESULT = "com.sec.android.band.SERVICE_RESULT";
    }

    /**
     * Class to deliver Extra code
     */
    public final class BAND_EXTRA {

        public static final String CAPABILITY_INFO = "CapabilityInfo";

        public static final String PACKAGE_NAME = "packageName";

        public static final String STATUS_INFO = "statusInfo";

        public static final String TYPE = "type";

        public static final String SSID = "ssid";

        public static final String BSSID = "bssid";

        public static final String PASSPHRASE = "passphrase";

        public static final String IS_ENC_PASSPHRASE = "is_encrypted_passphrase";

        public static final String AUTHENTICATION_TYPE = "authentication";

        public static final String ENCRYPTION_TYPE = "encryption";

        public static final String DEFAULT_SSID = "default_ssid";

        public static final String DEFAULT_BSSID = "default_bssid";

        public static final String NEW_CONNECTION = "new_connection";

        public static final String SERVICE_CHUNK = "serviceChunk";

        public static final String NDEFMSG = "ndef";

        public static final String RESULT = "result";

    }

    /**
     * Class to deliver Network Setup Type
     */
    public final class BAND_NETWORK_SETUP_TYPE {

        public static final String STA = "STA";

        public static final String AP = "AP";

        public static final String P2PGO = "P2PGO";

        public static final String P2PCLI = "P2PCLI";

    }

    /**
     * Class to deliver Encryption Type
     */
    public final class BAND_ENCRYPTION_TYPE {

        public static final String NONE = "NONE";

        public static final String TKIP = "TKIP";

        public static final String AES = "AES";

    }

    /**
     * Class to deliver Authentication Type
     */

    public final class BAND_AUTH_TYPE {

        public static final String OPEN = "OPEN";

        public static final String WPA_PSK = "WPA_PSK";

        public static final String WPA2_PSK = "WPA2_PSK";

    }

    /**
     * Class to deliver Network Status
     */

    public final class BAND_NETWORK_STATUS {

        /**
         * Network connection established
         */
        public static final String CONNECTION_ESTABLISHED = "CONNECTION_ESTABLISHED";

    }

    /**
     * Class to deliver Result Value
     */

    public final class BAND_ACTION_RESULT {

        /**
         * Success event
         */
        public static final String SUCCESS = "Success";

        /**
         * Fail event
         */
        public static final String FAIL = "Fail";

    }

    /**
     *
     *  registered function must be implemented in class.<br>
     *
     */
    public interface BandEventHandler {

        /**
         *
         * This function is called after receiving onConfiguration broadcast message<br>
         *
         * @param ssid
         *      (<b>String</b>) SSID of the network to be configured. (e.g., <i>Band</i>)<br>
         * @param bssid
         *      (<b>String</b>) Requested BSSID of AP(<i>AP mode only</i>)<br>
         * @param packageName
         *      (<b>String</b>) Package name of the application which requests <i>configuration</i>. (e.g. com.sec.android.band)<br>
         * @param defaultSsid
         *      (<b>String</b>) Default SSID<br>
         * @param defaultBssid
         *      (<b>String</b>) Default BSSID<br>
         * @param passphrase
         *      (<b>String</b>) Network passphrase<br>
         * @param encryption
         *      (<b>String</b>) Encryption type (e.g. AES/TKIP)<br>
         * @param authentication
         *      (<b>String</b>) Authentication type (e.g. OPEN/WPA_PSK/WPA2_PSK).<br>
         * @param newConnection
         *      (<b>flag</b>) New Connection/Reconnection.<br>
         * @return
         *      (<b>integer</b>) Result value for the implementer's use.<br>
         */
        public int onConfiguration(String ssid, String bssid,
                String packageName, String defaultSsid, String defaultBssid,
                String passphrase, String encryption, String authentication,
                boolean newConnection);

        /**
         *
         * This function is called after receiving onNetworkStatus broadcast message<br>
         *
         * @param statusInfo
         *      (<b>String</b>) Status information of the network.<br>
         *
         * @return
         *      (<b>integer</b>) Result value for the implementer's use.<br>
         */
        public int onNetworkStatus(String statusInfo);

        /**
         *
         * This function is called to get the NdefMessage to be used for AndroidBeam.<br>
         *
         * @return
         *      (<b>NdefMessage</b>) Message to be sent back to Band<br>
         */
        public NdefMessage onRequestNdefMessage();

        public int onNdefDiscovered(String ssid, String bssid, String passphrase, String serviceChunk);
        
        public int onPreNdefDiscovered();
    }
    /**
     *
     *  A Callback interface for setting up network completion callback<br>
     *
     */
    public interface BandActionListener {

        /**
         *
         * This function is called after receiving SERVICE_RESULT with success value.<br>
         * @return
         *      (<b>integer</b>) Result value for the implementer's use.<br>
         */
        public int onSuccess();

        /**
         *
         * This function is called after receiving SERVICE_RESULT with fail value.<br>
         *
         * @return
         *      (<b>integer</b>) Result value for the implementer's use.<br>
         */
        public int onFail();
    }
    public static final String LOG_TYPE = "GP";

    private static final String LOG_TAG = "BandInterface";

    private static final String LOG_PREFIX = "[" + LOG_TYPE + "]";

    // String for Band Log system
    private static final String LOG_BAND_PROTOCOL = "BAND_LOG_PROTO_" + LOG_TYPE;

    private static BandInterface sBandInterface = new BandInterface();

    private static final boolean DBG = true;

    // The package name of Band
    public static final String BAND_PACKAGE_NAME = "com.sec.android.band";

    public static final String VER = "1.03";

    // Capability info sent when registering with Band
    public static final String BAND_CAPABILITY_INFO = "Undefined";

    // Minimum Band version required
    public static final String BAND_TARGET_VERSION = "1.0";

    /** Protocol TAG for calculating processing time */
    public static final boolean TIME_DBG = true;
    public static final String TIME_DBG_LOGTAG = "Band_Time";

    private final Context mContext;

    private IntentFilter mBandActionFilter = null;

    private BandActionListener mBandActionListener = null;

    /** Callback for NfcEvent */
    private BandEventHandler mBandEventHandler = null;
    private NfcAdapter.CreateNdefMessageCallback mNdefMessageCallback = null;
    private volatile boolean mUpdate = false;
    private Handler mHandler = null;

    private boolean mIsRegistered = false;

    private boolean mIsReceiverRegistered = false;

    String ssid;

    String bssid;

    String passphrase;

    String defBssid;

    String defSsid;

    String encryption;

    String authentication;

    String pkgName;

    boolean newConnection = false;

    String status;

    byte[] serviceChunk;

    String result;

    private final BroadcastReceiver mBandActionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            
            if(mBandEventHandler == null)
            {
                Log.i(LOG_BAND_PROTOCOL, LOG_PREFIX+"Callback is not registered!");
               return;
            }
            
            if (action.equals(BAND_ACTION.CONFIGURATION)) {
                ssid = intent.getStringExtra(BAND_EXTRA.SSID);
                bssid = intent.getStringExtra(BAND_EXTRA.BSSID);
                defSsid = intent.getStringExtra(BAND_EXTRA.DEFAULT_SSID);
                defBssid = intent.getStringExtra(BAND_EXTRA.DEFAULT_BSSID);
                pkgName = intent.getStringExtra(BAND_EXTRA.PACKAGE_NAME);
                passphrase = intent.getStringExtra(BAND_EXTRA.PASSPHRASE);
                encryption = intent.getStringExtra(BAND_EXTRA.ENCRYPTION_TYPE);
                authentication = intent.getStringExtra(BAND_EXTRA.AUTHENTICATION_TYPE);
                newConnection = intent.getBooleanExtra(BAND_EXTRA.NEW_CONNECTION, true);
                Log.i(LOG_BAND_PROTOCOL, LOG_PREFIX
                        + "I/Intent : BAND_NETWORK_CONFIGURATION - SSID[" + ssid + "],"
                        + "bssid[" + bssid + "]," + "pkgName[" + pkgName + "]"
                        + "defSsid[" + defSsid + "]," + "defBssid[" + defBssid + "],"
                        + "newConnection[" + newConnection + "]");
                
                mBandEventHandler.onConfiguration(ssid, bssid, pkgName, defSsid,
                        defBssid, passphrase, encryption, authentication, newConnection);
                
            } else if (action.equals(BAND_ACTION.NETWORK_STATUS)) {
                status = intent.getStringExtra(BAND_EXTRA.STATUS_INFO);
                Log.i(LOG_BAND_PROTOCOL, LOG_PREFIX
                        + "I/Intent : BAND_NETWORK_STATUS - status [" + status
                        + "]");
                mBandEventHandler.onNetworkStatus(status);
            } else if (action.equals(BAND_ACTION.NDEF_DISCOVERED)) {
                ssid = intent.getStringExtra(BAND_EXTRA.SSID);
                bssid = intent.getStringExtra(BAND_EXTRA.BSSID);
                passphrase = intent
                        .getStringExtra(BAND_EXTRA.PASSPHRASE);
                if (intent.hasExtra(BAND_EXTRA.SERVICE_CHUNK)) {
                    serviceChunk = intent.getByteArrayExtra(BAND_EXTRA.SERVICE_CHUNK);
                } else {
                    serviceChunk = null;
                }
                Log .i(LOG_BAND_PROTOCOL, LOG_PREFIX
                        + "I/Intent : BAND_NDEF_DISCOVERED - " + "SSID[" + ssid
                        + "],BSSID[" + bssid + "],Passphrase[***]");
                Log.i(LOG_TAG, "Bringing registerd Activity to front");
                if(mBandEventHandler.onPreNdefDiscovered()<0) return;
                // if you do not want to change activity with ACTION_NDEF_DISCOVERED
                // please modify return value to -1 in override function of onPreNdefDiscovered
                
                mHandler = new Handler(mContext.getMainLooper());
                // Wait until the activity is updated before delivering the message
                Runnable r = new Runnable() {
                    final int RETRY_COUNT = 300;
                    final int WAIT_TIME = 10;
                    int count = 0;
                    public void run() {
                        while (mUpdate != true) {
                            if (count > RETRY_COUNT)
                            {
                                Log.i(LOG_TAG, "Failed to send NDEF Discovered Message");
                                break;
                            }
                            try { Thread.sleep(WAIT_TIME); }
                            catch (InterruptedException e) { break; }
                            count++;
                        }
                        if (mUpdate == true) {
                                mHandler.post(new Runnable() {
                                public void run() 
                                 {
                                    if (serviceChunk != null) 
                                     {
                                         mBandEventHandler.onNdefDiscovered(ssid,
                                                 bssid,passphrase, new String(serviceChunk));
                                    }
                                   else
                                   {
                                       mBandEventHandler.onNdefDiscovered(ssid,
                                                bssid,passphrase, null);
                                   }
                                }
                            });
                        }
                        Log.i(LOG_TAG, "onNdefDiscovered sent!");
                    }
                };
                // Run thread
                new Thread(r).start();
            } else if (action.equals(BAND_ACTION.SERVICE_RESULT)) {
                result = intent.getStringExtra(BAND_EXTRA.RESULT);
                if (result != null && mBandActionListener != null) {
                    if (result.equals(BAND_ACTION_RESULT.SUCCESS)) {
                        mBandActionListener.onSuccess();
                    } else if (result.equals(BAND_ACTION_RESULT.FAIL)) {
                        mBandActionListener.onFail();
                    }
                    mBandActionListener = null;
                }
            } else if (action.equals(BAND_ACTION.REQUEST_NDEFMESSAGE)) {
                NdefMessage msg = mBandEventHandler.onRequestNdefMessage();
                Intent response = new Intent(BAND_ACTION.RESPONSE_NDEFMESSAGE);
                response.putExtra(BAND_EXTRA.NDEFMSG, msg);
                response.setPackage(BAND_PACKAGE_NAME);
                mContext.sendBroadcast(response);
                Log.i(LOG_BAND_PROTOCOL, LOG_PREFIX
                        + "I/Intent : BAND_RESPONSE_NDEFMESSAGE");
            }
        }
    };

    public static BandInterface getInstance() {
        return sBandInterface;
    }

    private BandInterface() {
        mContext = App.getInstance().getApplicationContext();
        onCreate();
    }

    public BandInterface(Context ctx) {
        mContext = ctx;
        onCreate();
    }

    public void setBandCallback(BandEventHandler bandHandler) {
        mBandEventHandler = bandHandler;
    }

    private void onCreate() {
        mBandActionFilter = new IntentFilter();
        mBandActionFilter.addAction(BAND_ACTION.CONFIGURATION);
        mBandActionFilter.addAction(BAND_ACTION.NETWORK_STATUS);
        mBandActionFilter.addAction(BAND_ACTION.NDEF_DISCOVERED);
        mBandActionFilter.addAction(BAND_ACTION.SERVICE_RESULT);
        mBandActionFilter.addAction(BAND_ACTION.REQUEST_NDEFMESSAGE);
    }

    /**
     * This function is used to check whether the Band is already installed on this system.<br>
     *
     * @return
     *      (<b>boolean</b>) True if the the Band is already installed on this system<br>
     *              otherwise, it returns false.
     */
    public boolean isBandInstalled() {
        boolean result = false;

        try {
            PackageInfo bandpkgInfo = mContext.getPackageManager()
                    .getPackageInfo(BAND_PACKAGE_NAME, 0);
            String currentVersion = bandpkgInfo.versionName;
            Log.i(LOG_TAG, "Band Version : " + currentVersion
                    + ", Target Version : " + BAND_TARGET_VERSION);

            if (currentVersion.length() >= 3 && BAND_TARGET_VERSION.length() >= 3) {
                int currentMajorEnd = currentVersion.indexOf(".");
                int targetMajorEnd = BAND_TARGET_VERSION.indexOf(".");
                if (currentMajorEnd > 0 && targetMajorEnd > 0) {
                    String currentMajorVersion = currentVersion.substring(0, currentMajorEnd);
                    String targetMajorVersion = BAND_TARGET_VERSION.substring(0, targetMajorEnd);
                    int currentMajor = Integer.valueOf(currentMajorVersion);
                    int targetMajor = Integer.valueOf(targetMajorVersion);
                    if (currentMajor >= targetMajor) {
                        Log.i(LOG_TAG, "Band is installed on this system");
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            /* do nothing */
        }

        return result;
    }

    /**
     * register the Application to Band.<br>
     *
     * <b>.</b>: It has a dependency when using setBandCallback function. <br>
     *
     * @return
     *      (<b>boolean</b>) True if the register function is successful.<br>
     */
    public boolean register() {
        Log.i(LOG_TAG, "register()");
        mIsRegistered = true;
        Intent intent = new Intent(BAND_ACTION.REGISTER);
        String packageName = mContext.getPackageName();
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra(BAND_EXTRA.PACKAGE_NAME, packageName);
        intent.putExtra(BAND_EXTRA.CAPABILITY_INFO, BAND_CAPABILITY_INFO);
        intent.setPackage(BAND_PACKAGE_NAME);
        mContext.sendBroadcast(intent);
        Log.i(LOG_BAND_PROTOCOL, LOG_PREFIX
                    + "O/Intent : BAND_REGISTER - PackageName[" + packageName
                    + "],CapabilityInfo[" + BAND_CAPABILITY_INFO + "]");
        return true;
    }


    /**
     * This function releases network connection manually.<br>
     *
     * @param type
     *      (<b>String</b>) type of the network connection (e.g. P2PGO, STA)<br>
     *      
     * @return
     *      (<b>boolean</b>) True if the function is successful.
     */
    public boolean doNetworkRelease(String type) {
        Log.i(LOG_TAG, "doNetworkRegister()");
        Intent intent = new Intent(BAND_ACTION.NETWORK_RELEASE);
        String packageName = mContext.getPackageName();
        intent.putExtra(BAND_EXTRA.PACKAGE_NAME, packageName);
        if (type != null) {
            intent.putExtra(BAND_EXTRA.TYPE, type);
        }
        intent.setPackage(BAND_PACKAGE_NAME);
        mContext.sendBroadcast(intent);
        Log.i(LOG_BAND_PROTOCOL, LOG_PREFIX
                + "O/Intent : BAND_NETWORK_RELEASE - PackageName["
                + packageName + "]");
        return true;
    }

    /**
     * Sends the current status to Band, registering first if needed.
     * It should be called when the app comes to the foreground.
     *
     * <b>update()</b>: It has a dependency when using setBandCallback function. <br>
     *
     * @param statusInfo
     *      (<b>String</b>) status information of the network configuration for recovery.<br>
     *                          (e.g. "CHATTVIEW" , "INVITEFRIEND")<br>
     *      
     * @return
     *      (<b>boolean</b>) True if the function is successful.
     */
    public boolean update(String statusInfo) {
        /* If, for some reason, the system did not receive the register message. */
		if (mIsRegistered == false)
		{
		    Logger.logCallerInfo("register");
			register();
		}

        Intent intent = new Intent(BAND_ACTION.UPDATE);
        String packageName = mContext.getPackageName();
        intent.putExtra(BAND_EXTRA.PACKAGE_NAME, mContext.getPackageName());
        intent.putExtra(BAND_EXTRA.STATUS_INFO, statusInfo);
        intent.setPackage(BAND_PACKAGE_NAME);
        mContext.sendBroadcast(intent);
        Log.i(LOG_BAND_PROTOCOL, LOG_PREFIX
                	+ "O/Intent : BAND_UPDATE - PkgName[" + packageName
                	+ "],statusInfo[" + statusInfo + "]," );
        mUpdate = true;
        return true;
    }


    /**
     * It is called when the application turns into the background.<br>
     *
     * <b>.</b>: If the application is in background, it must be called.<br>
     *
     */
    public void pause() {
        Log.i(LOG_TAG, "pause()");
        mUpdate = false;
    }

    /**
     * This function releases the registered application.<br>
     *
     * @return
     *      (<b>boolean</b>) True if the function is successful.
     */
    public boolean unregister() {
        Log.i(LOG_TAG, "unregister()");
        Intent intent = new Intent(BAND_ACTION.UNREGISTER);
        intent.putExtra(BAND_EXTRA.PACKAGE_NAME, mContext.getPackageName());
        String packageName = mContext.getPackageName();
        intent.setPackage(BAND_PACKAGE_NAME);
        mContext.sendBroadcast(intent);
        mIsRegistered = false;
        Log.i(LOG_BAND_PROTOCOL, LOG_PREFIX
                + "O/Intent : BAND_UNREGISTER - PkgName["
                + packageName + "]");
        return true;
    }


    /**
     * This function is used to set up network <br>
     *
     * @param type
     *      (<b>String</b>) network type (e.g. STA, P2PGO, etc.)<br>
     * @param ssid
     *      (<b>String</b>) SSID name of network <br>
     * @param passphrase
     *      (<b>String</b>) inputed passphrase<br>
     * @param encryption
     *      (<b>String</b>) Encryption type (e.g. AES/TKIP)<br>
     * @param authentication
     *      (<b>String</b>) Authentication type (e.g. OPEN/WPA_PSK/WPA2_PSK).<br>
    */
    public void setNetworkSetup(String type, String ssid, String passphrase,
            String encryption, String authentication) {
        Intent intent = new Intent(BAND_ACTION.NETWORK_SETUP);
        intent.putExtra(BAND_EXTRA.TYPE, type);
        intent.putExtra(BAND_EXTRA.SSID, ssid);
        intent.putExtra(BAND_EXTRA.PASSPHRASE, passphrase);
        intent.putExtra(BAND_EXTRA.AUTHENTICATION_TYPE, authentication);
        intent.putExtra(BAND_EXTRA.ENCRYPTION_TYPE, encryption);
        intent.setPackage(BAND_PACKAGE_NAME);
        mContext.sendBroadcast(intent);
        Log.i(LOG_BAND_PROTOCOL, LOG_PREFIX
                + "O/Intent : BAND_NETWORK_SETUP - TYPE[" + type + "],"
                + "SSID[" + ssid + "],Passphrase[***],"
                + "Security[" + encryption + "],"
                + "Authentication[" + authentication + "]");
    }

    /**
     * This function is used to send friend device information<br>
     *
     * @param ssid
     *      (<b>String</b>) SSID name of network <br>
     * @param bssid
     *      (<b>String</b>) Friend Device's MAC address<br>
     * @param passphrase
     *      (<b>String</b>) Passphrase to connect to AP<br>
     * @param encryption
     *      (<b>String</b>) Encryption type (e.g. AES/TKIP)<br>
     * @param authentication
     *      (<b>String</b>) Authentication type (e.g. OPEN/WPA_PSK/WPA2_PSK).<br>
     * @param chunk
     *      (<b>String</b>) chunk data to send to friend device</br>
     * @param bandActionListener
     *      (<b>BandActionListener</b>) bandActionListener to get result of calling setServiceInfo  </br>
     */
    public void setServiceInfo(String ssid, String bssid, String passphrase,
            String encryption, String authentication, String chunk,BandActionListener bandActionListener) {
        mBandActionListener = bandActionListener;
        setServiceInfo( ssid, bssid,  passphrase,
            encryption,  authentication,  chunk);
    }
    
    public void setServiceInfo(String ssid, String bssid, String passphrase,
            String encryption, String authentication, String chunk) {
        
        if(TIME_DBG){
            Log.i(TIME_DBG_LOGTAG, "[S]setServiceInfo="+SystemClock.elapsedRealtime());
        }
        Intent intent = new Intent(BAND_ACTION.SERVICE_INFO);
        
        intent.putExtra(BAND_EXTRA.SSID, ssid);
        intent.putExtra(BAND_EXTRA.BSSID, bssid);
        intent.putExtra(BAND_EXTRA.PASSPHRASE, passphrase);
        intent.putExtra(BAND_EXTRA.AUTHENTICATION_TYPE, authentication);
        intent.putExtra(BAND_EXTRA.ENCRYPTION_TYPE, encryption);
        if(chunk!=null) 
        {
           intent.putExtra(BAND_EXTRA.SERVICE_CHUNK,chunk.getBytes());
        }
        intent.setPackage(BAND_PACKAGE_NAME);
        mContext.sendBroadcast(intent);
        Log.i(LOG_BAND_PROTOCOL, LOG_PREFIX
                + "O/Intent : BAND_SERVICE_INFO - SSID[" + ssid
                + "],Bssid[" + bssid + "]," + "Passphrase[***"
                + "]," + "authentication[" + authentication + "]," 
                + "encryption[" + encryption + "],"
                + "chunk[" + chunk +  "]"
                );
    }

    /**
     * This function is used to send chunk data to the friend device<br>
     *
     * @param chunk
     *      (<b>String</b>) chunk data to send to friend device</br>
     */

    public void setServiceInfo(String chunk) {
        Intent intent = new Intent(BAND_ACTION.SERVICE_INFO);
        if(chunk!=null) 
        {
           intent.putExtra(BAND_EXTRA.SERVICE_CHUNK,chunk.getBytes());
        }
        intent.setPackage(BAND_PACKAGE_NAME);
        mContext.sendBroadcast(intent);
        Log.i(LOG_BAND_PROTOCOL, LOG_PREFIX
                + "O/Intent : BAND_SERVICE_INFO - SSID[" + ssid
                + "],Passphrase[***]");
    }

    /**
     * Registers the receiver for Band broadcasts if it is not registered yet.
     * @return always true
     */
    public boolean registerBroacastReceiver() {
        Log.i(LOG_TAG, "registerBroacastReceiver()");
        if (mIsReceiverRegistered == false) {
            mContext.registerReceiver(mBandActionReceiver, mBandActionFilter);
            mIsReceiverRegistered = true;
        }
        return true;
    }

    /**
     * Unregisters the receiver for Band broadcasts if it is registered.
     * @return always true
     */
    public boolean unregisterBroadcastReceiver() {
        Log.i(LOG_TAG, "unRegisterBroadcastReceiver()");
        if (mIsReceiverRegistered == true) {
            mContext.unregisterReceiver(mBandActionReceiver);
            mIsReceiverRegistered = false;
        }
        return true;
    }

    /** Composes the NdefMessage for Android Beam; none is provided. */
    private NdefMessage composeAndroidBeamNdef() {
        return null;
    }

    private NfcAdapter.CreateNdefMessageCallback getNdefPushMessageCallback() {
        if (mNdefMessageCallback == null) {
            mNdefMessageCallback = new NfcAdapter.CreateNdefMessageCallback() {

                @Override
                public NdefMessage createNdefMessage(NfcEvent arg0) {
                    /* Return NdefMessage to be transmitted to other devices
                    @ see composeAndroidBeamNdef() above */
                    return composeAndroidBeamNdef();

                }
            };
        }
        return mNdefMessageCallback;
    }
}
