/*
 * Delivers stored, not-yet-synced card messages to nearby "VBand" bracelets over BLE. A handler
 * thread polls every 15 seconds for unsynced messages. It pairs each one with a device that the
 * app's BLE service has recently seen under the message's card id, and puts the pair on a bounded
 * queue. A single worker thread drains that queue: it pauses the app's scan, connects, writes the
 * message text, marks it synced locally and publishes it over UDP, then disconnects. When the BLE
 * service is not available at start, the service schedules itself to start again through an alarm
 * two minutes later instead of polling.
 */
package cn.soldalix.groups.logic.services;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import cn.normerex.share.library.NettyUdpClientManager;
import cn.normerex.share.library.entity.UdpCmdBaseEntity;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.data.BleDevice;
import cn.soldalix.groups.logic.transport.data.CardMessage;
import cn.soldalix.groups.utils.AlarmHelper;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.BleConnector;
import cn.soldalix.groups.utils.BraceletMessageHandler;
import cn.soldalix.groups.utils.GsonUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 手环信息发送的同步处理
 */
public class BraceletMsgSyncService extends Service implements BleConnector.BleCallback {

    private static final String TAG = "BraceletMsgSyncService";
    private static final int MSG_WHAT_GET_MESSAGE = 1;
    /**
     * Delay between polling rounds; each round schedules the next one, so polling keeps going
     * until onDestroy clears the handler.
     */
    private static final long PERIOD_TIME = 15 * 1000L; // 15s

