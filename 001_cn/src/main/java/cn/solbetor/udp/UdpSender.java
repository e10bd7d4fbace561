/*
 * Sends UDP datagrams from local port 1122 to port 36877, pausing two seconds before each packet.
 */
package cn.solbetor.udp;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpSender {
	public static final String TAG = "a";
	
	private DatagramSocket socket;
	
	public UdpSender() {
		try {
			// If port 1122 is already bound, socket stays null. Every later send then fails inside
			// the catch below and only prints the stack trace.
			socket = new DatagramSocket(1122);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	
	public void send(byte[] data) {
		try {
			// The two-second pause runs before every packet, so callers that loop get one datagram
			// about every two seconds.
			Thread.sleep(2000);
			
			DatagramPacket packet = new DatagramPacket(data,
					data.length, 
					// vbox.beacon.address points the beacon elsewhere (runs and tests: this machine).
					InetAddress.getByName(System.getProperty("vbox.beacon.address", "255.255.255.255")),
					36877);
			socket.send(packet);
			
			Log.d(TAG, "send: " + new String(data, "UTF-8"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
