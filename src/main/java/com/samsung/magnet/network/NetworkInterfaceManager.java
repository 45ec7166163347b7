package com.samsung.magnet.network;

import com.samsung.magnet.log.MagnetLogger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the device's IPv4 network interfaces and holds the name of the interface Magnet should
 * use.
 */
public class NetworkInterfaceManager {

    private static final String TAG = "NetworkInterfaceManager";

    /**
     * Shared by the agent, which sets it, and the service, which reads it.
     */
    private static String sNetIfaceName;

    public ArrayList<NetInterfaceInfo> getNetInterfaceList() {
        ArrayList<NetInterfaceInfo> list = new ArrayList<NetInterfaceInfo>();
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        list.add(new NetInterfaceInfo(iface.getName(), address.getHostAddress(), formatMac(iface.getHardwareAddress())));
                    }
                }
            }
        } catch (SocketException e) {
            MagnetLogger.d(TAG, "getNetInterfaceList failed: " + e.getMessage());
        }
        return list;
    }

    private static String formatMac(byte[] mac) {
        if (mac == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Returns the interface with the given name, and the given address unless ip is null; null
     * when there is none.
     */
    public static NetInterfaceInfo getIfaceInfo(String name, String ip) {
        for (NetInterfaceInfo info : new NetworkInterfaceManager().getNetInterfaceList()) {
            if (info.name.equals(name) && (ip == null || info.ip.equals(ip))) {
                return info;
            }
        }
        return null;
    }

    public static String getNetIfaceName() {
        return sNetIfaceName;
    }

    public static void setNetIfaceName(String name) {
        sNetIfaceName = name;
    }

    public static void printNetIface(NetInterfaceInfo info) {
        MagnetLogger.d(TAG, "Network interface: " + info);
    }
}