    private Handler handler;
    private Context context;
    /**
     * Shared between the handler thread, which adds to it, and the worker, which removes from it;
     * its blocking take is what parks the worker while nothing is pending.
     */
    private LinkedBlockingQueue<CardMessage> deviceQueue;
    private HandlerThread handlerThread;
    private SyncWorker syncTask;
    private ExecutorService executor;
    private Future<?> syncFuture;
    private BleConnector bleManager;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service only runs as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        handlerThread = new HandlerThread("bracelet_msg_sync_thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), new SyncMessageCallback());
        // Capacity 15: offer on a full queue returns false, and that message is simply not queued
        // this round.
        deviceQueue = new LinkedBlockingQueue<>(15);
        syncTask = new SyncWorker();
        executor = Executors.newFixedThreadPool(1);
        // The single-thread pool runs exactly one SyncWorker, so at most one bracelet connection
        // is attempted at a time.
        syncFuture = executor.submit(syncTask);
        bleManager = new BleConnector(getApplicationContext(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            // Drops the pending poll first so that nothing new is queued while the worker is being
            // shut down.
            handler.removeCallbacksAndMessages(null);
        }

        if (handlerThread != null) {
            handlerThread.quit();
        }

        if (syncTask != null) {
            // The flag must be cleared before the interrupt below: the worker catches the
            // InterruptedException from take or sleep, and it only leaves its loop when it next
            // finds running false.
            syncTask.stop();
        }

        if (syncFuture != null) {
            // cancel(true) interrupts the worker thread, which wakes it if it is blocked in take
            // or in one of its sleeps.
            syncFuture.cancel(true);
        }

        if (executor != null) {
            executor.shutdown();
        }

        if (bleManager != null) {
            bleManager.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.writeInfo(TAG, "start " + TAG);
        if(MGApp.getInstance().bleService != null) {
            handler.removeMessages(MSG_WHAT_GET_MESSAGE);
            // The first poll comes after 6 seconds and replaces any pending one, so repeated start
            // commands do not stack polls.
            handler.sendEmptyMessageDelayed(MSG_WHAT_GET_MESSAGE, 6 * 1000L);
        } else {
            Intent intent2 = new Intent(context, BraceletMsgSyncService.class);

            // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent identity on
            // every retry rather than a new one each time.
            PendingIntent pi = PendingIntent.getService(context, 0, intent2,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            scheduleRestart(pi);
        }
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    private class SyncMessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_WHAT_GET_MESSAGE) {
                // Runs on the handler thread's looper, so this load and the map lookups stay off
                // the main thread.
                List<CardMessage> messageSet = BraceletMessageHandler.loadUnsyncedMessages(context);
                if(messageSet != null) {
                    BLEServices bleService = MGApp.getInstance().bleService;
                    if(bleService != null) {
                        for(CardMessage msgInfo : messageSet) {
                            String deviceId = msgInfo.getCardId();
                            // Only messages whose card id is currently a key in the recent-device
                            // map are queued; the rest are checked again on the next round.
                            if (bleService.recentDeviceMap.containsKey(deviceId)) {
                                // Removing the entry means one sighting of a device feeds at most
                                // one message; the device must be seen again before another
                                // message for that card is queued.
                                BleDevice device = bleService.recentDeviceMap.remove(deviceId);
                                if (device == null) {
                                    continue;
                                }
                                msgInfo.bleDevice = device;
                                // The duplicate check goes through the queue's contains, which
                                // compares with CardMessage.equals.
                                if (!deviceQueue.contains(msgInfo)) {
                                    deviceQueue.offer(msgInfo);
                                }
                            }
                        }
                    }
                }
                // Rescheduled whether or not anything was found, which keeps a fixed 15 s cadence.
                handler.removeMessages(MSG_WHAT_GET_MESSAGE);
                handler.sendEmptyMessageDelayed(MSG_WHAT_GET_MESSAGE, PERIOD_TIME);
            }
            return true;
        }
    }

    private class SyncWorker implements Runnable {

        /**
         * Written by stop from another thread and read by the loop in run.
         */
        private boolean running = true;

        /**
         * Each call takes at least 2 s, and 11 s when the connect succeeds (2 s + 8 s + 1 s of
         * sleeps), which limits how fast the queue drains.
         */
        private void syncDevice(CardMessage msgInfo) {
            if (msgInfo == null) {
                return;
            }

            // startBleScan stops the app-wide scan through BLEServices.stopScanBle; it is called
            // twice, 2 s apart, before connecting.
            BraceletMsgSyncService.this.startBleScan();
            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            BraceletMsgSyncService.this.startBleScan();
            BleDevice device = msgInfo.bleDevice;
            String deviceName = device.deviceName;
            AppLogger.debug(TAG, "connect to " + deviceName + device.mac);
            // Only devices whose name starts with "VBand" are contacted; any other device is taken
            // off the queue without a write, and its message keeps its unsynced state.
            if (deviceName != null && deviceName.startsWith("VBand")) {
                boolean ret = bleManager.connectDevice(device);
                try {
                    // A fixed 8 s wait follows the connect call, whatever it returned, before the
                    // write.
                    Thread.sleep(8 * 1000);
                } catch (InterruptedException e) {
                   e.printStackTrace();
                }

                // A failed connect skips both the write and the disconnect call.
                if (ret) {
                    boolean isWriteSuccess = bleManager.writeText(msgInfo.getContent());
                    AppLogger.debug(TAG, "isWriteSuccess " + isWriteSuccess);
                    if (isWriteSuccess) {
                        // State "1" marks the message as synced, and updateSyncState stores that
                        // change.
                        msgInfo.setState("1");
                        BraceletMessageHandler.updateSyncState(context, msgInfo);

                        UdpCmdBaseEntity contentBody = new UdpCmdBaseEntity();
                        // Publishes the whole message, serialized by Gson, on the "im/update"
                        // topic with no callback.
                        contentBody.setTopic("im/update");
                        String content = GsonUtils.getGson().toJson(msgInfo);
                        contentBody.setContent(content);
                        NettyUdpClientManager.getInstance().sendUdp(contentBody, null, 0L);
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Runs after any successful connect, whether or not the write succeeded.
                    bleManager.disconnect();
                }
            }
        }

        public void stop() {
            this.running = false;
        }

        @Override
        public void run() {

            while(running) {
                // Queue empty: wait 1.5 s, call stopBleScan (which restarts the scan), wait 3 s,
                // then block in take until the handler queues something.
                if(deviceQueue.isEmpty() == true) {
                    try {
                        AppLogger.writeInfo(TAG, "resetScanBLe");
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        BraceletMsgSyncService.this.stopBleScan();
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        syncDevice(deviceQueue.take());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Queue not empty: poll returns the head at once, skipping the scan restart
                    // and the waits of the empty branch.
                    syncDevice(deviceQueue.poll());
                }
            }
        }
    }

    /**
     * Stops the running ble scan.
     */
    private void startBleScan() {
        // Does nothing while the app's BLE service is not set.
        BLEServices bleService = MGApp.getInstance().bleService;
        if(bleService != null) {
            bleService.stopScanBle();
        }
    }

    /**
     * Restart ble scan
     */
    private void stopBleScan() {
        BLEServices bleService = MGApp.getInstance().bleService;
        if(bleService != null) {
            bleService.restartScan();
        }
    }

    @Override
    public void onConnectionStateChanged(BluetoothGatt gatt, int newState) {

    }

    @Override
    public void onCharacteristicReceived(BluetoothGatt gatt, BluetoothGattCharacteristic updateCharacteristic) {

    }

    private void scheduleRestart(PendingIntent pi) {
        // AlarmHelper gets a delay of 120000 ms (two minutes) together with the restart intent.
        AlarmHelper.scheduleAlarm(context, TimeUnit.MINUTES.toMillis(2), pi);
    }
}
