/*
 * Thread that joins one fixed Wi-Fi network through WifiHelper and records whether that succeeded.
 * The constructor switches Wi-Fi on, so this happens as soon as UdpService creates the thread.
 */
package cn.solbetor.service;

import android.net.wifi.WifiManager;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.WifiHelper;

/**
 * 连接指定的Wifi
 */
public class WifiConnectThread extends Thread {
	
	private final WifiHelper wifiHelper;
	private boolean connected = false;
	
	public WifiConnectThread() {
		wifiHelper = new WifiHelper(MGApp.getInstance());
		WifiManager wifiManager = wifiHelper.wifiManager;
		
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}

	}

	public boolean isConnected() {
		return connected;
	}
	
	@Override
	public void run() {
		super.run();
		
		if (!connected) {
			// The result of connect is the only thing that sets connected. A thread that fails
			// leaves it false, and UdpService then creates a new thread on the next start.
			connected = wifiHelper.connect(wifiHelper.addNetwork("VXIAO_M", "WIFI_PASSWORD", 3));
		}
	}
}
