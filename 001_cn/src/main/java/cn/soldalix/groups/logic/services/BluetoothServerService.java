/*
 * Runs a Bluetooth LE peripheral that lets a nearby client read and change this device's IP
 * settings, ask for the app version, start an update check or trigger a reboot. onCreate waits 3
 * s, prepares the adapter with initBluetooth, then starts a job that calls startAdvertising every
 * 5 s while serviceAdded is false. A successful advertisement calls initGattServices, which opens
 * the GATT server and adds one primary service with four characteristics. onServiceAdded then sets
 * serviceAdded and cancels the job. Client requests arrive in gattServerCallback and are queued on
 * one single-thread executor, and results go back as notifications to connectedDevice, which the
 * callbacks keep updating.
 */
package cn.soldalix.groups.logic.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.NetUtils;
import cn.soldalix.groups.utils.qrcode.TaskExecutor;
import cn.soldalix.groups.utils.qrcode.TaskScheduler;
import cn.soldalix.groups.utils.task.callback.Action;
import cn.soldalix.settings.ip.IIPSettingsRemoteService;
import cn.soldalix.settings.ip.IPSettingsHelper;
import cn.soldalix.settings.ip.IpConfigurationInfo;
import cn.soldalix.vbox.main.VBoxDebugFragment;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.M)
public class BluetoothServerService extends Service {
    /**
     * These fixed UUIDs name the primary service, which is placed in the scan response, and its
     * four characteristics; a client has to use these exact values to find them, and the callbacks
     * route each request by comparing against them.
     */
    private final UUID serviceUuid = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    private final UUID readUuid = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");
    private final UUID versionUuid = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");
    private final UUID writeUuid = UUID.fromString("0000ffa3-0000-1000-8000-00805f9b34fb");
    private final UUID rebootUuid = UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb");

    /**
     * Holds the callback from the latest startAdvertising call; its success is what opens the GATT
     * server.
     */
    private AdvertiseCallback advertiseCallback;
    /**
     * Stays null until advertising has succeeded once, and every callback below dereferences it,
     * so requests can only be served after initGattServices has run.
     */
    private BluetoothGattServer gattServer;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The device that gets read and write notifications; it is null until the first connection
     * change or write, and it is overwritten on every state change, so after a disconnect it still
     * points at the last device.
     */
    private BluetoothDevice connectedDevice;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic versionCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic rebootCharacteristic;

    /**
     * Only the most recently submitted callback task is kept here, so onDestroy can interrupt that
     * one task and no earlier ones.
     */
    private Future<?> pendingTask;
    /**
     * One worker thread runs all request tasks one at a time in submission order, so the 2 s wait
     * after an IP change also delays any read, version or reboot request queued behind it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set true only by a successful onServiceAdded and set false again when advertising fails; the
     * retry job in onCreate checks it before each attempt.
     */
    private boolean serviceAdded = false;

