/*
 * Service that hosts the SocketServerThread, built around the DeviceController singleton, and
 * starts it on the first start command. Bound clients get an empty binder. On destroy it
 * disconnects the controller's Bluetooth manager when the whole chain is present, then tells the
 * server thread to stop.
 */
package cn.solbetor.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.soldalix.groups.utils.DebugLog;
import cn.solbetor.bluetooth.DeviceController;

@Deprecated
public class VBoxService extends Service {
	private SocketServerThread serverThread;
	private LocalBinder binder = new LocalBinder();

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("VBoxService", "onCreate: vbox service 启动");
		DeviceController controller = DeviceController.getInstance();
		serverThread = new SocketServerThread(controller);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Each link in the chain is checked for null, because the controller's listener and its
		// bleManager may not have been set up yet.
		if (serverThread.service != null
				&& serverThread.service.listener != null
				&& serverThread.service.listener.bleManager != null) {
			serverThread.service.listener.bleManager.disconnect();
			DebugLog.logDebug("销毁axa");
		}
		// This only clears the running flag. The server thread stays blocked in accept until
		// another client connects.
		serverThread.setRunning(false);
	}

	public class LocalBinder extends Binder {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// serverThread is assigned in onCreate, so this guard only matters if that assignment did
		// not happen.
		if (serverThread == null) {
			return START_NOT_STICKY;
		}
		// A further start (btn1 pressed again) finds the server running.
		if (serverThread.getState() == Thread.State.NEW) {
			serverThread.start();
		}
		// START_STICKY asks the system to recreate the service after it is killed. onCreate then
		// builds a fresh server thread.
		return START_STICKY;
	}
}
