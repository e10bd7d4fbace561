/*
 * Starts Wi-Fi joining on a WifiConnectThread and then broadcasts a beacon over UDP in a loop
 * until the service is destroyed. The beacon is "VBOX&" followed by WifiHelper.encode of the
 * current IP. UdpSender.send sleeps for two seconds on every call, which sets the beacon rate. The
 * service cannot be bound (onBind returns null).
 */
package cn.solbetor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.WifiHelper;
import cn.solbetor.udp.UdpSender;

/**
 * udp 服务, 请求连接
 */
public class UdpService extends Service {
	private WifiConnectThread wifiThread;
	private WifiHelper wifiHelper;
	private UdpSender udpSender;
	
	private String payload;
	private volatile Thread sendThread;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		wifiThread = new WifiConnectThread();
		wifiHelper = new WifiHelper(MGApp.getInstance());
		 
		udpSender = new UdpSender();
		Log.d(UdpSender.TAG, "========upb service oncreate: ==========" );
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!wifiThread.isConnected() && !wifiThread.isAlive()) {
			// A Thread can be started only once, so a thread that has already run is replaced
			// before start.
			if (wifiThread.getState() != Thread.State.NEW) {
				wifiThread = new WifiConnectThread();
			}
			wifiThread.start();
		}
		
		if (sendThread == null || !sendThread.isAlive()) {
			sendThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop runs only while this thread is the one stored in sendThread.
					// onDestroy clears that field, which ends the loop after the current send.
					while (sendThread == Thread.currentThread()) {
						// The IP is read on every pass, so an address change shows up in the next
						// beacon.
						payload = "VBOX&"+WifiHelper.encode(wifiHelper.getIpAddress());
						Log.d(UdpSender.TAG, "========prepare: ==========" + payload);
						udpSender.send(payload.getBytes());
					}
				}
			});
			sendThread.start();
		}
		
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Thread t = sendThread;
		sendThread = null;
		if (t != null) {
			// The interrupt cuts short the two-second sleep inside send. send catches the
			// exception, and the loop check then sees null.
			t.interrupt();
		}
		super.onDestroy();
	}
}
