/*
 * Scans for Bluetooth LE devices whose names start with "VBand" or "VBadge", keeps their latest
 * readings in several maps and lists, and pushes them over a TCP socket to a server on the
 * loopback address. onLeScan hands each match to a scan-result HandlerThread, which updates
 * deviceMap/deviceList, scanResultMap/scanResultList and recentDeviceMap. A scan HandlerThread
 * rechecks network state every 3 s and restarts the scan every 5 min. Each onStartCommand queues
 * one round on a single-thread executor under connectLock: it reconnects when needed, sends a
 * "{VBOX}" tag and a "{QR&n}" info packet once per connection, then a "{BLE&n}" device packet,
 * while a SocketReader forwards replies to DeviceController.
 */
package cn.soldalix.groups.logic.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;


import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.transport.data.BleDevice;
import cn.soldalix.groups.utils.ApHelper;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.BleConnector;
import cn.soldalix.groups.utils.GsonUtils;
import cn.soldalix.groups.utils.NetUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ThreadPoolManager;
import cn.soldalix.groups.utils.qrcode.BackgroundTask;
import cn.soldalix.groups.utils.qrcode.TaskScheduler;
import cn.soldalix.groups.utils.task.callback.Action;
import cn.soldalix.settings.ip.IIPSettingsRemoteService;
import cn.soldalix.settings.ip.IpConfigurationInfo;
import cn.soldalix.vbox.main.VBoxDataFragment;
import cn.soldalix.vbox.main.VBoxDebugFragment;
import cn.solbetor.ReconnectHandler;
import cn.solbetor.bluetooth.DeviceController;
import cn.solbetor.receiver.TimeTaskReceiver;

import io.netty.util.internal.ConcurrentSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is its own LeScanCallback, so scanLeDevice and stopScanBle pass this instance to the
 * connector to start and stop delivery to onLeScan.
 */
@SuppressLint("NewApi")
public class BLEServices extends Service implements BluetoothAdapter.LeScanCallback {

    @Keep
    private final IBinder mBinder = new LocalBinder();

    /**
     * Lets a component bound in the same process reach the service object and call its public
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public BLEServices getService() {
            return BLEServices.this;
        }
    }

    /**
     * Holds the same BleDevice objects as deviceList, keyed by MAC for updates; deviceList is what
     * sendDeviceData serializes, and only clearDeviceList(true) empties the pair.
     */
    public Map<String, BleDevice> deviceMap = new ConcurrentHashMap<String, BleDevice>();
    private List<BleDevice> deviceList = Collections.synchronizedList(new ArrayList<BleDevice>());
    /**
     * A second, lighter set of records (no heart-rate frames) that addToScanResults empties
     * entirely once the list passes 500 entries.
     */
    private Map<String, BleDevice> scanResultMap = new ConcurrentHashMap<String, BleDevice>();
    private List<BleDevice> scanResultList = Collections.synchronizedList(new ArrayList<BleDevice>());
    /**
     * Only band devices, recorded on first sighting and never updated afterwards; emptied once it
     * holds more than 200 entries.
     */
    public Map<String, BleDevice> recentDeviceMap = new ConcurrentHashMap<String, BleDevice>();
    /**
     * Every band and badge MAC seen since the last effective clearRecentRecords call.
     */
    public Set<String> bandMacs = new ConcurrentSet<>();
    public Set<String> badgeMacs = new ConcurrentSet<>();

    /**
     * Static and shared with other classes; filled by the polling job in onCreate or lazily by
     * onStartCommand.
     */
    public static String deviceMac;
    private String serverIp = "127.0.0.1";
    private Integer serverPort = 1234;

    /**
     * Counts clearDeviceList calls and is reset to 0 only by a clearing call (delay true).
     */
    private int clearCount = 0;
    /**
     * Public and only read here: while true, scanLeDevice returns without touching the scanner.
     */
    public boolean scanStopped = false;

    /**
     * Whether a central is connected to the GATT server (set by BluetoothServerService).
     */
    public volatile boolean bluetoothConnected;

