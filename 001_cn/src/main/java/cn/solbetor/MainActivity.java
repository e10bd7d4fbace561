/*
 * Runs a service console screen that receives JSON commands and drives Wi-Fi, Bluetooth and relay
 * switches from them. Buttons open a loopback client socket and write canned command JSON to it. A
 * Handler takes messages from elsewhere: message 1 stores the peer socket and parses its JSON
 * through processJson, which branches on each command's type. Other message codes flip switches
 * through the SDK connection, write result JSON back to the stored socket, or write to a GATT
 * characteristic. Two pieces of state must be set first: localSocket by the btn button before btn2
 * or btn5, and serverSocket by message 1 before replies 7 and 8.
 */
package cn.solbetor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.data.SocketMessage;
import cn.soldalix.groups.ui.base.MGBaseActivity;
import cn.soldalix.groups.utils.BluetoothUtils;
import cn.soldalix.groups.utils.WifiHelper;
import cn.soldalix.vbox.R;
import cn.solbetor.bluetooth.BleManager;
import cn.solbetor.bluetooth.DeviceController;
import cn.solbetor.model.DeviceState;
import cn.solbetor.service.VBoxService;

import com.dallarex.axablesdk.operation.AXABleConnection;
import com.dallarex.axablesdk.operation.AXABleConnectionImp;
import com.dallarex.axablesdk.scan.AXABleClientImp;
import com.google.gson.Gson;
import com.yc.pedometer.sdk.BluetoothLeService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered in onCreate as the click listener for every button; all view callbacks and the
 * Handler below run on the main thread.
 */