    private BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onCharacteristicReadRequest(final BluetoothDevice device, final int requestId, final int offset, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            Log.i("BluetoothServerService", String.format("3.1.  onCharacteristicReadRequest：device name = %s, address = %s", device.getName(), device.getAddress()));
            Log.i("BluetoothServerService", String.format("3.1.  onCharacteristicReadRequest：requestId = %s, offset = %s", requestId, offset));
            // The whole read is answered on the executor and only for the read characteristic; if
            // the settings helper, its remote service or the returned info is null, no response is
            // sent at all.
            pendingTask = executor.submit(new Runnable() {
                @Override
                public void run() {
                    final UUID uuid = characteristic.getUuid();
                    if (readUuid.equals(uuid)) {
                        IPSettingsHelper mIPSettingsHelper = MGApp.getInstance().ipSettingsHelper;
                        if (mIPSettingsHelper == null) {
                            return;
                        }
                        IIPSettingsRemoteService mIPSettingsRemoteService = mIPSettingsHelper.getIIPSettingsRemoteService();
                        if (mIPSettingsRemoteService == null) {
                            Log.e("BluetoothServerService", "iipSettingsRemoteService == null ");
                            return;
                        }
                        IpConfigurationInfo ipConfigurationInfo = null;
                        try {
                            ipConfigurationInfo = mIPSettingsRemoteService.getIpConfigurationInfo();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        if (ipConfigurationInfo != null) {
                            Log.i("BluetoothServerService", "ipConfigurationInfo: " + ipConfigurationInfo);
                            // sendReadMessage stores the configuration bytes in readCharacteristic
                            // and notifies connectedDevice; the response that follows returns
                            // whatever value the requested characteristic holds.
                            sendReadMessage(ipConfigurationInfo.getBluetoothData());

                            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
                        }
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWriteRequest(final BluetoothDevice device, final int requestId,
                                                 final BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
                                                 final int offset, final byte[] value) {
            Log.i("BluetoothServerService", String.format("3.3. onCharacteristicWriteRequest：device name = %s, address = %s", device.getName(), device.getAddress()));
            // The write is acknowledged at once with the characteristic's current value, before
            // the command has run; a second response is sent at the end of the queued task.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());

            // The UUID is read here on the callback thread and captured for the task, which later
            // routes on it.
            final UUID uuid = characteristic.getUuid();

            pendingTask = executor.submit(new Runnable() {
                @Override
                public void run() {
                    if (writeUuid.equals(uuid)) {
                        // IP commands go to onClientDataReceived, which queues yet another task on
                        // the same single-thread executor, so the IP change starts only after this
                        // task and its final response have finished.
                        onClientDataReceived(value, device, requestId, characteristic);
                    } else if (versionUuid.equals(uuid)) {
                        if (value.length > 0) {
                            // Masking with 0xFF gives the first byte as 0–255, so a byte of 0xFF
                            // reads as 255 and not -1; only 0 and 1 do anything, and an empty
                            // write is ignored.
                            int command = value[0] & 0xFF;
                            if (command == 0) {
                                try {
                                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                                    // The version is notified as text, for example versionName
                                    // "1.2" with versionCode 12 becomes "1.2,12".
                                    versionCharacteristic.setValue(packageInfo.versionName + "," + packageInfo.versionCode);
                                    gattServer.notifyCharacteristicChanged(device, versionCharacteristic, false);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else if (command == 1) {
                                // Command 1 only starts the update service with the check action
                                // and replies "0" at once; the client is not told the outcome of
                                // the check.
                                Intent intent = new Intent(BluetoothServerService.this, VBoxVersionUpdateServer.class);
                                intent.setAction("cn.soldalix.vbox.action.CHECK_VERSION_UPDATE");
                                startService(intent);

                                versionCharacteristic.setValue("0");
                                gattServer.notifyCharacteristicChanged(device, versionCharacteristic, false);
                            }
                        }
                    } else if (rebootUuid.equals(uuid)) {
                        if (value.length > 0) {
                            int command = value[0] & 0xFF;
                            if (command == 0) {
                                // The "0" notification is queued before the reboot call, so the
                                // client has a chance to get its answer before the device goes
                                // down.
                                rebootCharacteristic.setValue("0");
                                gattServer.notifyCharacteristicChanged(device, rebootCharacteristic, false);

                                RebootService.reboot(getApplicationContext(), true);
                            }
                        }
                    }

                    // Runs for every write, whichever characteristic matched, and sends the value
                    // the characteristic holds once the command has run.
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
                }
            });
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            Log.i("BluetoothServerService", String.format("5.onNotificationSent：device name = %s, address = %s", device.getName(), device.getAddress()));
            Log.i("BluetoothServerService", String.format("5.onNotificationSent：status = %s", status));
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            Log.i("BluetoothServerService", String.format("3.1. onConnectionStateChange：device name = %s, address = %s", device.getName(), device.getAddress()));
            Log.i("BluetoothServerService", String.format("3.1. onConnectionStateChange：status = %s, newState =%s ", status, newState));
            // The shared bleService flag becomes true only for STATE_CONNECTED; every other state,
            // including connecting, clears it.
            if (MGApp.getInstance().bleService != null) {
                MGApp.getInstance().bleService.bluetoothConnected = (newState == BluetoothProfile.STATE_CONNECTED);
            }

            // Stored on every state change, disconnects included, so notifications keep targeting
            // the last device seen.
            connectedDevice = device;
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);
            Log.i("BluetoothServerService", String.format("3.1. onServiceAdded：status = %s", status));
            // Only a successful add stops the retries: the tag passed to cancel must match the one
            // set on the job in onCreate. On failure the job keeps calling startAdvertising, and
            // each success opens a new server.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothServerService.this.serviceAdded = true;

                TaskScheduler.getInstance().cancel("BluetoothServerService");
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            Log.i("BluetoothServerService", String.format("onDescriptorReadRequest：device name = %s, address = %s", device.getName(), device.getAddress()));
            Log.i("BluetoothServerService", String.format("onDescriptorReadRequest：requestId = %s", requestId));
            // Every descriptor read succeeds with no value, whichever descriptor was asked for.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            Log.i("BluetoothServerService", String.format("3.2. onDescriptorWriteRequest：device name = %s, address = %s", device.getName(), device.getAddress()));
            // The written value is echoed back and not stored, so there is no per-client
            // subscription state; notifications go to connectedDevice either way.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            super.onExecuteWrite(device, requestId, execute);
            Log.i("BluetoothServerService", String.format("onExecuteWrite：requestId = %s", requestId));
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            super.onMtuChanged(device, mtu);
            Log.i("BluetoothServerService", String.format("onMtuChanged：mtu = %s", mtu));
        }

    };

    /**
     * Puts the given bytes into the read characteristic and notifies connectedDevice; with no
     * device seen yet, the value is set but nobody is told.
     */
    private void sendReadMessage(byte... datas) {
        Log.i("BluetoothServerService", "sendReadCharacteristicMessage datas: " + Arrays.toString(datas));
        readCharacteristic.setValue(datas);
        if (connectedDevice != null) {
            gattServer.notifyCharacteristicChanged(connectedDevice, readCharacteristic, false);
        }
    }

    /**
     * Applies an IP command from the first byte: the DHCP path builds a configuration from the
     * command alone, and the static path needs exactly 18 bytes. Both then wait 2 s, ping the
     * server and notify one byte on the write characteristic, 0 if it was reachable and 1 if not.
     */
    private void onClientDataReceived(final byte[] data, final BluetoothDevice device, final int requestId, final BluetoothGattCharacteristic characteristic) {
        Log.i("BluetoothServerService", String.format("3.4. onResponseToClient：device name = %s, address = %s", device.getName(), device.getAddress()));
        Log.i("BluetoothServerService", String.format("3.4. onResponseToClient：requestId = %s", requestId));
        Log.i("BluetoothServerService", "3.4. 收到:" + new String(data));

        // The writer becomes the notification target, so the ping result goes back to the device
        // that sent the command.
        connectedDevice = device;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (data.length > 0) {
                    int command = data[0] & 0xFF;

                    // The command byte is matched against enum ordinals, so reordering the
                    // IpAssignment constants would change which byte means DHCP or static.
                    if (command == IpConfigurationInfo.IpAssignment.DHCP.ordinal()) {
                        IpConfigurationInfo ipConfigurationInfo = new IpConfigurationInfo(command);
                        Log.i("BluetoothServerService", "set ip dhcp " + ipConfigurationInfo);
                        if (MGApp.getInstance().ipSettingsHelper == null) {
                            Log.e("BluetoothServerService", "mIPSettingsHelper == null ");
                            return;
                        }
                        IIPSettingsRemoteService mIPSettingsRemoteService = MGApp.getInstance().ipSettingsHelper.getIIPSettingsRemoteService();
                        if (mIPSettingsRemoteService == null) {
                            Log.e("BluetoothServerService", "iipSettingsRemoteService == null ");
                            return;
                        }
                        try {
                            mIPSettingsRemoteService.setIpConfigurationInfo(ipConfigurationInfo);

                            try {
                                // The pause gives the new configuration time to take effect before
                                // the ping; an interruption just ends the wait early.
                                Thread.sleep(2000l);
                            } catch (InterruptedException e) {
                            }
                            boolean reachable = NetUtils.pingServer();
                            Log.i("BluetoothServerService", "reachable: " + reachable);
                            // A RemoteException from setIpConfigurationInfo jumps past this line,
                            // so in the DHCP path a failed apply sends the client no result.
                            sendWriteMessage(reachable ? (byte) 0 : 1);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else if (command == IpConfigurationInfo.IpAssignment.STATIC.ordinal()) {
                        // command byte, ip (4), prefix length (1), then three more 4-byte addresses
                        if (data.length == 18) {
                            String ip = String.format("%s.%s.%s.%s", data[1] & 0xFF, data[2] & 0xFF, data[3] & 0xFF, data[4] & 0xFF);
                            // The prefix length is a single byte written as decimal text, for
                            // example 24 becomes "24".
                            String prefixLength = String.valueOf(data[5] & 0xFF);
                            String netmask = String.format("%s.%s.%s.%s", data[6] & 0xFF, data[7] & 0xFF, data[8] & 0xFF, data[9] & 0xFF);
                            String gw = String.format("%s.%s.%s.%s", data[10] & 0xFF, data[11] & 0xFF, data[12] & 0xFF, data[13] & 0xFF);
                            String dns = String.format("%s.%s.%s.%s", data[14] & 0xFF, data[15] & 0xFF, data[16] & 0xFF, data[17] & 0xFF);

                            IpConfigurationInfo ipConfigurationInfo = new IpConfigurationInfo(0, command, ip, prefixLength, netmask, gw, dns);
                            Log.i("BluetoothServerService", "set ip static " + ipConfigurationInfo);
                            if (MGApp.getInstance().ipSettingsHelper == null) {
                                Log.e("BluetoothServerService", "mIPSettingsHelper == null ");
                                return;
                            }

                            IIPSettingsRemoteService mIPSettingsRemoteService = MGApp.getInstance().ipSettingsHelper.getIIPSettingsRemoteService();
                            if (mIPSettingsRemoteService == null) {
                                Log.e("BluetoothServerService", "iipSettingsRemoteService == null ");
                                return;
                            }
                            try {
                                // Unlike the DHCP path, a RemoteException here is only logged, and
                                // the ping and notification below still run.
                                mIPSettingsRemoteService.setIpConfigurationInfo(ipConfigurationInfo);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            try {
                                // The outer catch covers the ping and the notification, so a
                                // failure in either is logged and the worker thread moves on to
                                // the next task.
                                try {
                                    Thread.sleep(2000l);
                                } catch (InterruptedException e) {
                                }

                                boolean reachable = NetUtils.pingServer();
                                Log.i("BluetoothServerService", "reachable: " + reachable);
                                sendWriteMessage(reachable ? (byte) 0 : 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Advertises at low latency and high power with no timeout, as connectable, so it runs until
     * stopped. The main packet carries the device name and transmit power, while the service UUID
     * appears only in the scan response.
     */
    private void startAdvertising() {
        AdvertiseSettings advertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setTimeout(0)
                .setConnectable(true)
                .build();

        AdvertiseData advertiseData = new AdvertiseData.Builder().setIncludeDeviceName(true).setIncludeTxPowerLevel(true).build();
        AdvertiseData scanResponseData = new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(serviceUuid)).setIncludeTxPowerLevel(true).build();
        // A new callback is made on every retry; success opens and fills the GATT server, and
        // failure clears serviceAdded so the next run of the job tries again.
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                Log.i("BluetoothServerService", "1. BLE advertisement added successfully");
                initGattServices();
            }

            @Override
            public void onStartFailure(int errorCode) {
                Log.i("BluetoothServerService", "1. Failed to add BLE advertisement, reason: " + errorCode);
                serviceAdded = false;
            }
        };

        // getBluetoothLeAdvertiser returns null while the adapter is off or LE advertising is
        // unsupported; then this attempt does nothing and the job retries 5 s later.
        BluetoothLeAdvertiser mBluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        if (mBluetoothLeAdvertiser != null) {
            if (advertiseCallback != null) {
                mBluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
            }

            mBluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData, scanResponseData, advertiseCallback);
            Log.i("BluetoothServerService", "startAdvertising ");
        }
    }

    /**
     * Same pattern as sendReadMessage, but for the write characteristic, which carries the 0/1
     * reachability result of an IP command.
     */
    private void sendWriteMessage(byte... datas) {
        Log.i("BluetoothServerService", "sendWriteCharacteristicMessage datas: " + Arrays.toString(datas));
        writeCharacteristic.setValue(datas);
        if (connectedDevice != null) {
            gattServer.notifyCharacteristicChanged(connectedDevice, writeCharacteristic, false);
        }
    }

    /**
     * Opens a GATT server bound to gattServerCallback and builds the primary service. The read
     * characteristic is read-only; the version, write and reboot characteristics take writes and
     * send notifications. addService completes asynchronously and reports back through
     * onServiceAdded. Each call replaces gattServer and all four characteristic fields.
     */
    private void initGattServices() {
        gattServer = bluetoothManager.openGattServer(this, gattServerCallback);
        final BluetoothGattService bluetoothGattService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        readCharacteristic = new BluetoothGattCharacteristic(readUuid,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        bluetoothGattService.addCharacteristic(readCharacteristic);

        versionCharacteristic = new BluetoothGattCharacteristic(versionUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        bluetoothGattService.addCharacteristic(versionCharacteristic);

        writeCharacteristic = new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        bluetoothGattService.addCharacteristic(writeCharacteristic);

        rebootCharacteristic = new BluetoothGattCharacteristic(rebootUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        bluetoothGattService.addCharacteristic(rebootCharacteristic);

        // Adding the service is asynchronous; serviceAdded stays false until onServiceAdded
        // reports success.
        gattServer.addService(bluetoothGattService);
        Log.i("BluetoothServerService", "2. initServices ok");
    }

    /**
     * Checks the platform's LE feature flag; onCreate uses it to decide whether to start
     * advertising at all.
     */
    public boolean isBleSupported() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 初始化蓝牙服务器
     *
     * @param mContext context
     * @return 是否初始化完成
     */
    public boolean initBluetooth(Context mContext) {
        // The manager is looked up once and cached, while the adapter is fetched again on every
        // call.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.i("BluetoothServerService", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.i("BluetoothServerService", "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // enable() only asks for the adapter to turn on and does not wait, and its result is not
        // checked; the 5 s advertising retries cover the time until the radio is up.
        bluetoothAdapter.enable();
        String bluetoothName = bluetoothAdapter.getName();
        // The address is only used in the log line below.
        String blueooth = VBoxDebugFragment.getBluetoothAddress();

        // The adapter is renamed to the client id when the two differ, and startAdvertising
        // includes the device name, so scanners see the client id.
        String clientId = MGApp.getClientId(null);
        if (!clientId.equals(bluetoothName)) {
            bluetoothAdapter.setName(clientId);
        }

        Log.i("BluetoothServerService", "bluetooth name =" + bluetoothAdapter.getName() + " address =" + blueooth);
        return true;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound, so all of its work is
        // driven by its own callbacks.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The setup runs on the main handler 3000 ms after creation; the return value of
        // initBluetooth is not checked before the BLE feature test.
        TaskExecutor.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initBluetooth(BluetoothServerService.this);
                if (!isBleSupported()) {
                    Log.i("BluetoothServerService", "Unable to Support BLE.");
                    return;
                }

                // retry advertising every 5 seconds until the GATT service has been added
                TaskScheduler.Job job = TaskScheduler.getInstance().newJob();
                // This tag has to match the one onServiceAdded cancels, or advertising would keep
                // retrying after the service is added.
                job.setTag("BluetoothServerService");
                job.repeat();
                job.setInterval(5, TimeUnit.SECONDS);
                job.setAction(new Action() {
                    @Override
                    public void run() {
                        if (!serviceAdded) {
                            startAdvertising();
                        }
                    }
                });
                job.start();
            }
        }, 3000l);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed, which runs onCreate
        // and the whole advertising setup again; the intent itself is ignored.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the last submitted task is interrupted; tasks queued before it are left to run.
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
    }
}