    private HandlerThread scanThread;
    private Handler scanHandler;
    private HandlerThread scanResultThread;
    private Handler scanResultHandler;
    private HandlerThread apThread;
    private Handler apHandler;

    private TextView stateView;

    /**
     * Reflects whether the last start attempt succeeded; checkScanBle and onStartCommand only
     * start a scan when it is false.
     */
    private AtomicBoolean leScanning = new AtomicBoolean(false);
    public AtomicBoolean connecting = new AtomicBoolean(false);

    /**
     * Gates storage of newly seen devices in addScanResult and addToScanResults; set true in
     * onCreate and not changed in this class.
     */
    private AtomicBoolean collectEnabled;

    /**
     * Set by stopScanBle and cleared by restartScan; while set, startScanTask returns early, so
     * the 3 s loop cannot restart a stopped scan.
     */
    private AtomicBoolean bleStopped = new AtomicBoolean(false);

    /**
     * Serializes each connect/send round in onStartCommand; closeSocket relies on it being held.
     */
    private ReentrantLock connectLock;
    public Socket socket;
    private boolean macReady;

    private Future<?> readerFuture;
    private AtomicBoolean readerStarted;
    /**
     * Static; set by closeSocket so the next round builds a fresh socket even if the old object
     * still reports connected.
     */
    private static boolean socketClosed;

    private ExecutorService scanExecutor;
    private ExecutorService socketExecutor;
    public BleConnector bleScanHelper;

    private Context appContext;

    private String packetFormat;
    /**
     * True once "{VBOX}" has been written on the current socket; cleared on a write failure or by
     * closeSocket.
     */
    private AtomicBoolean tagSent;
    public AtomicBoolean deviceInfoSent = new AtomicBoolean(false);
    public AtomicBoolean destroyed = new AtomicBoolean(false);
    public AtomicBoolean readerRunning = new AtomicBoolean(false);
    private Intent refreshIntent;
    private long lastClearTime;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * 启动此服务
     */
    @Override
    public void onCreate() {
        // Creates the executors, connector and flags before any thread that uses them starts; all
        // three HandlerThreads share one MessageHandler class and differ only in which message
        // codes are sent to them.
        super.onCreate();
        appContext = getApplicationContext();
        Log.d("bleservice", "启动");
        destroyed.set(false);
        scanExecutor = Executors.newSingleThreadExecutor();

        socketExecutor = Executors.newSingleThreadExecutor();
        bleScanHelper = new BleConnector(MGApp.getInstance());
        collectEnabled = new AtomicBoolean(true);
        tagSent = new AtomicBoolean(false);
        refreshIntent = new Intent();
        refreshIntent.setAction("cn.soldalix.vbox.ACTION_REFRSH_BLE_DATA");
        readerStarted = new AtomicBoolean(false);
        connectLock = new ReentrantLock();

        // 启动环节时，获取设备mac地址
        TaskScheduler.Job job = TaskScheduler.getInstance().newJob();
        job.setTag("BLEServices");
        job.repeat();
        job.setInterval(2L, TimeUnit.SECONDS);
        // Polls every 2 s until a Bluetooth address is available, then cancels itself. The cancel
        // tag must equal the job tag.
        job.setAction(new Action() {
            @Override
            public void run() {
                deviceMac = VBoxDebugFragment.getBluetoothAddress();
                if (deviceMac != null) {
                    macReady = true;
                    TaskScheduler.getInstance().cancel("BLEServices");
                }

            }
        });
        job.start();

        // 启动扫描线程
        scanThread = new HandlerThread("scan_ble_thread");
        scanThread.start();
        scanHandler = new Handler(scanThread.getLooper(), new MessageHandler());
        // checkScanBle reposts message 1 to itself, so this single delayed message starts a 3 s
        // loop that runs for the life of the service.
        scanHandler.sendEmptyMessageDelayed(1, 3000);

        // The hotspot thread exists only on the two device kinds MGApp reports; its first check
        // comes after 30 s and checkWifiAp then reschedules every 3 min.
        if(MGApp.isVx3288Device() || MGApp.isYonghuiDevice()) {
            // 启动ap监测线程
            apThread = new HandlerThread("mApCreateThread");
            apThread.start();
            apHandler = new Handler(apThread.getLooper(), new MessageHandler());
            apHandler.sendEmptyMessageDelayed(4, 30 * 1000);
        }

        // 扫描结果过滤线程
        scanResultThread = new HandlerThread("ScanResultThread");
        scanResultThread.start();
        // Receives message 3 from onLeScan, so all map and list updates run one at a time on this
        // thread instead of on the scan callback thread.
        scanResultHandler = new Handler(scanResultThread.getLooper(), new MessageHandler());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // SocketReader checks destroyed before each read, so its loop stops at the next iteration.
        destroyed.set(true);
        bleStopped.set(false);

        if (scanHandler != null) {
            // Pending messages are removed before the looper quits so no queued check or rescan
            // runs against a dying service.
            scanHandler.removeCallbacksAndMessages(null);
        }

        if (scanThread != null) {
            scanThread.quit();
        }

        if (scanResultHandler != null) {
            scanResultHandler.removeCallbacksAndMessages(null);
        }

        if (scanResultThread != null) {
            scanResultThread.quit();
        }

        if (socket != null) {
            try {
                // Closing the socket also makes a read blocked in SocketReader throw, which ends
                // that reader.
                socket.close();
            } catch (IOException e) {
                Log.d(TAG, "Exception: +++++++++Socket Close Error++++++" + e.getMessage());
            }
        }

        if (scanExecutor != null) {
            // shutdownNow interrupts a running round or reader and drops queued rounds.
            scanExecutor.shutdownNow();
        }

        if (socketExecutor != null) {
            socketExecutor.shutdownNow();
        }
    }



