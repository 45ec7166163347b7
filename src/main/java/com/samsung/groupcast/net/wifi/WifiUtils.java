/*
 * Keeps one process-wide object over the platform Wi-Fi and connectivity services that reports the
 * current SSID, BSSID, IP address, status and security, joins networks, drives scanning and
 * removes joined networks again. Most reads branch on isWifiApEnabled: in station mode values come
 * from the connection info, while in hotspot mode they come from the AP configuration or fixed
 * values. A connectTo call builds or looks up a WifiConfiguration and passes it to
 * registerForConfiguration, which replaces any earlier GcBroadcastReceiver. That receiver adds or
 * enables the network once Wi-Fi is on, watches network and supplicant broadcasts, and ends with
 * CONNECTED or FAILED on the shared event handler, or with a timeout. Hidden framework members are
 * reached by reflection, and a failure there falls back to false, null or -1.
 */
package com.samsung.groupcast.net.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.application.ObjectStore;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.tablet.TabletMainActivity;
import com.samsung.groupcast.utility.EventHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

public class WifiUtils
{
    /**
     * These are the only values getWifiStatus returns. Callers compare them with equals, so each
     * status needs its own distinct string.
     */
    public static final String AP_MODE = "AP_MODE";

    public static final String CONNECTED = "CONNECTED";

    public static final String DISCONNECTED = "DISCONNECTED";

    public static final int SCAN_STARTED = 0;

    public static final int SCAN_RESULTS = 1;

    /**
     * Created in the constructor. The scan methods below still guard against null before
     * delegating to it.
     */
    private WifiAPScanner mWifiAPScanner = null;

    protected static final String TAG = Logger.getTag(WifiUtils.class);

    /**
     * Built eagerly when the class loads, so App.getInstance() must already return a usable
     * context at that point. Construction also registers mWifiListener, and nothing in this class
     * unregisters it.
     */
    private static WifiUtils mWifiUtils = new WifiUtils(App.getInstance());

    private final Context mContext;

    private final ConnectivityManager mConnManager;

    private final WifiManager mWifiManager;

    /**
     * Receiver for the connect attempt in progress, or null when no attempt is running.
     * registerForConfiguration replaces it, and the receiver sets it back to null itself when it
     * succeeds or fails.
     */
    private GcBroadcastReceiver mWifiReceiver;

    private final WifiStateBroadcastReceiver mWifiListener;

    /**
     * Private, so the static field holds the only instance. The WifiManager is taken from
     * App.getInstance() and the connectivity manager from the given context, which is the same
     * object here.
     */
    private WifiUtils(final Context context)
    {
        mContext = context;

        mWifiManager = (WifiManager)App.getInstance().getSystemService(Context.WIFI_SERVICE);
        mConnManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiAPScanner = new WifiAPScanner(mContext, mWifiManager);

        // Listens for hotspot-state and station network-state changes, so that mWifiListener can
        // reopen the main screen when Wi-Fi drops during a session.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mWifiListener = new WifiStateBroadcastReceiver();
        mContext.registerReceiver(mWifiListener, filter);
    }

    public static WifiUtils getInstance()
    {
        return mWifiUtils;
    }

    public WifiManager getWifiManager()
    {
        return mWifiManager;
    }

    /**
     * Picks the first source that applies: the RVF hotspot SSID, then the station SSID when not in
     * AP mode, then the AP configuration's SSID. The result is "Unknown" when the station is not
     * connected or a lookup is missing.
     */
    public String getWifiSSID()
    {
        String result = "Unknown";

        if (RvfManager.getInstance().isRvfHotspotEnabled())
        {
            result = RvfManager.getInstance().getRvfHotspotSSID();
        }
        else if (!isWifiApEnabled())
        {
            if (mWifiManager != null && mWifiManager.getConnectionInfo() != null && mWifiManager.getConnectionInfo().getSSID() != null)
            {
                String wifiStatus = getWifiStatus();
                if (wifiStatus == CONNECTED)
                {
                    // The platform reports the station SSID wrapped in double quotes, so the
                    // quotes are stripped: the quoted form of Home becomes Home. isOxygenConnected
                    // and connectTo compare against this unquoted form.
                    result = mWifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");
                }
                else
                {
                    result = "Unknown";
                }
            }
        }
        else
        {
            final WifiConfiguration apConf = getWifiApConfiguration();
            if (apConf != null)
            {
                result = apConf.SSID;
            }
        }

        return result;
    }

    /**
     * In station mode this returns the BSSID of the access point. In AP mode it returns this
     * device's own MAC address from the connection info. It returns "ERR" when there is no manager
     * or no connection info.
     */
    public String getWifiBSSID()
    {
        if (mWifiManager != null && mWifiManager.getConnectionInfo() != null)
        {
            return !isWifiApEnabled() ? mWifiManager.getConnectionInfo().getBSSID() : mWifiManager.getConnectionInfo().getMacAddress();
        }
        else
        {
            return "ERR";
        }
    }

