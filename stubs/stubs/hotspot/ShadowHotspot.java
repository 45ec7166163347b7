/*
 * Stand-in for the device's Wi-Fi radio as a hotspot, which can't be had under Robolectric: the
 * platform's WifiManager (Robolectric's shadow) plus the AP the app starts with startSoftAp and
 * stops with stopSoftAp. Like the platform it holds the AP state and configuration, and the
 * station Wi-Fi switch, and broadcasts each change of either (WIFI_AP_STATE_CHANGED,
 * WIFI_STATE_CHANGED). Registered in src/test/resources/robolectric.properties.
 */
package stubs.hotspot;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowHotspot extends ShadowWifiManager {

    // One radio per device, whichever WifiManager instance the app holds.
    private static int apState = WifiManager.WIFI_AP_STATE_DISABLED;
    private static WifiConfiguration apConfig;
    private static boolean wifiEnabled = true;
    private static Object device;

    @Implementation
    protected boolean startSoftAp(WifiConfiguration config) {
        device();
        apConfig = config;
        setApState(WifiManager.WIFI_AP_STATE_ENABLING);
        // Like a radio, the AP takes a moment of the device's clock to come up.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (apState == WifiManager.WIFI_AP_STATE_ENABLING) {
                setApState(WifiManager.WIFI_AP_STATE_ENABLED);
            }
        }, 500);
        return true;
    }

    @Implementation
    protected boolean stopSoftAp() {
        device();
        if (apState != WifiManager.WIFI_AP_STATE_DISABLED) {
            setApState(WifiManager.WIFI_AP_STATE_DISABLING);
            setApState(WifiManager.WIFI_AP_STATE_DISABLED);
        }
        return true;
    }

    @Override
    @Implementation
    protected boolean setWifiApConfiguration(WifiConfiguration config) {
        device();
        apConfig = config;
        return true;
    }

    @Override
    @Implementation
    protected WifiConfiguration getWifiApConfiguration() {
        device();
        return apConfig;
    }

    @Implementation
    protected int getWifiApState() {
        device();
        return apState;
    }

    @Implementation
    protected boolean isWifiApEnabled() {
        device();
        return apState == WifiManager.WIFI_AP_STATE_ENABLED;
    }

    @Override
    @Implementation
    protected boolean setWifiEnabled(boolean enabled) {
        device();
        if (enabled != wifiEnabled) {
            wifiEnabled = enabled;
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, getWifiState()));
        }
        return true;
    }

    @Override
    @Implementation
    protected boolean isWifiEnabled() {
        device();
        return wifiEnabled;
    }

    @Override
    @Implementation
    protected int getWifiState() {
        device();
        return wifiEnabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
    }

    private static void setApState(int state) {
        apState = state;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
    }

    /** A test's application is a new device: its radio starts off, whatever an earlier test left. */
    private static void device() {
        if (device != RuntimeEnvironment.getApplication()) {
            reset();
            device = RuntimeEnvironment.getApplication();
        }
    }

    @Resetter
    public static void reset() {
        apState = WifiManager.WIFI_AP_STATE_DISABLED;
        apConfig = null;
        wifiEnabled = true;
    }
}