public class MainActivity extends MGBaseActivity implements View.OnClickListener {
    private static final String TAG = "ServerThread";
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BleManager switchController;
    private Context context;
    /**
     * SDK singleton fetched in onCreate; message 3 uses it to switch a relay line on a device
     * chosen by MAC.
     */
    private AXABleConnection bleConnection;
    /**
     * Client socket made by the btn button and connected to loopback port 9000; btn2, btn5 and
     * message 2 read or write through it.
     */
    private Socket localSocket;
    /**
     * Reply target taken from the obj of message 1; it stays null until the first such message
     * arrives.
     */
    private Socket serverSocket;
    /**
     * Picks which canned switch payload btn2 writes and is flipped after each press.
     */
    private boolean lightOn;
    private final static UUID UUID_SERVER = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_CHAR = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Three-thread pool created in onCreate, used to keep blocking socket I/O for btn5 and message
     * 2 off the main thread.
     */
    private ExecutorService executor;
    /**
     * Updated only by the GATT callback; message 9 writes nothing unless this reads connected.
     */
    private int bleState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Insertion-ordered map created in onCreate and handed to BleManager when the first type 5
     * command arrives.
     */
    private Map<String, DeviceState> deviceMap;
    /**
     * Canned type 1 command that btn5 writes to localSocket; a receiver running processJson would
     * route it to openDeviceUi.
     */
    private String json = "{\n" +
            "    \"obj\": [\n" +
            "        {\n" +
            "            \"info\": {\n" +
            "                \"IP\": \"192.168.3.31\",\n" +
            "                \"btn_switch\": 1,\n" +
            "                \"name\": \"VBOXAP\",\n" +
            "                \"password\": \"12345678\",\n" +
            "                \"port\": 1234\n" +
            "            },\n" +
            "            \"type\": 1\n" +
            "        }\n" +
            "    ]\n" +
            "}";
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
     * every case here runs on the main thread.
     */
    Handler handler = new Handler() {
        // One-shot flag: message 8 writes its success reply only once per Handler. It stays false
        // if serverSocket is null or the write throws, so a later 8 tries again.
        private boolean type4Sent;

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // The socket is stored before the data check, so a message without a data
                    // string still changes the reply target.
                    serverSocket = (Socket) msg.obj;
                    String json = msg.peekData().getString("data");
                    if (json == null) {
                        return;
                    }
                    // The command result is dropped here, and nothing is sent back for message 1
                    // itself.
                    processJson(json);
                }
                break;
                case 2: {
                    // Socket reads block, and Android forbids network I/O on the main thread, so
                    // the read runs on the executor.
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputStream is = localSocket.getInputStream();
                                String text = null;

                                byte[] buf1 = new byte[1024];
                                int len1 = 0;
                                // Reads until the peer closes the stream, keeping only the last
                                // chunk. For example, 1500 bytes arriving as reads of 1024 and 476
                                // leave text holding only the final 476 bytes, decoded with the
                                // platform default charset.
                                while ((len1 = is.read(buf1)) != -1) {
                                    text = new String(buf1, 0, len1);
                                }
                                final String finalText = text;
                                // A Toast has to be shown on the UI thread, hence the hop back.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivity.this, "text" + finalText, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
                case 3: {
                    // obj must be a DeviceDetail. A btn_switch of 0 turns the line off and any
                    // other value turns it on.
                    SocketMessage.DeviceCommand.DeviceDetail obj = (SocketMessage.DeviceCommand.DeviceDetail) msg.obj;
                    Integer btnSwitch = obj.btn_switch;
                    Integer line = obj.line;
                    Log.d(TAG, "handleMessage: btn_switch" + btnSwitch);
                    if (btnSwitch == 0) {
                        // The MAC is upper-cased before the SDK call, so lowercase hex digits such
                        // as ce become CE.
                        bleConnection.turnOffTheSwitch(obj.mac.toUpperCase(), line);
                    } else {
                        bleConnection.turnOnTheSwitch(obj.mac.toUpperCase(), line);
                    }
                    Toast.makeText(MGApp.getInstance(), "开关===" + btnSwitch, Toast.LENGTH_SHORT).show();
                }
                break;
                case 7: {
                    try {
                        // obj is expected to be an Integer result code, which writeResponse sends
                        // to the peer of message 1 as a type 4 result.
                        writeResponse(serverSocket.getOutputStream(), msg.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 8: {
                    try {
                        // Sends a code 1 result with no type set. Nothing is sent while no peer
                        // socket is known, and nothing after the first success.
                        if (!type4Sent && serverSocket != null) {
                            OutputStream os = serverSocket.getOutputStream();
                            SocketMessage.ResultInfo info = new SocketMessage.ResultInfo();
                            info.code = 1;
                            os.write(new Gson().toJson(info).getBytes());
                            type4Sent = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                break;
                case 9: {
                    // obj must be a BluetoothGattCharacteristic, and the write is skipped unless
                    // the GATT link last reported connected.
                    if (bleState == BluetoothProfile.STATE_CONNECTED) {
                        sendBleCommand((BluetoothGattCharacteristic) msg.obj);
                    }
                }
                break;
            }
        }
    };

    /**
     * Prepares Wi-Fi and starts a scan. When the command carries an IP, it launches a component in
     * another package by explicit class name, with a fragment name plus the ip and port as extras.
     * It always returns 0.
     */
    private Integer openDeviceUi(SocketMessage.DeviceCommand obj) {
        WifiHelper wifiHelper = new WifiHelper(context);
        SocketMessage.DeviceCommand.DeviceDetail info = obj.info;
        String DeviceName = info.name;
        wifiHelper.prepareWifi();
        wifiHelper.startScan();
        if (info.IP != null) {
            Intent intent = new Intent();
            intent.setClassName("cn.soldalix.groups", "cn.soldalix.groups.ui.");
            intent.putExtra("na_zz", "cn.soldalix.vbox.main.ScanBLEFragment");
            intent.putExtra("ip", info.IP);
            intent.putExtra("port", info.port);
            startActivity(intent);
        }
        return 0;
    }

    /**
     * Parses a SocketMessage and walks its command list in order. Types 1 and 5 set result and
     * continue, while types 2 and 3 return at once and skip any later entries. Unknown types are
     * ignored, and null, empty or command-less input returns 0. Example: commands [5, 1] set
     * result to 1 and then to 0, so 0 is returned.
     */
    private Integer processJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return 0;
        }
        Integer result = 0;
        Gson gson = new Gson();
        // Malformed text makes Gson throw, and the exception propagates to the caller.
        SocketMessage msg = gson.fromJson(json, SocketMessage.class);
        List<SocketMessage.DeviceCommand> obj = msg.obj;
        if (obj == null || obj.isEmpty()) {
            return 0;
        }
        for (SocketMessage.DeviceCommand device : obj) {
            switch (device.type) {
                case 1: {
                    result = openDeviceUi(device);
                }
                break;
                case 2: {
                    WifiHelper wifiHelper = new WifiHelper(context);
                    SocketMessage.WlanConfig wlanConfig = device.info.wlan;
                    // Returns whatever WifiHelper.connect reports, and later commands are not
                    // processed.
                    return wifiHelper.connect(wlanConfig.ssid, wlanConfig.password);
                }
                case 3: {
                    // Toggles the adapter: returns 5 after asking to enable it, or 6 after asking
                    // to disable it.
                    initBluetooth(this);
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                        return 5;
                    } else {
                        bluetoothAdapter.disable();
                        return 6;
                    }
                }
                case 5: {
                    // Created lazily once and then reused; it gets the shared deviceMap and this
                    // handler, so it can post messages back here.
                    if (switchController == null) {
                        switchController = new BleManager(this, deviceMap, handler);
                    }
                    switchController.connect(device);
                    result = 1;
                }
                break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Builds a hex string from a c5 prefix, a fixed body and an aa suffix, converts it to bytes,
     * and writes it through the GATT held in the static BluetoothLeService.z field. That field
     * must already hold a connected GATT.
     */
    private void sendBleCommand(BluetoothGattCharacteristic characteristic) {
        String format = "c5";
        String passwd = "323132333435363738";
        String msg = format + passwd + "aa";
        byte[] content = BluetoothUtils.hexStringToBytes(msg);
        characteristic.setValue(content);
        BluetoothLeService.z.writeCharacteristic(characteristic);
    }

    /**
     * Serialises a type 4 result whose code comes from obj. obj must be an Integer, or the cast
     * throws ClassCastException. I/O errors are only printed.
     */
    private void writeResponse(OutputStream os, Object obj) {
        try {
            SocketMessage.ResultInfo type4Info = new SocketMessage.ResultInfo();
            type4Info.type = 4;
            type4Info.code = (Integer) obj;
            os.write(new Gson().toJson(type4Info).getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String stype_switch_on = "{\n" +
            "    \"obj\": [\n" +
            "        {\n" +
            "            \"info\": {\n" +
            "                \"btn_switch\": 1,\n" +
            "                \"line\": 1,\n" +
            "                \"mac\": \"98:07:2D:92:CE:DF\"\n" +
            "            },\n" +
            "            \"type\": 5\n" +
            "        }\n" +
            "    ]\n" +
            "}";
    private String stype_switch_off = "{\n" +
            "    \"obj\": [\n" +
            "        {\n" +
            "            \"info\": {\n" +
            "                \"btn_switch\": 0,\n" +
            "                \"line\": 1,\n" +
            "                \"mac\": \"98:07:2D:92:CE:DF\"\n" +
            "            },\n" +
            "            \"type\": 5\n" +
            "        }\n" +
            "    ]\n" +
            "}";

    /**
     * Any previous GATT in the shared static field is closed before reconnecting, so only one
     * client is held at a time. It connects directly with autoConnect false, and BleGattCallback
     * receives the events.
     */
    private void connectBleDevice() {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice("BB:00:00:08:0B:0E");
        if (BluetoothLeService.z != null) {
            BluetoothLeService.z.close();
        }
        BluetoothLeService.z = device.connectGatt(this, false, new BleGattCallback());

    }

    /**
     * Caches the BluetoothManager after the first call but reads the default adapter on every
     * call. It returns false when either is unavailable, and callers shown here ignore that
     * result.
     */
    public boolean initBluetooth(Context context) {
        String TAG = "ServerThread";
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (bluetoothManager == null) {
            Log.i(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.i(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // btn must be pressed before btn2 or btn5, because those use the socket it creates.
        switch (v.getId()) {
            case R.id.btn: {
                // Each press makes a new socket and replaces the field, so later writes go to the
                // newest connection.
                localSocket = new Socket();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Connects with a 5000 ms timeout, then does one read of up to 1024
                            // bytes. The whole buffer is decoded, so unused trailing zero bytes
                            // appear in the log as NUL characters.
                            localSocket.connect(new InetSocketAddress("127.0.0.1", 9000), 5000);
                            OutputStream os = localSocket.getOutputStream();
                            InputStream is = localSocket.getInputStream();
                            byte[] buffer = new byte[1024];
                            is.read(buffer);
                            Log.d(TAG, "json" + new String(buffer, StandardCharsets.UTF_8));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }).start();
            }
            break;
            case R.id.btn1: {

            }
            break;
            case R.id.btn2: {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OutputStream os = localSocket.getOutputStream();
                            // The payload depends on lightOn at the moment this thread runs, while
                            // the flip below happens on the main thread.
                            os.write((lightOn ? stype_switch_on : stype_switch_off).getBytes());
                            os.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }).start();
                lightOn = !lightOn;
            }
            break;
            case R.id.btn3: {
            }
            break;
            case R.id.btn4: {
            }
            break;
            case R.id.btn5: {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OutputStream os = localSocket.getOutputStream();
                            // Writes the canned type 1 command as bytes in the platform default
                            // charset.
                            os.write(json.getBytes());
                            os.flush();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            break;
            case R.id.btn6: {
                // The adapter must be set before connectBleDevice calls getRemoteDevice on it.
                initBluetooth(this);
                connectBleDevice();
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_main_serv);
        findViewById(R.id.btn).setOnClickListener(this);
        findViewById(R.id.btn1).setOnClickListener(this);
        findViewById(R.id.btn2).setOnClickListener(this);
        findViewById(R.id.btn3).setOnClickListener(this);
        findViewById(R.id.btn4).setOnClickListener(this);
        findViewById(R.id.btn5).setOnClickListener(this);
        findViewById(R.id.btn6).setOnClickListener(this);
        findViewById(R.id.onOrOffLight).setOnClickListener(this);
        findViewById(R.id.btn8).setOnClickListener(this);
        findViewById(R.id.btn9).setOnClickListener(this);
        findViewById(R.id.btn10).setOnClickListener(this);
        // Gets the SDK singletons; the scan client is started with the application context so it
        // does not hold this activity.
        bleConnection = AXABleConnectionImp.getInstance();
        AXABleClientImp.getInstance(getApplicationContext());
        executor = Executors.newFixedThreadPool(3);
        // Creates the map only when it is missing, so the same map is kept once it exists.
        if (deviceMap == null) {
            deviceMap = new LinkedHashMap<>();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops VBoxService when the activity is destroyed.
        Intent intent = new Intent(this, VBoxService.class);
        stopService(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Forwards every key code to the DeviceController singleton as a what 7 message. Calling
        // super afterwards keeps default key handling such as Back.
        Message msg = Message.obtain();
        msg.what = 7;
        msg.obj = keyCode;
        DeviceController.getInstance().sendMessage(msg);
        Log.d("ServerThread", "myonKeyDown: " + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives GATT events on a binder thread. Only connection changes alter state; the other
     * callbacks just log.
     */
    private class BleGattCallback extends BluetoothGattCallback {
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, "onCharacteristicWrite(" + gatt + "," + characteristic + "," + status + ")");
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG, "onConnectionStateChange(" + gatt + "," + status + "," + newState + ")");
            // Records the connected state and starts service discovery on the shared GATT, logging
            // whether discovery was accepted.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                bleState = BluetoothGatt.STATE_CONNECTED;
                Log.d(TAG, "Connected to GATT server.");
                Log.d(TAG, "Attempting to start service discovery:" + BluetoothLeService.z.discoverServices());
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // Marks the link down and releases the GATT. The reconnect is posted to the
                // main-thread handler, so each disconnect triggers another connect attempt.
                bleState = BluetoothGatt.STATE_DISCONNECTED;
                Log.d(TAG, "Disconnected from GATT server.");
                if (null != BluetoothLeService.z) {
                    BluetoothLeService.z.disconnect();
                    BluetoothLeService.z.close();
                }
                context.getSystemService(Context.CAMERA_SERVICE);
                // reconnect to the device after losing the connection
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectBleDevice();
                    }
                });
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorWrite(" + gatt + "," + descriptor + "," + status + ")");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.d(TAG, "onReliableWriteCompleted(" + gatt + "," + status + ")");
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(TAG, "onServicesDiscovered(" + gatt + "," + status + ")");
        }
    }
}
