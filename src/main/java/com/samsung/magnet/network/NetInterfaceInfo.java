/*
 * Immutable record of an interface's name, IPv4 address and MAC address that crosses process
 * boundaries as a Parcelable.
 */
package com.samsung.magnet.network;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Name, IPv4 address and MAC address of a network interface, passed from the service to the
 * agent in a Bundle.
 */
public class NetInterfaceInfo implements Parcelable {

    public final String name;
    public final String ip;
    public final String mac;

    public NetInterfaceInfo(String name, String ip, String mac) {
        this.name = name;
        this.ip = ip;
        this.mac = mac;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written as name, ip, mac; createFromParcel must read them back in this order.
        dest.writeString(name);
        dest.writeString(ip);
        dest.writeString(mac);
    }

    @Override
    public String toString() {
        return name + " " + ip + " " + mac;
    }

    public static final Creator<NetInterfaceInfo> CREATOR = new Creator<NetInterfaceInfo>() {
        @Override
        public NetInterfaceInfo createFromParcel(Parcel source) {
            // Java evaluates the arguments left to right, so the three reads fill name, ip and mac
            // in the order they were written.
            return new NetInterfaceInfo(source.readString(), source.readString(), source.readString());
        }

        @Override
        public NetInterfaceInfo[] newArray(int size) {
            return new NetInterfaceInfo[size];
        }
    };
}