    /**
     * Station mode unpacks the address from the connection info through intToIp. AP mode returns a
     * fixed address literal without asking the platform. The station path expects both the manager
     * and its connection info to be non-null.
     */
    public String getWifiIP()
    {
        String result;

        if (!isWifiApEnabled())
        {
            final int wifiIpInt = mWifiManager.getConnectionInfo().getIpAddress();
            result = intToIp(wifiIpInt);
        }
        else
        {
            result = "192.168.43.1";
        }

        return result;
    }

    public String getWifiIPLastNum()
    {
        String res = "";
        if (this.getWifiIP() != null)
        {
            String lastIndex = ".";
            //print IP addr last 1 byte //
            Logger.logCallerInfo("Wifi IP address" + this.getWifiIP().substring(this.getWifiIP().lastIndexOf(lastIndex), this.getWifiIP().length()));
            res = this.getWifiIP().substring(this.getWifiIP().lastIndexOf(lastIndex), this.getWifiIP().length());
        }
        return res;
    }

    /**
     * The platform packs the IPv4 address with the first octet in the low byte, so the octets are
     * read from the lowest byte upward: 0x0101A8C0 gives 192.168.1.1. The >> shift sign-extends,
     * but & 0xFF keeps only 8 bits, so octets above 127 still print correctly.
     */
    private String intToIp(final int paramInt)
    {
        return (paramInt & 0xFF) + "." + (paramInt >> 8 & 0xFF) + "." + (paramInt >> 16 & 0xFF) + "." + (paramInt >> 24 & 0xFF);
    }

    /**
     * Returns a fixed passphrase only while AP mode is on, and null in station mode.
     */
    public String getWifiPassword()
    {
        return mWifiUtils.isWifiApEnabled() ? "GroupCast" : null;
    }

    /**
     * AP mode is checked before the station. Otherwise the result is CONNECTED only when the
     * connectivity service reports the Wi-Fi network as connected. A null NetworkInfo also counts
     * as DISCONNECTED.
     */
    public String getWifiStatus()
    {
        String result;

        if (!isWifiApEnabled())
        {
            final NetworkInfo netInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            result = (netInfo != null && netInfo.isConnected() ? CONNECTED : DISCONNECTED);
        }
        else
        {
            result = AP_MODE;
        }

        return result;
    }

    /**
     * Also returns true in AP mode. It therefore reports whether there is a station link or a
     * hotspot, not whether the Wi-Fi radio is on.
     */
    public boolean isWifiEnabled()
    {
        return !getWifiStatus().equals(DISCONNECTED);
    }

    /**
     * The hidden isWifiApEnabled method is looked up by reflection on every call. A null manager,
     * a missing method or a failed invoke all read as false, so a failure is treated as station
     * mode everywhere in this class.
     */
    public boolean isWifiApEnabled()
    {
        boolean enabled = false;
        if (mWifiManager == null)
        {
            Logger.logCallerInfo("mWifiManager is null");
        }
        else
        {
            try
            {
                final Method method = mWifiManager.getClass().getMethod("isWifiApEnabled");
                enabled = (Boolean)method.invoke(mWifiManager);
            }
            catch (final Exception e)
            {
                Logger.dx(this.getClass(), "invoke", "isWifiApEnabled", e);
            }
        }
        return enabled;
    }

    public WifiStateBroadcastReceiver getWifiListener()
    {
        return mWifiListener;
    }

