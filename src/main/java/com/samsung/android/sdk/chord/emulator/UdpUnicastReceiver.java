package com.samsung.android.sdk.chord.emulator;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Runs while Chord is started in an emulator, which gets no broadcasts from other devices: the
 * discovery datagrams forwarded to it by unicast on RELAY_PORT are broadcast again on its own
 * network to DISCOVERY_PORT, where the core listens. close() ends the thread.
 */
public class UdpUnicastReceiver extends Thread {
	private static final int RELAY_PORT = 50505;
	private static final int DISCOVERY_PORT = 50506;

	private final Context context;
	private volatile DatagramSocket socket = null;
	private volatile boolean closed = false;

	public UdpUnicastReceiver(Context context) {
		super("UdpUnicastReceiver");
		this.context = context;
	}

	@Override
	public void run() {
		try {
			socket = new DatagramSocket(RELAY_PORT);
			socket.setBroadcast(true);
			InetAddress broadcast = broadcastAddress();
			byte[] buffer = new byte[65535];
			while (!closed && !isInterrupted()) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				socket.send(new DatagramPacket(packet.getData(), packet.getLength(), broadcast,
						DISCOVERY_PORT));
			}
		} catch (IOException e) {
			Log.d("chord_api", "UdpUnicastReceiver : end : " + e);
		} finally {
			close();
		}
	}

	public void close() {
		closed = true;
		DatagramSocket s = socket;
		if (s != null) {
			s.close();
		}
	}

	private InetAddress broadcastAddress() throws IOException {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi != null ? wifi.getDhcpInfo() : null;
		if (dhcp == null || dhcp.ipAddress == 0) {
			return InetAddress.getByName("255.255.255.255");
		}
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) (broadcast >> (k * 8));
		}
		return InetAddress.getByAddress(quads);
	}
}