    @Override
    public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi,
                         final byte[] bytes) {

        if (bluetoothDevice == null) {
            return;
        }
        String deviceName = bluetoothDevice.getName();
        if (StringUtils.isEmpty(deviceName)) {
            return;
        }

        boolean band = deviceName.startsWith("VBand");
        boolean badge = deviceName.startsWith("VBadge");
        deviceName.startsWith("wozuil");

        if (band || badge) {

            String mac = bluetoothDevice.getAddress();

            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = new Object[]{band, badge, deviceName, mac, rssi, bytes};

            if (null != scanResultHandler) {
                scanResultHandler.sendMessage(msg);
            }
        }
    }

    /**
     * One callback serves three handlers; codes 1 (network check and scan loop) and 2 (forced
     * rescan) arrive on the scan thread, 3 (scan result) on the result thread, and 4 (hotspot
     * check) on the hotspot thread.
     */
    private class MessageHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    checkScanBle();
                    break;
                case 2:
                    startScanTask();
                    AppLogger.logInfo("BLEServices", "rescanBle");
                    break;
                case 3:
                    handleScanResult(msg);
                    break;

                case 4:
                    checkWifiAp(msg);
                    break;
                default:
                    break;
            }
            return true;
        }

    }

    /**
     * Rescheduling comes first, so every early return still keeps the 3 min cycle running. The
     * hotspot is turned on when the Ethernet IP is empty or no school id is stored, and off
     * otherwise, but only while there is no active network or the active one is Ethernet; each
     * change is followed by a delayed web server restart.
     */
    private void checkWifiAp(Message msg) {
        // 3分钟做一次检查
        apHandler.sendEmptyMessageDelayed(4, 3 * 60 * 1000);

        if(! app.base.core.AppPreferences.isApServer(this)) {
            return;
        }

        if (MGApp.getInstance().ipSettingsHelper != null) {
            IIPSettingsRemoteService iipSettingsRemoteService = MGApp.getInstance().ipSettingsHelper.getIIPSettingsRemoteService();
            if (iipSettingsRemoteService == null) {
                Log.e(TAG, "iipSettingsRemoteService == null ");
                return;
            }
            ConnectivityManager conn = (ConnectivityManager)MGApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conn.getActiveNetworkInfo();
            // A null NetworkInfo means no active network at all, which is treated the same as
            // Ethernet.
            if (info == null || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                try {
                    IpConfigurationInfo ipConfigurationInfo = iipSettingsRemoteService.getIpConfigurationInfo();
                    if ((ipConfigurationInfo != null && StringUtils.isEmpty(ipConfigurationInfo.ip)) || StringUtils.isEmpty(AppPreferences.getVboxSchoolId(getApplicationContext()))) {

                        // 为了打开AP功能, 设置wifi名称可密码
                        if(!AppPreferences.getVxAp(getApplicationContext())) {
                            String clientId = MGApp.getClientId(getApplicationContext());
                            boolean flag = iipSettingsRemoteService.settingWifiAp("VBOX-AP@" + clientId, "AP_PASSWORD_PREFIX" + clientId.substring(clientId.length() - 2));
                            AppPreferences.setVxAp(getApplicationContext(), true);
                            Log.i("ApHelper", "settingWifiAp " + flag);
                        }

                        if(!ApHelper.isApEnabled()) {
                            ApHelper.setApEnabled(true);
                            restartWebServer();
                        }
                        Log.i("ApHelper", "WifiApEnabled");
                    } else {
                        if(ApHelper.isApEnabled()) {
                            ApHelper.setApEnabled(false);
                            restartWebServer();
                        }
                        Log.i("ApHelper", "WifiApUnEnabled");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the tag at most once per connection. On IOException the flag is cleared so the next
     * round retries, and the exception is not rethrown, so callers go on to send data.
     */
    private void sendTagToSocket(String tag, Socket socket) {
        try {
            if (!tagSent.get()) {
                Log.i(TAG, "sendTag");
                OutputStream os = socket.getOutputStream();
                os.write(tag.getBytes());
                os.flush();
                tagSent.set(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            tagSent.set(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (bleScanHelper == null) {
            return START_STICKY;
        }

        scanExecutor.submit(new Runnable() {
            @Override
            public void run() {
                connectLock.lock();
                if (deviceMac == null) {
                    deviceMac = VBoxDebugFragment.getBluetoothAddress();
                }

                sendRefreshBroadcast();

                if (!leScanning.get()) {
                    startScanTask();
                }

                try {

                    Log.i(TAG, "mIP is :" + serverIp);
                    // A new connection is made when there is no socket, it is not connected,
                    // closeSocket marked it closed, or the tag never went out on it.
                    if (socket == null || !socket.isConnected() || socketClosed
                            || !tagSent.get()) {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException e) {

                            }

                            Log.i(TAG, "close" + serverIp);
                        }
                        socket = new Socket();
                        // Connect waits up to 5000 ms; a timeout lands in the
                        // SocketTimeoutException branch below.
                        socket.connect(new InetSocketAddress(serverIp, serverPort),
                                5000);

                        if (null != socket && socket.isConnected()) {
                            socketClosed = false;
                            sendTagToSocket("{VBOX}", socket);
                            //发送一次数据
                            sendDeviceInfo();
                            if (socketExecutor != null) {
                                // The old socket was closed above, so its reader's blocked read
                                // fails and frees the single socketExecutor thread for the new
                                // reader.
                                if (null != readerFuture && !readerFuture.isCancelled()) {
                                    readerFuture.cancel(true);
                                }
                                readerRunning.set(false);
                                readerFuture = socketExecutor.submit(new SocketReader(socket));
                            }
                        }
                    }

                    // Device data goes out on every round, whether the connection is new or
                    // reused.
                    sendDeviceData();
                } catch (SocketTimeoutException e) {
                    Message msg = Message.obtain();
                    msg.what = 1000;
                    DeviceController.getInstance().sendMessage(msg);

                    closeSocket();
                    Log.d(TAG, "SocketTimeoutException: " + e.getMessage() + "mIP :" + serverIp);
                } catch (IOException e) {
                    closeSocket();
                    Log.d(TAG, "IOException: ++++++++++连接失败++++++" + e.getMessage() + "mIP :" + serverIp);
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.what = 1000;
                    DeviceController.getInstance().sendMessage(msg);
                    closeSocket();
                    Log.d(TAG, "Exception: +++++++++Unknow Error++++++" + e.getMessage() + "mIP :" + serverIp);
                } finally {
                    connectLock.unlock();
                }
            }
        });
        return START_STICKY;

    }

    /**
     * Builds a full record with the data, short and long frames; hitCount starts at 1. The device
     * is returned even when collection is off, so updateDevice can set its type on an object that
     * was never stored.
     */
    private BleDevice addScanResult(String deviceName, String mac, int rssi, byte[] data) {
        BleDevice device = new BleDevice();
        device.deviceName = deviceName;
        device.rssi = rssi;
        device.mac = mac;
        device.data = BleConnector.extractFrameSegment(data);
        device.heartRateData = BleConnector.extractShortFrame(data);
        device.recentHeartRateData = BleConnector.extractLongFrame(data);
        device.time = System.currentTimeMillis();
        device.hitCount++;

        if (collectEnabled.get()) {
            // resetDevices passes false, so this only bumps clearCount and does not empty the
            // list.
            resetDevices();
            deviceMap.put(mac, device);
            deviceList.add(device);
        }
        return device;
    }

    /**
     * Keeps three views of one advertisement. For example, the first "VBand" advert from a MAC
     * creates entries in deviceMap, scanResultMap and recentDeviceMap, each with hitCount 1; the
     * second updates the first two to hitCount 2 and leaves the recent entry unchanged.
     */
    private void updateDevice(boolean band, boolean badge,
                              String deviceName, String mac, int rssi, byte[] data) {
        if (band) {
            bandMacs.add(mac);
        }

        if(badge) {
            badgeMacs.add(mac);
        }

        if (deviceMap.get(mac) == null) {
            BleDevice dev = addScanResult(deviceName, mac, rssi, data);
            // Type 0 marks a band and 2 anything else, which after onLeScan's filter means a
            // badge.
            dev.type = band ? 0 : 2;
        } else {
            BleDevice dev = deviceMap.get(mac);
            if (dev != null) {
                dev.rssi = rssi;
                dev.data = BleConnector.extractFrameSegment(data);
                dev.heartRateData = BleConnector.extractShortFrame(data);
                dev.recentHeartRateData = BleConnector.extractLongFrame(data);
                dev.type = band ? 0 : 2;
                dev.time = System.currentTimeMillis();
                dev.hitCount++;
            }

        }

        if (scanResultMap.get(mac) == null) {
            addToScanResults(deviceName, mac, rssi, data);
        } else {
            BleDevice dev = scanResultMap.get(mac);
            if (dev != null) {
                dev.rssi = rssi;
                dev.data = BleConnector.extractFrameSegment(data);
                dev.time = System.currentTimeMillis();
                dev.hitCount++;
            }
        }

        if (band && recentDeviceMap.get(mac) == null) {
            addToRecentMap(deviceName, mac, rssi, data);
        }
    }

    /**
     * Expects socket to be non-null, which onStartCommand ensures before calling. The whole
     * deviceList is serialized each round and sent as "{BLE&n}" followed by the JSON, where n is
     * the body length in bytes: a 120-byte body gives the header "{BLE&120}". An empty list sends
     * nothing after the tag and info.
     */
    private void sendDeviceData() throws IOException {
        Log.i(TAG, "sendData");
        sendTagToSocket("{VBOX}", socket);
        if (!deviceInfoSent.get()) {
            sendDeviceInfo();
        }
        OutputStream os = socket.getOutputStream();
        if (null != deviceList && !deviceList.isEmpty()) {
            packetFormat = "{BLE&%d}";
            byte[] deviceBytes = GsonUtils.getGson().toJson(deviceList).getBytes();
            packetFormat = String.format(packetFormat, deviceBytes.length);
            byte[] spliceBytes = concatBytes(packetFormat.getBytes(), deviceBytes);
            os.write(spliceBytes);
            os.flush();
            // Local listeners receive the exact bytes written, header included.
            broadcastSendSuccess(spliceBytes);
        }

    }

    private void broadcastSendSuccess(byte[] text) {
        Intent intent = new Intent();
        intent.setAction("cn.soldalix.vbox.ACTION_SEND_DATA_SUCCESS");
        intent.putExtra("text", text);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    @SuppressLint("HardwareIds")
    private void sendDeviceInfo() throws IOException {
        Log.i(TAG, "sendDeviceInfoData");
        OutputStream os = socket.getOutputStream();
        String client_id = MGApp.getClientId(null);
        String uuid = MGApp.findClientId(MGApp.getInstance());
        bleScanHelper.initialize(this);
        String mac = VBoxDebugFragment.getBluetoothAddress();
        if (mac != null) {
            packetFormat = "{QR&%d}";
            String tag = "VBox";
            JSONObject json = new JSONObject();
            try {
                json.put("clientId", client_id);
                json.put("uuid", uuid);
                json.put("mac", mac);
                json.put("type", "9");
                json.put("name", tag);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            byte[] deviceBytes = json.toString().getBytes();
            packetFormat = String.format(packetFormat, deviceBytes.length);
            byte[] spliceBytes = concatBytes(packetFormat.getBytes(), deviceBytes);
            os.write(spliceBytes);
            os.flush();
            deviceInfoSent.set(true);
        }
    }

    // 只在持有connectLock时调用，解锁由调用方的finally完成
    private void closeSocket() {
        if (null != socket) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.d(TAG, "Exception: +++++++++Socket Close Error++++++" + e.getMessage());
            }
        }
        socket = null;
        socketClosed = true;
        tagSent.set(false);
        deviceInfoSent.set(false);
    }


    /**
     * Casts the Object[] in the order onLeScan built it; the boxed rssi and flags are unboxed for
     * updateDevice.
     */
    private void handleScanResult(Message msg) {
        Object[] obj = (Object[]) msg.obj;
        updateDevice((Boolean) obj[0], (Boolean) obj[1], (String) obj[2], (String) obj[3], (Integer) obj[4], (byte[]) obj[5]);
    }

    private void addToScanResults(String deviceName, String mac, int rssi, byte[] data) {
        BleDevice device = new BleDevice();
        device.deviceName = deviceName;
        device.rssi = rssi;
        device.mac = mac;
        device.data = BleConnector.extractFrameSegment(data);
        device.time = System.currentTimeMillis();
        device.hitCount++;

        if (collectEnabled.get()) {
            // Once the list has more than 500 entries, both map and list are emptied before the
            // new device is added: with 501 entries, the next new MAC leaves one.
            if (scanResultList.size() > 500) {
                clearScanResults();
            }
            scanResultMap.put(mac, device);
            scanResultList.add(device);
        }
    }

    private void addToRecentMap(String deviceName, String mac, int rssi, byte[] data) {
        BleDevice device = new BleDevice();
        device.deviceName = deviceName;
        device.rssi = rssi;
        device.mac = mac;
        device.data = BleConnector.extractFrameSegment(data);
        device.time = System.currentTimeMillis();
        device.hitCount++;

        // With more than 200 entries the whole map is cleared: at 201, the next new band MAC
        // leaves one.
        if (recentDeviceMap.size() > 200) {
            recentDeviceMap.clear();
        }
        recentDeviceMap.put(mac, device);
    }

    /**
     * Runs on the scan thread every 3 s: it shows network state, restarts a scan that is not
     * running, then reposts itself.
     */
    private void checkScanBle() {

        Log.i(TAG, "checkScanBle");

        boolean connected = false;
        if (NetUtils.isWifiConnected() || NetUtils.isEthernetConnected() || NetUtils.isMobileConnected()) {
            connected = true;
        }

        if (null != stateView) {
            // The IP address is refreshed only when a connection exists; otherwise the text shows
            // the last value.
            if (connected)
                VBoxDataFragment.updateIpAddress();
            final boolean connected2 = connected;
            // The view is changed through post so the update runs on the view's own thread, not
            // the scan thread.
            stateView.post(new Runnable() {
                @Override
                public void run() {
                    if (null != stateView) {
                        stateView.setTextColor(connected2 ? appContext.getResources().getColor(R.color.bg_title_bar) : appContext.getResources().getColor(R.color.text_warn));
                        stateView.setText(getString(connected2 ? R.string.vbox_network_state_enable : R.string.vbox_network_state_unable, VBoxDataFragment.getIpAddress()));
                    }
                }
            });
        }

        if (!leScanning.get()) {
            startScanTask();
        }

        scanHandler.sendEmptyMessageDelayed(1, 3000);
    }


    private void resetDevices() {
        clearDeviceList(false);
    }

    public void clearScanResults() {
        scanResultMap.clear();
        scanResultList.clear();
    }

    public void setStateView(TextView state) {
        this.stateView = state;

    }

    /**
     * Only delay true clears the list and map and notifies listeners; false only counts the call.
     */
    public void clearDeviceList(boolean delay) {
        clearCount++;

        if (deviceList != null && delay) {
            deviceList.clear();
            deviceMap.clear();
            clearCount = 0;
            AppLogger.debug("BLEServices", "already clear ble list flag= " + delay);
            sendRefreshBroadcast();

        }
    }

    private void sendRefreshBroadcast() {
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(refreshIntent);
    }

    /**
     * A failed start also stops the scan, leaving the scanner idle with leScanning false so the
     * next 3 s check tries again.
     */
    public void scanLeDevice(boolean enable, BluetoothAdapter.LeScanCallback callback) {
        if (scanStopped) {
            Log.e("BLEServices", "scanLeDevice into: mStopScanLeDevice");
            return;
        }
        if (enable) {
            if (bleScanHelper.startScan(callback)) {
                leScanning.set(true);
            } else {
                leScanning.set(false);
                bleScanHelper.stopScan(callback);
            }
        } else {
            leScanning.set(false);
            bleScanHelper.stopScan(callback);
        }
    }

    /**
     * synchronized only covers handing work to the pool; stopping, the 200 ms pause and restarting
     * all run on a pool thread.
     */
    private synchronized void startScanTask() {
        // A scan stopped by stopScanBle stays stopped until restartScan clears the flag.
        if (bleStopped.get()) {
            return;
        }

        ThreadPoolManager.getThreadPool().execute(new BackgroundTask() {
            @Override
            protected void doInBackground() {
                //先关后开
                scanLeDevice(false, BLEServices.this);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                scanLeDevice(true, BLEServices.this);
                // Any pending rescan is replaced by one 5 minutes out, so each start pushes the
                // forced rescan back; without other starts, message 2 restarts the scan every 5
                // minutes.
                if (scanHandler.hasMessages(2)) {
                    scanHandler.removeMessages(2);
                }
                scanHandler.sendEmptyMessageDelayed(2, TimeUnit.MINUTES.toMillis(5));
            }

        });
    }

    /**
     * The restart broadcast is sent 3 s later from the main thread, after the hotspot change has
     * had time to apply.
     */
    private void restartWebServer() {
        MGApp.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MGApp.getInstance().sendBroadcast(new Intent("cn.soldalix.terminal.webserver.restart"));
            }
        }, 3000);
    }

    /**
     * Built on the executor thread in onStartCommand, where it sets readerStarted and hands its
     * socket to DeviceController on the main thread; run then executes on socketExecutor.
     */
    public class SocketReader implements Runnable {

        private Socket socket;

        public SocketReader(Socket socket) {
            this.socket = socket;
            readerStarted.set(true);
            MGApp.postToMain(new Runnable() {
                @Override
                public void run() {
                    DeviceController.getInstance().setSocket(SocketReader.this.socket);
                    Toast.makeText(appContext, "读取服务启动了", Toast.LENGTH_SHORT).show();
                }
            });

        }

        @Override
        public void run() {
            AppLogger.writeInfo("PC_SEND_DATA", "读取服务启动了,stopFlag=" + destroyed.get());
            // The loop ends when the service is destroyed, the stream ends or a read fails (a
            // closed or reset socket fails every read after).
            while (!destroyed.get()) {
                readerRunning.set(true);
                try {
                    InputStream is = socket.getInputStream();
                    // Each read returns at most 1024 bytes, so one reply may arrive as several
                    // DeviceController messages, and the default charset decodes each piece
                    // separately.
                    byte[] buffer = new byte[1024];
                    int lenght = is.read(buffer);
                    String text = null;
                    if (lenght != -1) {
                        text = new String(buffer, 0, lenght);
                        AppLogger.writeInfo("PC_SEND_DATA", text);
                    }
                    // A -1 read means the server closed the stream, and the reader returns at
                    // once.
                    if (text == null) {
                        return;
                    }

                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putString("data", text);
                    message.setData(bundle);
                    message.what = 1;
                    // Each piece goes to DeviceController as message 1 with the text under "data".
                    DeviceController.getInstance().sendMessage(message);
                } catch (IOException e) {
                    AppLogger.reportError("PC_SEND_DATA", "Read Socket err");
                    break;
                }

            }
            readerRunning.set(false);
        }
    }

    /**
     * Returns a new array with b1 first and b2 after: a 9-byte header and a 120-byte body give 129
     * bytes.
     */
    public byte[] concatBytes(byte[] b1, byte[] b2) {
        // 计算长度
        int c = b1.length + b2.length;

        ByteBuffer buffer = ByteBuffer.allocate(c);
        buffer.put(b1);
        buffer.put(b2);

        return buffer.array();
    }

    public void clearRecentRecords() {
        long now = System.currentTimeMillis();
        // lastClearTime is updated on every call, so only a call at least 1 s after the previous
        // one clears: calls at 0, 0.5 and 1.2 s clear on the first only.
        if (now - lastClearTime >= 1000) {
            bandMacs.clear();
            badgeMacs.clear();
            AppLogger.debug("BLEServices", "already clear record ble list ");
        }

        lastClearTime = now;

    }

    /**
     * Returns the live synchronized list, not a copy; a caller iterating it must synchronize on
     * the list.
     */
    public List<BleDevice> getScanResults() {
        return scanResultList;
    }

    private static final String TAG = "BLEServices";

    /**
     * Returns null instead of an empty list when no device is stored.
     */
    public List<BleDevice> getDeviceList() {
        if (null != deviceList && !deviceList.isEmpty()) {
            return deviceList;
        } else {
            return null;
        }
    }

    /**
     * Each call starts a new HandlerThread and registers another receiver for the two actions,
     * then points the socket target back at loopback port 1234.
     */
    public void startTimeTask() {
        HandlerThread timeTaskThread = new HandlerThread("TIMETASK THREAD");
        timeTaskThread.start();

        ReconnectHandler reconnectHandler = new ReconnectHandler(appContext, timeTaskThread.getLooper());
        TimeTaskReceiver receiver = new TimeTaskReceiver(reconnectHandler);
        reconnectHandler.scheduleReconnect();

        IntentFilter filter = new IntentFilter("action_connect_server");
        filter.addAction("action_chang_time");
        appContext.registerReceiver(receiver, filter);
        serverIp = "127.0.0.1";
        serverPort = 1234;

        reconnectHandler.startBleService();
    }

    /**
     * Clears the stop flag, drops any pending check so only one 3 s loop runs, then starts a scan
     * and restarts the loop.
     */
    public void restartScan() {
        bleStopped.set(false);
        if (scanHandler.hasMessages(1)) {
            scanHandler.removeMessages(1);
        }
        startScanTask();
        scanHandler.sendEmptyMessageDelayed(1, 3000);
    }

    /**
     * The flag is set before stopping, so the 3 s checks that keep arriving find startScanTask
     * returning early and the scan stays off until restartScan.
     */
    public void stopScanBle() {
        bleStopped.set(true);
        leScanning.set(false);
        bleScanHelper.stopScan(this);
        Log.w("BLEServices", "BraceletMsgSyncService##stopScanBle");
    }
}