    /**
     * The hidden method is reached by reflection and any failure returns null. getWifiSSID and
     * isSecureConfig treat null as having no hotspot configuration.
     */
    private WifiConfiguration getWifiApConfiguration()
    {
        WifiConfiguration result = null;
        try
        {
            final Method method = mWifiManager.getClass().getMethod("getWifiApConfiguration");
            result = (WifiConfiguration)method.invoke(mWifiManager);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * In station mode the current SSID is wrapped in quotes to match how saved configurations
     * store it, and the first saved configuration with that SSID decides the result. In AP mode
     * the hotspot configuration decides. The result is false when nothing matches or a manager or
     * configuration is missing.
     */
    public boolean isSecureNetwork()
    {
        boolean isSecure = false;
        if (mWifiManager == null)
        {
            Logger.e(TAG, "mWifiManager is null");
        }
        else if (!isWifiApEnabled())
        {
            final WifiInfo wInfo = mWifiManager.getConnectionInfo();
            if (wInfo != null)
            {
                String ssid = wInfo.getSSID();
                ssid = convertToQuotedString(ssid);
                final List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
                if (configs != null)
                for (final WifiConfiguration config : configs)
                {
                    if (config.SSID.equals(ssid))
                    {
                        isSecure = isSecureConfig(config);
                        break;
                    }
                }
            }
        }
        else
        {
            final WifiConfiguration wifiConf = getWifiApConfiguration();
            isSecure = isSecureConfig(wifiConf);
        }
        return isSecure;
    }

    /**
     * A network counts as open only when exactly one key-management bit is set and that bit is 0
     * (KeyMgmt.NONE). So {NONE} gives false, {WPA_PSK} gives true, and an empty set gives true. A
     * null configuration gives false.
     */
    private boolean isSecureConfig(final WifiConfiguration aConf)
    {
        if (aConf != null)
        {
            final BitSet bits = aConf.allowedKeyManagement;
            if (bits.cardinality() != 1 || !bits.get(0))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Saved configurations keep their SSIDs inside double quotes. A null argument becomes the text
     * null in quotes.
     */
    private String convertToQuotedString(final String string)
    {
        return "\"" + string + "\"";
    }

    /**
     * iFailed sends these as the second message argument next to FAILED. Receivers get only the
     * ordinal, so reordering the constants changes how they decode the reason.
     */
    public enum WifiConnectToFail
    {
        NETWORK_TIMEOUT, AUTH, NETWORK_GONE, DISABLED, USER_REQUEST, POOR_CONNECTION,
    }

    public enum WifiLinkQuality
    {
        NO_LINK, VERY_LOW, LOW, MEDIUM, HIGH
    }

    /**
     * Sent through connectEventHandlers as ordinals, so the order of the constants is part of the
     * message contract.
     */
    public enum WifiConnectStatus
    {
        NOT_ENABLED, DISCONNECTED, ENABLING, CONNECTING, AUTHENTICATING, CONNECTED, FAILED
    }

    /**
     * On any hotspot-state or network-state broadcast, it restarts the tablet or phone main
     * activity when Wi-Fi reads DISCONNECTED, a session was marked started and an activity is set.
     * AP mode never reads DISCONNECTED, so a device running the hotspot is not sent back.
     */
    public class WifiStateBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Both mStarted and mActivity are set from outside through setSessionStarted and
         * setActivity. Until both are set, onReceive does nothing.
         */
        private boolean mStarted = false;

        private Activity mActivity;

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_AP_STATE_CHANGED_ACTION) || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                if (WifiUtils.this.getWifiStatus().equals(WifiUtils.DISCONNECTED))
                {
                    if (mActivity != null && mStarted)
                    {
                        Intent mainActivityIntent = null;
                        if (App.isTablet())
                        {
                            mainActivityIntent = new Intent(App.getInstance(), TabletMainActivity.class);
                        }
                        else
                        {
                            mainActivityIntent = new Intent(App.getInstance(), MainActivity.class);
                        }
                        // CLEAR_TOP finishes the activities above an existing main activity
                        // instead of stacking a new copy on top.
                        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mainActivityIntent.putExtra("ObjectStoreHash", ObjectStore.getHash());
                        mActivity.startActivity(mainActivityIntent);
                    }
                }
            }
        }

        public void setActivity(final Activity aActivity)
        {
            mActivity = aActivity;
        }

        public void setSessionStarted(final boolean aState)
        {
            mStarted = aState;
        }

    }

    /**
     * Oxygen (the Wi-Fi mother/father group network) runs over the station Wi-Fi: its status is
     * the Wi-Fi state (WifiManager.WIFI_STATE_*), and its group is the open network named "OX_...".
     */
    public interface WifiMotherFatherOxygenDelegate
    {
        public void onWifiStateChanged(int state);

        public void onNetworkStatusChanged(NetworkInfo info);
    }

    /**
     * Besides the current delegate, whether this field is null also records whether
     * mOxygenReceiver is registered.
     */
    private WifiMotherFatherOxygenDelegate mOxygenDelegate;

    private final BroadcastReceiver mOxygenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // The delegate is read once into a local, so a setter clearing the field in between
            // cannot cause a call on null.
            final WifiMotherFatherOxygenDelegate delegate = mOxygenDelegate;
            if (delegate == null)
            {
                return;
            }
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()))
            {
                delegate.onWifiStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
            }
            else
            {
                delegate.onNetworkStatusChanged((NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
            }
        }
    };

    /**
     * The receiver is registered while a delegate is set.
     */
    public void setWifiMotherFatherOxygenDelegate(final WifiMotherFatherOxygenDelegate delegate)
    {
        // Registration happens only when moving from no delegate to a delegate, and unregistration
        // only when moving back. Swapping one delegate for another keeps the single registration,
        // and setting null twice does not unregister twice.
        if (mOxygenDelegate == null && delegate != null)
        {
            final IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mContext.registerReceiver(mOxygenReceiver, filter);
        }
        else if (mOxygenDelegate != null && delegate == null)
        {
            mContext.unregisterReceiver(mOxygenReceiver);
        }
        mOxygenDelegate = delegate;
    }

    /**
     * Oxygen runs over station Wi-Fi, so switching it only toggles the Wi-Fi radio.
     */
    public void turnOxygenOnOff(final boolean on)
    {
        mWifiManager.setWifiEnabled(on);
    }

    /**
     * Returns a WifiManager.WIFI_STATE_* value taken directly from the manager.
     */
    public int getIBSSStatus()
    {
        return mWifiManager.getWifiState();
    }

    /**
     * Goes through getWifiSSID, so with an RVF hotspot or in AP mode it tests that SSID instead of
     * a station network.
     */
    public boolean isOxygenConnected()
    {
        return getWifiSSID().startsWith("OX_");
    }

    /**
     * Adds an open network with the given SSID and enables it with disableOthers set, which turns
     * off every other saved network. The id returned by addNetwork is passed straight to
     * enableNetwork.
     */
    public void createOxygen(final String name)
    {
        final WifiConfiguration config = new WifiConfiguration();
        config.SSID = convertToQuotedString(name);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        mWifiManager.enableNetwork(mWifiManager.addNetwork(config), true);
    }

    /**
     * One handler is shared by every connect attempt. Messages carry a WifiConnectStatus ordinal
     * and, for FAILED, a WifiConnectToFail ordinal as well.
     */
    public EventHandler getConnectToEventHandler()
    {
        return connectEventHandlers;
    }

    private final EventHandler connectEventHandlers = new EventHandler();

    /**
     * Finds a saved network by id and starts a receiver for it. Because its networkId is not -1,
     * GcBroadcastReceiver will only enable it once Wi-Fi reports enabled. Returns false when the
     * id is not saved or the manager is null.
     */
    public boolean connectTo(final Context aContext, final int netId)
    {
        if (mWifiManager != null)
        {
            final List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
            if (configs != null)
            for (final WifiConfiguration wiFiConfiguration : configs)
            {
                if (wiFiConfiguration != null)
                {
                    if (wiFiConfiguration.networkId == netId)
                    {
                        registerForConfiguration(wiFiConfiguration);
                        return true;
                    }
                }
            }
        }
        else
        {
            Logger.e(TAG, "mWifiManager is null");
        }

        return false;
    }

    /**
     * Returns at once with CONNECTED when the requested SSID already matches getWifiSSID.
     * Otherwise it builds a fresh configuration with a quoted SSID and passphrase. If switching
     * Wi-Fi on fails, it sends NOT_ENABLED but still registers the receiver and returns true.
     */
    public boolean connectTo(final Context aContext, final String aBSSID, final String aSSID, final String aPass)
    {

        Logger.d(TAG, "connectTo()");
        if (aSSID != null)
        {
            if (aSSID.equals(this.getWifiSSID()))
            {
                Logger.logCallerInfo("Already connected to: " + aSSID);
                this.getConnectToEventHandler().sendMessage(WifiConnectStatus.CONNECTED.ordinal());
                return true;
            }
        }
        final WifiConfiguration wifiConfiguration = new WifiConfiguration();
        // An id of -1 makes GcBroadcastReceiver resolve the id itself by SSID once Wi-Fi reports
        // enabled.
        wifiConfiguration.networkId = -1;
        if (aSSID != null)
        {
            wifiConfiguration.SSID = "\"" + aSSID + "\"";
        }
        if (aPass != null)
        {
            // A quoted value marks the pre-shared key as an ASCII passphrase rather than a hex
            // key.
            wifiConfiguration.preSharedKey = "\"" + aPass + "\"";
        }

        // Only the enable request is made here. The connection itself starts when the receiver
        // sees WIFI_STATE_ENABLED.
        if (!mWifiManager.isWifiEnabled())
        {
            if (!mWifiManager.setWifiEnabled(true))
            {
                getConnectToEventHandler().sendMessage(WifiConnectStatus.NOT_ENABLED.ordinal());
                Logger.logCallerInfo("Unable to enable wifi!");

            }
        }

        registerForConfiguration(wifiConfiguration);
        return true;
    }

    /**
     * Keeps only one attempt running: the previous receiver is unregistered and its pending
     * timeout cancelled before the new receiver is created. The new receiver's constructor posts a
     * fresh timeout.
     */
    private void registerForConfiguration(final WifiConfiguration wifiConfiguration)
    {
        final IntentFilter wifiFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        wifiFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.CONFIGURED_NETWORKS_CHANGED_ACTION);

        if (mWifiReceiver != null)
        {
            try
            {
                mContext.unregisterReceiver(mWifiReceiver);
            }
            catch (Exception e)
            {
                // just to avoid inner receiver does not registered error.
            }
            // Locking the old receiver's mSyncLock orders this cancel with that receiver's own
            // success or failure cleanup, so both cannot cancel and clear the same runnable at
            // once.
            synchronized (mWifiReceiver.mSyncLock)
            {
                if (mWifiReceiver.mTimeoutRunnable != null)
                {
                    MainQueue.cancel(mWifiReceiver.mTimeoutRunnable);
                    mWifiReceiver.mTimeoutRunnable = null;
                }
            }
        }
        mWifiReceiver = new GcBroadcastReceiver(wifiConfiguration);

        // WIFI_STATE_CHANGED_ACTION is a sticky broadcast, so registering delivers the current
        // Wi-Fi state at once. If Wi-Fi is already on, the ENABLED branch runs immediately and
        // starts the connection.
        mContext.registerReceiver(mWifiReceiver, wifiFilter);
    }

    /**
     * Follows one connect attempt until it succeeds, fails or times out. Success needs a
     * supplicant COMPLETED before a CONNECTED network state. Failure comes from an authentication
     * error, the fifth supplicant disconnect, a matching disableReason while the internet-check
     * setting is on, or the timeout.
     */
    public class GcBroadcastReceiver extends BroadcastReceiver
    {
        private WifiConfiguration mWifiConfiguration = null;

        /**
         * Counts supplicant DISCONNECTED states. Failure fires when the count equals
         * CONNECT_RETRY_COUNT, that is, on the fifth disconnect.
         */
        private int mDisconnectCount = 0;

        /**
         * Set once the supplicant reports COMPLETED. A CONNECTED network state that arrives before
         * that is ignored.
         */
        private boolean supplicantStateCompleted = false;

        private Object mSyncLock = new Object();

        /**
         * Id added or updated by this attempt. It stays -1 when a saved id was passed in or the
         * ENABLED branch never ran. disconnectFromCurrentAP reads it to remove that network.
         */
        private int mNetID;

        /**
         * 30 * 1000 ms, that is 30 seconds from construction until iFailed(NETWORK_TIMEOUT) runs
         * unless it is cancelled first.
         */
        private static final long CONNECT_TIMEOUT_MS = 30 * 1000;

        private static final int CONNECT_RETRY_COUNT = 5;

        /**
         * The timeout is posted here, so it fires even if no broadcast ever arrives. Success,
         * iFailed or a newer registerForConfiguration call cancels it.
         */
        public GcBroadcastReceiver(final WifiConfiguration wifiConfiguration)
        {
            mWifiConfiguration = wifiConfiguration;
            mNetID = -1;
            MainQueue.postDelayed(mTimeoutRunnable, CONNECT_TIMEOUT_MS);
        }

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            {
                Logger.i(TAG, "WiFi Receiver - WIFI_STATE_CHANGED_ACTION");
                // A missing extra is read as DISABLED, which reports ENABLING and leaves the
                // attempt waiting.
                final int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                switch (wifiState)
                {
                case WifiManager.WIFI_STATE_DISABLING:
                    Logger.i(TAG, "WiFi Receiver - WIFI_STATE_DISABLING");
                    // Both DISABLING and DISABLED map to ENABLING. The attempt stays open and
                    // continues when ENABLED arrives.
                    WifiUtils.this.getConnectToEventHandler().sendMessage(WifiConnectStatus.ENABLING.ordinal());
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    Logger.i(TAG, "WiFi Receiver - WIFI_STATE_DISABLED");
                    WifiUtils.this.getConnectToEventHandler().sendMessage(WifiConnectStatus.ENABLING.ordinal());
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    Logger.i(TAG, "WiFi Receiver - WIFI_STATE_ENABLED");
                    WifiUtils.this.getConnectToEventHandler().sendMessage(WifiConnectStatus.AUTHENTICATING.ordinal());
                    // A networkId of -1 means the configuration is not in the saved list yet. When
                    // a real id is passed in through connectTo(Context, int), this branch is
                    // skipped and that saved network is enabled as it is.
                    int netId = mWifiConfiguration.networkId;
                    if (netId == -1)
                    {
                        if (WifiUtils.this.mWifiManager == null)
                        {
                            Logger.e(TAG, "mWifiManager is null");
                        }
                        else
                        {
                            // Looks for a saved network with the same quoted SSID. The first match
                            // supplies the id and the saved object, which is then updated instead
                            // of being added a second time.
                            final List<WifiConfiguration> configs = WifiUtils.this.mWifiManager.getConfiguredNetworks();
                            WifiConfiguration wifiConfiguration = null;
                            if (configs != null)
                            {
                                for (final WifiConfiguration currentWifiConfiguration : configs)
                                {
                                    if (currentWifiConfiguration.SSID.equals(mWifiConfiguration.SSID))
                                    {
                                        netId = currentWifiConfiguration.networkId;
                                        wifiConfiguration = currentWifiConfiguration;
                                        break;
                                    }
                                }
                            }
                            Logger.i(TAG, "netId = " + netId);

                            // With no saved match, bit 0 of the hidden flags field is set where
                            // that field exists. mWifiConfiguration then holds that flagged
                            // object, and it is added as a new network.
                            if (netId == -1)
                            {
                                mWifiConfiguration = getWifiConfigWithCheckForInternetSerivceBypass(mWifiConfiguration);
                                Logger.i(TAG, "WiFi Receiver - WIFI_STATE_ENABLED : mWifiManager.addNetwork(mWifiConfiguration)");
                                netId = WifiUtils.this.mWifiManager.addNetwork(mWifiConfiguration);
                            }
                            else
                            {
                                Logger.i(TAG,
                                        "WiFi Receiver - WIFI_STATE_ENABLED :  netId = mWifiManager.updateNetwork(getWifiConfigWithCheckForInternetSerivceBypass(wifiConfig));");
                                // The same flag bit is set on the saved entry before it is updated
                                // in place.
                                netId = WifiUtils.this.mWifiManager.updateNetwork(getWifiConfigWithCheckForInternetSerivceBypass(wifiConfiguration));
                            }
                            // Enabling with disableOthers set leaves only this network enabled.
                            // saveConfiguration then persists the added or updated entry.
                            mNetID = netId;
                            WifiUtils.this.mWifiManager.enableNetwork(netId, true);
                            WifiUtils.this.mWifiManager.saveConfiguration();
                        }
                    }
                    else
                    {
                        // A saved id that was passed in is enabled as it is, without the flag
                        // change and without saveConfiguration.
                        WifiUtils.this.mWifiManager.enableNetwork(netId, true);
                    }
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    Logger.i(TAG, "WiFi Receiver - WIFI_STATE_UNKNOWN");
                    break;
                }
            }
            else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                Logger.i(TAG, "WiFi Receiver - NETWORK_STATE_CHANGED_ACTION");
                final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null)
                {
                    switch (networkInfo.getState())
                    {
                    case CONNECTING:
                        Logger.i(TAG, "Wifi Receiver - Connecting");
                        break;
                    case CONNECTED:
                        Logger.i(TAG, "WiFi Receiver - Connected");
                        // On success the receiver unregisters itself and cancels the timeout under
                        // the lock before sending CONNECTED. After that, no later broadcast or
                        // timeout can send FAILED for this attempt.
                        if (supplicantStateCompleted)
                        {
                            synchronized (mSyncLock)
                            {
                                if (WifiUtils.this.mWifiReceiver != null)
                                {
                                    mContext.unregisterReceiver(mWifiReceiver);
                                    WifiUtils.this.mWifiReceiver = null;
                                }
                                if (mTimeoutRunnable != null)
                                {
                                    MainQueue.cancel(mTimeoutRunnable);
                                    mTimeoutRunnable = null;
                                }
                            }
                            WifiUtils.this.getConnectToEventHandler().sendMessage(WifiConnectStatus.CONNECTED.ordinal());
                        }
                        break;
                    case DISCONNECTING:
                        Logger.i(TAG, "Wifi Receiver - Disconnecting");
                        break;
                    case DISCONNECTED:
                        Logger.i(TAG, "Wifi Receiver - Disconnected");
                        // Each network DISCONNECTED is forwarded to the handler but does not end
                        // the attempt. Only the supplicant checks, the disableReason check and the
                        // timeout end it.
                        WifiUtils.this.getConnectToEventHandler().sendMessage(WifiConnectStatus.DISCONNECTED.ordinal());
                        break;
                    case SUSPENDED:
                        Logger.i(TAG, "WiFi Receiver - Suspended");
                        break;
                    case UNKNOWN:
                        Logger.i(TAG, "Wifi Receiver - Unknown");
                        break;
                    }
                }
            }
            else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
            {
                // connected defaults to false and error to 0, so a broadcast without an error
                // extra is not taken as ERROR_AUTHENTICATING.
                final boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                final int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                final SupplicantState supState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                if (supState != null)
                {
                    Logger.i(TAG, "SUPPLICANT_STATE_CHANGED_ACTION: " + connected + " (" + error + ") " + supState.toString());
                    if (supState.equals(SupplicantState.COMPLETED))
                    {
                        supplicantStateCompleted = true;
                    }
                    if (supState.equals(SupplicantState.DISCONNECTED))
                    {
                        mDisconnectCount++;
                    }
                    if (supState.equals(SupplicantState.ASSOCIATING))
                    {
                        WifiUtils.this.getConnectToEventHandler().sendMessage(WifiConnectStatus.AUTHENTICATING.ordinal());
                    }
                }

                // These checks run on every supplicant broadcast, even one without a new state. An
                // authentication error ends the attempt at once with AUTH, and otherwise the fifth
                // disconnect ends it with NETWORK_GONE.
                if (!connected && error == WifiManager.ERROR_AUTHENTICATING)
                {
                    iFailed(WifiConnectToFail.AUTH);
                }
                else if (mDisconnectCount == CONNECT_RETRY_COUNT)
                {
                    iFailed(WifiConnectToFail.NETWORK_GONE);
                }
            }
            else if (action.equals(WifiManager.CONFIGURED_NETWORKS_CHANGED_ACTION))
            {
                Logger.i(TAG, "CONFIGURED_NETWORKS_CHANGED_ACTION: ");
                // When the saved configuration with this SSID has a disableReason field of 1, and
                // the user setting for internet-service checks is on, the attempt ends with
                // POOR_CONNECTION.
                if (isPoorConnectionDetected(mWifiConfiguration))
                {
                    /* do this check if settings indicated to check with internet service or not. */
                    if (Environment.isCheckForInternetServiceOn(context))
                    {
                        iFailed(WifiConnectToFail.POOR_CONNECTION);
                    }
                }
            }
        }

        /**
         * Set to null once cancelled, so later cleanup skips it. It is package-visible so that
         * registerForConfiguration can cancel it on the old receiver.
         */
        Runnable mTimeoutRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                iFailed(WifiConnectToFail.NETWORK_TIMEOUT);
            }
        };

        public int getPreviousNetId()
        {
            return mNetID;
        }

        /**
         * Every failure ends here. Under the lock it unregisters the current receiver and cancels
         * the timeout, then sends FAILED with the reason ordinal as the second argument.
         */
        public void iFailed(final WifiConnectToFail why)
        {

            synchronized (mSyncLock)
            {
                if (WifiUtils.this.mWifiReceiver != null)
                {
                    mContext.unregisterReceiver(mWifiReceiver);
                    WifiUtils.this.mWifiReceiver = null;
                }
                if (mTimeoutRunnable != null)
                {
                    MainQueue.cancel(mTimeoutRunnable);
                    mTimeoutRunnable = null;
                }
            }
            Logger.i(TAG, "iFailed reason: " + why);

            WifiUtils.this.getConnectToEventHandler().sendMessage(WifiConnectStatus.FAILED.ordinal(), why.ordinal());
        }
    }

    /**
     * Delegates to the scanner and does nothing when there is no scanner.
     */
    public void registerForScanningResultsAvailable(final Handler handler)
    {
        Logger.logCallerInfo("---");
        if (mWifiAPScanner != null)
        {
            mWifiAPScanner.registerForScanningResultsAvailable(handler);
        }

    }

    public void unregisterFromScanningResultsAvailable(final Handler handler)
    {
        if (mWifiAPScanner != null)
        {
            mWifiAPScanner.unregisterFromScanningResultsAvailable(handler);
        }
    }

    /**
     * Returns null only when there is no scanner; otherwise it returns what the scanner returns.
     */
    public List<ScanResult> getScanResults()
    {
        Logger.logCallerInfo("---");
        if (mWifiAPScanner != null)
        {
            return mWifiAPScanner.getScanResults();
        }
        else
        {
            return null;
        }
    }

    /**
     * With aWiFiOff set, it first releases the RVF hotspot if AP mode is on and switches station
     * Wi-Fi on. adHocOnly is then passed to the scanner unchanged.
     */
    public void startScan(final boolean adHocOnly, final boolean aWiFiOff)
    {
        if (aWiFiOff)
        {
            if (mWifiManager.isWifiApEnabled())
            {
                RvfManager.getInstance().releaseRvfHotspot();
            }
            if (!mWifiManager.isWifiEnabled())
            {
                mWifiManager.setWifiEnabled(true);
            }
        }

        if (mWifiAPScanner != null)
        {
            mWifiAPScanner.kickStartScan(adHocOnly);
        }
    }

    public void stopScan()
    {
        if (mWifiAPScanner != null)
        {
            mWifiAPScanner.stopScan();
        }
    }

    /**
     * Quotes are removed and whitespace trimmed before the fixed prefix is tested, so raw, padded
     * and quoted SSIDs all match. A null argument gives false.
     */
    static public boolean isGroupPlayAPName(final String aStr)
    {
        boolean bRes = false;

        if (aStr != null)
        {
            if (aStr.replace("\"", "").trim().startsWith("GroupPlay-"))
            {
                bRes = true;
            }
        }

        return bRes;
    }

    /**
     * First removes one network: the current one if its SSID has the fixed prefix, otherwise the
     * id recorded by the running attempt's receiver. Then it removes every saved network with that
     * prefix and re-enables all others without disabling any. Configuration is saved after each
     * phase that removed something.
     */
    public void disconnectFromCurrentAP()
    {
        Logger.i(TAG, "disconnectFromCurrentAP: mWifiManager:" + mWifiManager);
        if (mWifiManager != null)
        {
            boolean bDeleted = false;
            if (mWifiManager.getConnectionInfo() != null)
            {
                Logger.i(TAG, "disconnectFromCurrentAP: ssid:" + mWifiManager.getConnectionInfo().getSSID());
                if (mWifiManager.getConnectionInfo().getSSID() != null && isGroupPlayAPName(mWifiManager.getConnectionInfo().getSSID()))
                {
                    Logger.i(TAG, "disconnect:" + mWifiManager.getConnectionInfo().getNetworkId());
                    mWifiManager.removeNetwork(mWifiManager.getConnectionInfo().getNetworkId());
                    bDeleted = true;
                }
                else
                {
                    if (mWifiReceiver != null)
                    {
                        Logger.i(TAG, "disconnect id:" + mWifiReceiver.getPreviousNetId());

                        // mWifiReceiver is non-null only while an attempt is running. After
                        // success or failure this branch only logs.
                        mWifiManager.removeNetwork(mWifiReceiver.getPreviousNetId());
                        bDeleted = true;
                    }
                    else
                    {
                        Logger.i(TAG, "disconnect mWifiReceiver is null");
                    }

                }
            }
            else
            {
                if (mWifiReceiver != null)
                {
                    Logger.i(TAG, "disconnect info is null id:" + mWifiReceiver.getPreviousNetId());
                    mWifiManager.removeNetwork(mWifiReceiver.getPreviousNetId());
                    bDeleted = true;
                }
                else
                {
                    Logger.i(TAG, "disconnect info is null mWifiReceiver is null");
                }
            }
            if (bDeleted)
            {
                mWifiManager.saveConfiguration();
                // Reset here so the finally block saves only when the loop below removes
                // something.
                bDeleted = false;
            }

            try
            {
                List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
                if (list != null)
                {
                    for (WifiConfiguration wifi : list)
                    {
                        if (isGroupPlayAPName(wifi.SSID))
                        {
                            Logger.i(TAG, "disconnect removes :" + wifi.SSID);
                            mWifiManager.removeNetwork(wifi.networkId);
                            bDeleted = true;
                        }
                        else
                        {
                            // Passing false leaves the rest enabled, so each saved network without
                            // the prefix becomes a join candidate again after an earlier enable
                            // with disableOthers set.
                            mWifiManager.enableNetwork(wifi.networkId, false);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (bDeleted)
                {
                    mWifiManager.saveConfiguration();
                }
            }
        }
    }

    /**
     * True when a saved network with the same SSID has a disableReason field of 1, read by
     * reflection. A missing field reads as -1 and never matches. The argument and its SSID must be
     * non-null.
     */
    public boolean isPoorConnectionDetected(final WifiConfiguration aWifiConfiguration)
    {
        boolean result = false;
        if (mWifiManager == null)
        {
            Logger.e(TAG, "mWifiManager is null");
        }
        else
        {
            final List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
            if (configs != null)
            {
                for (final WifiConfiguration wifiConfig : configs)
                {
                    if (aWifiConfiguration.SSID.equals(wifiConfig.SSID) && getIntField(wifiConfig, "disableReason") == 1)
                    {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sets bit 0 of a hidden BitSet field on the given object in place and returns that same
     * object. On older releases, or where the field is missing or cannot be accessed, the object
     * is returned unchanged.
     */
    private WifiConfiguration getWifiConfigWithCheckForInternetSerivceBypass(final WifiConfiguration wifiConfiguration)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                final Field samsungSpecificFlagsField = wifiConfiguration.getClass().getField("samsungSpecificFlags");
                if ( (samsungSpecificFlagsField != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1))
                {
                    ((BitSet) samsungSpecificFlagsField.get(wifiConfiguration)).set(0);
                    Logger.logCallerInfo("wifiConfiguration.samsungSpecificFlags.set(SamsungFlag.IGNORE_INTERNET_SERVICE_CHECK)");
                }
            }
        }
        catch (IllegalArgumentException | IllegalAccessException e)
        {
            Logger.logCallerInfo("setByPassForCheckForInternetSerivce(WifiConfiguration wifiConfiguration) IllegalArgumentException thrown");
        }
        catch (NoSuchFieldException e)
        {
            Logger.logCallerInfo("setByPassForCheckForInternetSerivce(WifiConfiguration wifiConfiguration) NoSuchFieldException thrown");
        }

        return wifiConfiguration;
    }

    public static boolean IsHostOrAP(final String aStr)
    {
        boolean result = false;
        final String ipt = aStr.trim();
        if (ipt.equals("192.168.43.1") || ipt.equals("192.168.1.1"))
        {

            result = true;

        }
        else if (ipt.startsWith("192.168.") && ipt.endsWith(".1"))
        {
            result = true;

        }
        return result;
    }

    /**
     * WifiManager.callSECApi(Message) exists only on Samsung builds, so it is called by reflection;
     * where it is missing NoSuchMethodError is thrown, as the callers expect.
     */
    static int callSECApi(final WifiManager wifiManager, final Message msg)
    {
        try
        {
            return (Integer)wifiManager.getClass().getMethod("callSECApi", Message.class).invoke(wifiManager, msg);
        }
        catch (final NoSuchMethodException e)
        {
            throw new NoSuchMethodError("callSECApi");
        }
        catch (final Exception e)
        {
            Logger.dx(WifiUtils.class, "invoke", "callSECApi", e);
            return -1;
        }
    }

    /**
     * WifiManager.setWifiApEnabled(WifiConfiguration, boolean) is hidden and gone from newer
     * platforms, which start and stop the AP with startSoftAp/stopSoftAp; called by reflection,
     * any failure reads as false.
     */
    static boolean setWifiApEnabled(final WifiManager wifiManager, final WifiConfiguration config, final boolean enabled)
    {
        try
        {
            final Method method;
            try
            {
                method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            }
            catch (final NoSuchMethodException e)
            {
                // Exceptions from startSoftAp or stopSoftAp reach the outer catch and also give
                // false.
                return enabled ? wifiManager.startSoftAp(config) : wifiManager.stopSoftAp();
            }
            return (Boolean)method.invoke(wifiManager, config, enabled);
        }
        catch (final Exception e)
        {
            Logger.dx(WifiUtils.class, "invoke", "setWifiApEnabled", e);
            return false;
        }
    }

    /**
     * Reads a hidden int field of a framework object; -1 where the field is missing.
     */
    private static int getIntField(final Object object, final String name)
    {
        try
        {
            // getField finds public fields only, including inherited ones. A missing field, or one
            // that cannot widen to int, gives -1.
            return object.getClass().getField(name).getInt(object);
        }
        catch (final Exception e)
        {
            return -1;
        }
    }
}
