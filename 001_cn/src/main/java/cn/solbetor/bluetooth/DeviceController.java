/*
 * Receives JSON device commands from a socket client, runs them on controllerThread and writes a
 * JSON ResultInfo reply back on the socket through a single-thread executor. Type 5 light commands
 * become ClientInfo lists that ioThread sends over the serial port in batches of up to five. Each
 * batch has a one-second reply timeout and up to ten resends, and the round advances as
 * onDataReceived reports replies. Unacknowledged or failed items are retried in a new round. Type
 * 7 and 8 switch data becomes ACHexCommand strings sent by ioThread, types 1, 2, 3 and 6 go to
 * lazily built action objects, and messages 3 and 9 drive BLE writes. The pending, sending,
 * waiting and failed lists are only touched on ioThread, and the singleton opens its serial port
 * right after construction.
 */
package cn.solbetor.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.data.ClientInfo;
import cn.soldalix.groups.logic.transport.data.BatchRequest;
import cn.soldalix.groups.logic.transport.data.SocketMessage;
import cn.soldalix.groups.logic.transport.data.SocketMessage.DeviceCommand;
import cn.soldalix.groups.logic.transport.data.SocketMessage.DeviceCommand.DeviceDetail;
import cn.soldalix.groups.logic.transport.data.SocketMessage.ResultInfo;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.BluetoothUtils;
import cn.soldalix.groups.utils.GsonUtils;
import cn.soldalix.groups.utils.SerialPortHelper;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.vbox.def.ACHexCommand;
import cn.solbetor.action.ActionFactory;
import cn.solbetor.action.BaseAction;
import cn.solbetor.action.BleManagerAction;
import cn.solbetor.action.BleRelayAction;
import cn.solbetor.action.BluetoothToggleAction;
import cn.solbetor.action.WifiConnectAction;
import cn.solbetor.action.WlanConnectAction;
import cn.solbetor.ble.BleUuids;

import com.dallarex.axablesdk.operation.AXABleConnection;
import com.dallarex.axablesdk.operation.AXABleConnectionImp;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lazy.library.logging.e;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * socket指令处理逻辑
 */
public class DeviceController implements Handler.Callback, SerialPortHelper.DataListener {

    private static final String TAG = DeviceController.class.getSimpleName();
    /**
     * Volatile so the double-checked read in getInstance sees a fully built controller.
     */
    private static volatile DeviceController sInstance;
    /**
     * Serial port helper shared by the singleton; logJson writes batches through it and it reports
     * replies to onDataReceived. Null before initLogger and after release.
     */
    private static SerialPortHelper sLogger;
    public boolean isConnected;
    /**
     * Fallback connection for replies when a message to handleMessage does not carry its own
     * Socket; set by setSocket.
     */
    public Socket socket;
    /**
     * Stopped when handleMessage gets what 1000.
     */
    public BleManagerAction listener;
    private Context context;
    private Gson gson;
    private final ExecutorService singleExecutor;
    private final HandlerThread ioThread;
    private final Handler ioHandler;

    /**
     * Action objects are built on first use by parseCommandJson and reused for later commands of
     * the same type.
     */
    private BluetoothToggleAction thermostatHandler;
    private WlanConnectAction acHandler;
    private WifiConnectAction switchHandler;
    /**
     * Last gatt reported by lightHandler; writeHexCommand writes to it and caches its service and
     * characteristic.
     */
    private BluetoothGatt gatt;
    private BleRelayAction lightHandler;
    /**
     * Batches of the current round still to send after the one in flight; message 1 fills it only
     * when a round has more than five items.
     */
    private BlockingQueue<BatchRequest> pendingBatches = new LinkedBlockingQueue<>();
    /**
     * Items whose reply carried ec "1", plus at the end of a round every item never acknowledged;
     * they are resent as a new round.
     */
    private ArrayList<ClientInfo> failedControls = new ArrayList<>();
    /**
     * Items of the batch in flight, removed as replies acknowledge them; only its size is read,
     * for logging.
     */
    private ArrayList<ClientInfo> sendingControls = new ArrayList<>();
    /**
     * Every item of the current round not yet acknowledged by a reply, across all its batches.
     */
    private ArrayList<ClientInfo> waitingControls = new ArrayList<>();

    /**
     * Runs on ioThread and drives the serial batch protocol: what 1 starts a round from a
     * ClientInfo list, what 2 is the reply timeout of the batch in flight, what 3 moves to the
     * next batch or ends the round, and what 4 sends ACHexCommand strings.
     */
    private final Handler.Callback batchCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            BatchRequest batch;
            switch (msg.what) {
                case 1:
                    // A new round discards whatever was left of the previous one, including its
                    // queued timeout and advance messages, so two rounds never interleave.
                    failedControls.clear();
                    pendingBatches.clear();
                    ioHandler.removeMessages(2);
                    ioHandler.removeMessages(3);
                    // Unchecked cast: sendControlInfo and the retry in what 3 both post an
                    // ArrayList of ClientInfo.
                    ArrayList<ClientInfo> list = (ArrayList<ClientInfo>) msg.obj;
                    waitingControls.clear();
                    waitingControls.addAll(list);
                    int size = list.size();
                    e.a("VIOT_EVENT", "handle BatchInfo size:" + size);

                    // arg1 is 1 only for retry rounds posted by what 3; it changes nothing but the
                    // log.
                    if (msg.arg1 == 1) {
                        e.a("VIOT_EVENT", "handle fail BatchInfo ");
                    }

                    // Up to five items go out as one batch that is never queued, so pendingBatches
                    // stays empty and the first what 3 ends the round.
                    if (size <= 5) {
                        e.a("VIOT_EVENT", "一次完成发送所有 BatchInfo");
                        batch = new BatchRequest();
                        batch.setBatch(list);
                    } else {
                        // Splits the list into chunks of five, in order; for example 12 items give
                        // batches of 5, 5 and 2, the first is polled and sent and two stay queued.
                        ArrayList<ClientInfo> listBatches = new ArrayList<>(5);

                        for (int i = 0; i < list.size(); i++) {
                            listBatches.add(list.get(i));
                            if (listBatches.size() == 5) {
                                BatchRequest batchInfo = new BatchRequest();
                                batchInfo.setBatch(listBatches);
                                pendingBatches.add(batchInfo);
                                listBatches = new ArrayList<>(5);
                            }
                        }
                        if (!listBatches.isEmpty()) {
                            BatchRequest batchInfo = new BatchRequest();
                            batchInfo.setBatch(listBatches);
                            pendingBatches.add(batchInfo);
                        }

                        if (pendingBatches.isEmpty()) {
                            return false;
                        }

                        batch = pendingBatches.poll();
                        if (batch == null) {
                            return false;
                        }

                        e.a("VIOT_EVENT", "发送第一个 BatchInfo");
                    }

                    // sendBatch arms the timeout and writes to the serial port; the round then
                    // continues from onDataReceived or from what 2.
                    sendBatch(batch);
                    break;
                case 2:
                    // msg.obj is the same batch object sendBatch posted, so its count carries
                    // across resends.
                    batch = (BatchRequest) msg.obj;
                    int count = batch.count;
                    // If count starts at 0, ten resends are made with count 1 to 10 and the next
                    // timeout gives up, leaving the round with no further message unless a reply
                    // arrives.
                    if (count >= 10) {
                        e.a("VIOT_EVENT", "接收数据超时达10次");
                        return false;
                    }
                    batch.count = count + 1;
                    e.a("VIOT_EVENT", "接收数据超时重发 BatchInfo count("
                            + batch.count + ")");
                    sendBatch(batch);
                    break;
                case 3:
                    // Posted 100 ms after each reply; with nothing queued the round is over.
                    if (pendingBatches.isEmpty()) {
                        try {
                            // The pause blocks ioThread for a second; replies posted meanwhile
                            // wait behind it.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Drops any what 3 still queued, so this round end is handled once.
                        ioHandler.removeMessages(3);

                        // Items never acknowledged count as failed alongside those whose reply had
                        // ec "1"; an ec "1" item was already removed from waitingControls, so it
                        // is not added twice.
                        failedControls.addAll(waitingControls);
                        waitingControls.clear();

                        e.a("VIOT_EVENT", "所有 BatchInfo指令发完成"
                                + ",fail=" + failedControls.size());

                        if (!failedControls.isEmpty()) {
                            BatchRequest info = new BatchRequest();
                            info.setBatch(failedControls);
                            // Copies the list because what 1 starts by clearing failedControls;
                            // posting the field itself would empty the list it is about to resend.
                            ArrayList<ClientInfo> failedControls =
                                    new ArrayList<>(DeviceController.this.failedControls);
                            DeviceController.this.failedControls.clear();

                            Message message = Message.obtain();
                            message.what = 1;
                            message.obj = failedControls;
                            message.arg1 = 1;
                            // The retry round runs 500 ms later with arg1 1, and it can itself end
                            // in another retry round.
                            ioHandler.sendMessageDelayed(message, 500L);
                        }
                    } else {
                        // Sends the next queued batch; sendBatch replaces sendingControls and
                        // re-arms the timeout.
                        BatchRequest batchInfo = pendingBatches.poll();
                        if (batchInfo == null) {
                            return false;
                        }

                        e.a("VIOT_EVENT", "继续发送下个 BatchInfo");
                        sendBatch(batchInfo);
                    }
                    break;
                case 4:
                    // Switch details collected by parseCommandJson from type 7 and 8 commands.
                    ArrayList<DeviceDetail> switchInfos = (ArrayList<DeviceDetail>) msg.obj;

                    if (Utility.isCollectionEmpty(switchInfos)) {
                        return true;
                    }

                    // If this check returns false nothing is sent for the whole list.
                    if (!com.ftdi.j2xx.d2xx.a_2.b(context).d()) {
                        AppLogger.writeInfo("VIOT_EVENT", "open ac dev fail");
                        return true;
                    }

                    switchInfos.forEach(switchInfo -> {
                        // Entries lacking ac_num or btn_switch are skipped.
                        if (switchInfo.ac_num != null
                                && switchInfo.btn_switch != null) {

                            ACHexCommand hexCommand;
                            // btn_switch 0 picks HEX_52; otherwise HEX_51 when no setting is
                            // given, or a command built from the settings.
                            if (switchInfo.btn_switch == 0) {
                                hexCommand = ACHexCommand.HEX_52;
                            } else {
                                if (switchInfo.ac_temperature == null
                                        && switchInfo.ac_off_hour == null
                                        && switchInfo.ac_wind_mode == null
                                        && switchInfo.ac_mode == null) {
                                    hexCommand = ACHexCommand.HEX_51;

                                } else {
                                    // Unset settings take defaults: temperature 26, the others 0.
                                    // For example only ac_temperature 24 gives
                                    // getRelHexCommand(24, 0, 0, 0).
                                    int temperature = switchInfo.ac_temperature
                                            == null ? 26 : switchInfo.ac_temperature;

                                    int off_hour = switchInfo.ac_off_hour == null
                                            ? 0 : switchInfo.ac_off_hour;

                                    int mode = switchInfo.ac_wind_mode == null
                                            ? 0 : switchInfo.ac_wind_mode;

                                    int model = switchInfo.ac_mode == null ? 0
                                            : switchInfo.ac_mode;

                                    hexCommand = ACHexCommand
                                            .getRelHexCommand(temperature,
                                                    off_hour, mode, model);
                                }
                            }

                            // The chosen hex is combined with ac_num into the string that is sent.
                            String str = ACHexCommand.getSendHexStr(
                                    switchInfo.ac_num,
                                    hexCommand.hex);

                            AppLogger.writeInfo("VIOT_EVENT", "ac "
                                    + str + " desc: "
                                    + hexCommand.desc);
                            com.ftdi.j2xx.d2xx.a_2.b(context).a(str);
                            try {
                                // Spaces out consecutive commands by half a second while blocking
                                // ioThread, so a list of four takes about two seconds.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    break;
            }

            return false;
        }
    };
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic gattCharacteristic;
    private AXABleConnection bleConnection;
    private final HandlerThread controllerThread;
    private final Handler controllerHandler;

    /**
     * bleConnection is set synchronously when the controller is built on the main thread, and
     * otherwise only once the posted task runs. handleSwitch checks it for null for that reason.
     */
    private DeviceController(Context context) {
        this.context = context;
        gson = new Gson();

        Runnable task = new Runnable() {
            @Override
            public void run() {
                bleConnection = AXABleConnectionImp.getInstance();
            }
        };

        if (Looper.myLooper() != Looper.getMainLooper()) {
            // 当前线程不是主线程时，投递到主线程执行
            MGApp.postToMain(task);
        } else {
            // 否则直接执行
            task.run();
        }

        // singleExecutor orders socket writes. ioThread runs the batch callback and serial replies,
        // and controllerThread runs handleMessage.
        singleExecutor = Executors.newSingleThreadExecutor();
        ioThread = new HandlerThread("VIotsHandlerThread");
        ioThread.start();
        // Each Handler is bound to its thread's looper, so batchCallback and handleMessage each
        // run on one thread in posting order.
        ioHandler = new Handler(ioThread.getLooper(), batchCallback);
        controllerThread = new HandlerThread("mControllerHandlerThread");
        controllerThread.start();
        controllerHandler = new Handler(controllerThread.getLooper(), this);
    }

    /**
     * Closes the serial port and clears the singleton so the next getInstance builds a new
     * controller and reopens the port; when the port is already null nothing is cleared.
     */
    public static synchronized void release() {
        if (sLogger != null) {
            sLogger.close();
            sLogger = null;
            sInstance = null;
        }
    }

    /**
     * 处理socket 指令集中控制功能
     *
     * @param batchInfo 指令参数
     */
    private void sendBatch(BatchRequest batchInfo) {
        // sendingControls tracks only the batch in flight; replies remove its acknowledged items.
        sendingControls.clear();
        sendingControls.addAll(batchInfo.getBatch());

        // At most one timeout is pending at a time: the previous batch's timeout is removed before
        // this one is armed for one second.
        ioHandler.removeMessages(2);
        Message message = Message.obtain();
        message.what = 2;
        message.obj = batchInfo;
        ioHandler.sendMessageDelayed(message, 1000L);
        // The batch json goes out over the serial port; onDataReceived handles the replies. The
        // reply timeout is armed first, so a reply that comes while sendData still waits cancels it.
        logJson(batchInfo.toJsonString());
    }

    /**
     * Writes the string in the platform default charset with no delimiter and flushes; callers
     * catch the IOException.
     */
    private void writeBytes(String json, OutputStream outputStream)
            throws IOException {
        outputStream.write(json.getBytes());
        outputStream.flush();
    }

    /**
     * Double-checked locking on the class with the volatile field; initLogger runs after sInstance
     * is set because it registers sInstance as the serial listener.
     */
    public static DeviceController getInstance() {
        if (sInstance == null) {
            synchronized (DeviceController.class) {
                if (sInstance == null) {
                    sInstance = new DeviceController(MGApp.getInstance());
                    initLogger();
                }
            }
        }
        return sInstance;
    }

    /**
     * 处理普通指令
     *
     * @param msg SwitchCommand消息
     */
    private void handleSwitch(Message msg) {
        // msg.obj is the DeviceDetail sent with what 3; btn_switch 0 turns the switch at line off,
        // any other value turns it on.
        DeviceDetail switchInfo = (DeviceDetail) msg.obj;
        Integer classify = switchInfo.btn_switch;
        Integer position = switchInfo.line;
        MGApp.postToMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "开关" + String.valueOf(classify), Toast.LENGTH_SHORT).show();
            }
        });
        if (classify == 0) {
            if (bleConnection != null) {
                // The mac is upper-cased before it is passed; with no connection yet the command
                // is dropped, though handleMessage still replies code 1.
                bleConnection.turnOffTheSwitch(switchInfo.mac.toUpperCase(), position);
            }
        } else {
            if (bleConnection != null) {
                bleConnection.turnOnTheSwitch(switchInfo.mac.toUpperCase(), position);
            }
        }
    }

    /**
     * Returns the reply for a what 1 command: code 0 with no type for empty input, null for
     * unparsable input or when a command suppresses the reply, otherwise the type of the last
     * command and the result of the last command that sets one.
     */
    private ResultInfo parseCommandJson(String json) {
        ResultInfo info = new ResultInfo();
        Integer ret = 0;
        info.code = ret;
        if (!TextUtils.isEmpty(json)) {
            SocketMessage socketMessage;
            try {
                socketMessage = gson.fromJson(json, SocketMessage.class);
            } catch (JsonParseException e) {
                // Text that is not a command (such as BLEServices' "{VBOX}" tag on port 1234) gets
                // no reply and leaves controllerThread running.
                Log.d(TAG, "parseCommandJson: not a command: " + json);
                return null;
            }
            List<DeviceCommand> commands = socketMessage.obj;
            if (commands != null && !commands.isEmpty()) {
                ArrayList<ClientInfo> sensorInfos = new ArrayList<>();
                ArrayList<DeviceDetail> switchInfos = new ArrayList<>();
                for (DeviceCommand command : commands) {
                    if (info != null) {
                        info.type = command.type;
                    }
                    switch (command.type) {
                        case 1: {
                            // Handlers are created once through createCommandHandler and kept for
                            // later messages.
                            if (switchHandler == null) {
                                switchHandler = createCommandHandler(WifiConnectAction.class);
                            }
                            ret = switchHandler.execute(command);
                            break;
                        }
                        case 2: {
                            if (acHandler == null) {
                                acHandler = createCommandHandler(WlanConnectAction.class);
                            }
                            ret = acHandler.execute(command);
                            break;
                        }
                        case 3: {
                            if (thermostatHandler == null) {
                                thermostatHandler = createCommandHandler(BluetoothToggleAction.class);
                            }
                            ret = thermostatHandler.execute(command);
                            break;
                        }
                        case 5: {
                            // Type 5 reports 1 at once; its actual outcome only shows in the
                            // serial batch round.
                            ret = 1;
                            DeviceDetail info1 = command.info;
                            BatchRequest batchRequest = new BatchRequest();
                            ClientInfo clientInfo = new ClientInfo();
                            // Maps the light command to a ClientInfo: mac as id, clientCode "01"
                            // only for btn_switch 1, else "00", and "64" for address and type
                            // unless lightness or color temperature is given.
                            clientInfo.setId(info1.mac);
                            clientInfo.setClientCode(
                                    info1.btn_switch != null && info1.btn_switch == 1 ? "01" : "00");
                            clientInfo.setOwner("00");
                            clientInfo.setClientAddr("64");
                            clientInfo.setClientType("64");
                            if (info1.lightness != null) {
                                StringBuilder builder = new StringBuilder();
                                // Pads to two digits: lightness 7 gives "07", 45 stays "45", and
                                // 100 gives "100".
                                if (info1.lightness < 10) {
                                    builder.append("0");
                                }
                                clientInfo.setClientAddr(builder.append(info1.lightness).toString());
                            }

                            if (info1.color_temperature != null) {
                                StringBuilder builder = new StringBuilder();
                                if (info1.color_temperature < 10) {
                                    builder.append("0");
                                }
                                clientInfo.setClientType(builder.append(info1.color_temperature).toString());
                            }
                            // All type 5 commands of one message collect here and go to
                            // sendControlInfo together after the loop.
                            sensorInfos.add(clientInfo);

                            batchRequest.setBatch(sensorInfos);
                            batchRequest.toJsonString();

                            break;
                        }
                        case 6: {
                            if (lightHandler == null) {
                                lightHandler = createCommandHandler(BleRelayAction.class);
                            }

                            ret = lightHandler.execute(command);
                            // A different gatt invalidates the cached service and characteristic,
                            // so writeHexCommand looks them up again on the new one.
                            if (gatt != lightHandler.gatt) {
                                gattService = null;
                                gattCharacteristic = null;
                            }
                            gatt = lightHandler.gatt;

                            DeviceDetail info1 = command.info;
                            if (info1.line == 2 || info1.line == 3) {
                                info = null;
                            }
                            break;
                        }
                        case 7: {
                            // Broadcasts the time value, then falls through to type 8 to collect
                            // the switch details; type 7 never gets a reply.
                            Intent intent = new Intent("action_chang_time");
                            intent.putExtra("action_chang_time", command.time);
                            context.sendBroadcast(intent);
                            info = null;
                        }
                        // type 7 继续按 type 8 处理开关信息
                        case 8: {
                            ret = 1;
                            DeviceDetail info1 = command.info;
                            // Details without btn_switch are dropped; the rest go to
                            // sendSwitchInfo after the loop.
                            if (info1 != null && info1.btn_switch != null) {
                                switchInfos.add(info1);
                            }
                            break;
                        }
                    }
                }

                // Both return at once on empty lists, so only the types present produce ioThread
                // work.
                sendControlInfo(sensorInfos);
                sendSwitchInfo(switchInfos);
                if (info != null) {
                    info.code = ret;
                }
            }
        }

        return info;
    }

    /**
     * Opens the serial port once and registers the singleton for replies; getInstance calls it
     * under the class lock right after construction.
     */
    private static void initLogger() {
        if (sLogger == null) {
            sLogger = SerialPortHelper.getInstance(MGApp.getInstance());
            sLogger.open();
            sLogger.setListener(sInstance);
        }
    }

    @SuppressLint("NewApi")
    private Integer writeHexCommand(String hexCommand) {
        Integer ret = 0;
        if (hexCommand == null) {
            return ret;
        }

        // Service and characteristic are cached until lightHandler reports a different gatt.
        if (gattService == null) {
            gattService = gatt.getService(BleUuids.serviceUuid);
        }

        if (gattService == null) {
            Log.d(TAG, "Service not found");
            return ret;
        }

        if (gattCharacteristic == null) {
            gattCharacteristic = gattService.getCharacteristic(BleUuids.characteristicUuid);
        }

        if (gattCharacteristic == null) {
            Log.d(TAG, "Characteristic not found");
            return ret;
        }

        // The hex string is turned into bytes before the write.
        gattCharacteristic.setValue(BluetoothUtils.hexStringToBytes(hexCommand));
        gatt.writeCharacteristic(gattCharacteristic);

        return 1;
    }

    /**
     * Runs on controllerThread. Each what yields a ResultInfo that is serialized and written to
     * the socket on singleExecutor; what 1000 and 10 return early, and a null info skips the
     * write.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // A command (what 1) carries the connection it came on: a connection accepted since may have
        // replaced the field.
        Socket socket = msg.obj instanceof Socket ? (Socket) msg.obj : this.socket;
        // With no connection at all, the message is dropped after a toast.
        if (socket == null) {
            MGApp.postToMain(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "mSocket为空", Toast.LENGTH_SHORT).show();
                }
            });

            Log.d(TAG, "handleMessage:======== mSocket ======== nulll");
            return true;
        }

        int what = msg.what;
        ResultInfo info = new ResultInfo();
        OutputStream out = null;
        try {
            out = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If getOutputStream fails, nothing is replied.
        if (out == null) {
            return true;
        }

        switch (what) {
            case 1: {
                // The command text is in the message data under "data"; without it no reply is
                // sent.
                String jsonStr = msg.peekData().getString("data");
                if (jsonStr == null) {
                    return true;
                }

                info = parseCommandJson(jsonStr);
                break;
            }
            case 3: {
                handleSwitch(msg);
                // Switch commands reply type 5 with code 1 whether or not the BLE connection
                // existed.
                info.code = 1;
                info.type = 5;
                break;
            }
            case 7: {
                // msg.obj must be an Integer here and becomes the code of a type 4 reply; since
                // obj is not a Socket, the field connection is used.
                info.code = (Integer) msg.obj;
                info.type = 4;
                break;
            }
            case 9: {
                DeviceDetail switchInfo = (DeviceDetail) msg.obj;
                Integer ret = writeHexCommand(getLineCommand(switchInfo));
                info.type = 6;
                info.code = ret;
                break;
            }
            case 1000:
                // Stops the BLE manager action if set; no reply either way.
                if (listener != null) {
                    listener.stop();
                    return true;
                }
                return true;
            case 10:
                // Sends a type 7 command with time 5 to the client, written directly on
                // controllerThread rather than on singleExecutor, and sends no ResultInfo.
                SocketMessage mag = new SocketMessage();
                List<DeviceCommand> deviceCommands = new ArrayList<>();
                DeviceCommand deviceCommand = new DeviceCommand();
                deviceCommand.type = 7;
                deviceCommand.time = 5;
                deviceCommands.add(deviceCommand);
                mag.obj = deviceCommands;
                String msgJson = GsonUtils.getGson().toJson(mag);
                try {
                    writeBytes(msgJson, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
        }

        // Other what values fall through with a fresh ResultInfo and are replied to as is.
        String json = toJsonOrNull(info, gson);
        if (json != null) {
            OutputStream finalOutputStream = out;

            MGApp.postToMain(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "写数据" + json, Toast.LENGTH_SHORT).show();
                }
            });

            // The single-thread executor keeps replies in submission order and off
            // controllerThread; a failed write only shows a toast.
            singleExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        writeBytes(json, finalOutputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                        MGApp.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "写数据" + json + "失败了", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }

        return true;
    }

    private String getLineCommand(DeviceDetail switchInfo) {
        switch (switchInfo.line) {
            case 1: {
                return "c5063132333435363738aa";
            }
            case 2: {
                return "c5073132333435363738aa";
            }
            case 3: {
                return "c5323132333435363738aa";
            }
            case 4: {
                return "c5343132333435363738aa";
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Builds an action through ActionFactory and gives it controllerHandler and the context, so
     * messages it sends through that handler reach handleMessage on controllerThread. The cast is
     * unchecked and relies on the factory returning an instance of clazz.
     */
    public <T extends BaseAction> T createCommandHandler(Class<T> clazz) {
        BaseAction service = ActionFactory.create(clazz);
        service.setHandler(controllerHandler);
        service.setContext(context);
        return (T) service;
    }

    /**
     * Entry point for other code to queue work on controllerThread, handled by handleMessage.
     */
    public void sendEmptyMessage(int what) {
        if (controllerHandler != null) {
            controllerHandler.sendEmptyMessage(what);
        }
    }

    public void sendMessage(Message message) {
        if (controllerHandler != null) {
            controllerHandler.sendMessage(message);
        }
    }

    /**
     * A null info, chosen by parseCommandJson, means no reply is written.
     */
    private String toJsonOrNull(ResultInfo info, Gson gson) {
        if (info == null) {
            return null;
        }
        return gson.toJson(info);
    }

    /**
     * Handles a serial reply on ioThread. It cancels the reply timeout and pending advance,
     * records entries whose ec is "1" as failed, and drops acknowledged ids from the waiting and
     * sending lists. It then schedules case 3 after 100 ms.
     */
    @Override
    public void onDataReceived(String json) {
        // Posting to ioThread keeps the list updates on the same thread as batchCallback.
        ioHandler.post(new Runnable() {
            @Override
            public void run() {
                // A reply cancels the timeout and any queued advance; a new advance is posted at
                // the end.
                ioHandler.removeMessages(2);
                ioHandler.removeMessages(3);
                Type typeToken = new TypeToken<ArrayList<ClientInfo>>() {
                }.getType();
                ArrayList<ClientInfo> sensorInfos;
                try {
                    // Input that is not a ClientInfo array leaves the lists as they are but still
                    // advances the round.
                    sensorInfos = GsonUtils.getGson().fromJson(json, typeToken);
                } catch (JsonParseException ex) {
                    sensorInfos = null;
                }
                if (Utility.isCollectionNotEmpty(sensorInfos)) {
                    for (ClientInfo sensorInfo : sensorInfos) {
                        e.a("VIOT_EVENT", "控制 " + sensorInfo.getId());
                        // An item with ec "1" is recorded as failed and is still removed below
                        // from waitingControls, so the round end does not add it twice.
                        if ("1".equals(sensorInfo.ec)) {
                            e.a("VIOT_EVENT",
                                    "可能控制失败 " + sensorInfo.getId());
                            failedControls.add(sensorInfo);
                        }
                        // Removes only the first matching id and breaks right after, which also
                        // keeps the loop from iterating a list it has just changed. Items with
                        // empty ids match nothing.
                        for (ClientInfo item : waitingControls) {
                            if (StringUtils.isNotEmpty(sensorInfo.getId()) &&
                                    sensorInfo.getId().equals(item.getId())) {
                                waitingControls.remove(item);
                                break;
                            }
                        }
                        for (ClientInfo item : sendingControls) {
                            if (StringUtils.isNotEmpty(sensorInfo.getId()) &&
                                    sensorInfo.getId().equals(item.getId())) {
                                sendingControls.remove(item);
                                break;
                            }
                        }
                    }
                }
                e.a("VIOT_EVENT", "SendingSwitchInfoList size:" + sendingControls.size());
                // 100 ms later what 3 sends the next batch or ends the round; a further reply
                // within that time pushes it back.
                ioHandler.sendEmptyMessageDelayed(3, 100L);
            }
        });
    }

    /**
     * Sets the fallback connection used by handleMessage for messages that carry no Socket.
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * Posts a what 4 on ioThread after 60 ms, or after 1000 ms if one is already queued; lists are
     * not merged, and each is sent in turn.
     */
    public synchronized void sendSwitchInfo(ArrayList<DeviceDetail> list) {
        if (Utility.isCollectionEmpty(list)) {
            return;
        }

        boolean hasMessages = ioHandler.hasMessages(4);
        Message message = Message.obtain();
        message.what = 4;
        message.obj = list;
        ioHandler.sendMessageDelayed(message, hasMessages ? 1000L : 60L);
    }

    /**
     * Logs the JSON and writes it with a trailing newline to the serial port; the port write is
     * skipped when the port is not open.
     */
    public synchronized void logJson(String json) {
        e.a("VIOT_EVENT", "json is:" + json);
        if (sLogger != null) {
            sLogger.sendData(json + "\n");
        }
    }

    /**
     * Posts a what 1 round start on ioThread after 60 ms, or after 1000 ms if one is already
     * queued; the later message, when it runs, discards what remains of the earlier round.
     */
    public synchronized void sendControlInfo(ArrayList<ClientInfo> list) {
        if (Utility.isCollectionEmpty(list)) {
            return;
        }

        boolean hasMessages = ioHandler.hasMessages(1);
        Message message = Message.obtain();
        message.what = 1;
        message.obj = list;
        ioHandler.sendMessageDelayed(message, hasMessages ? 1000L : 60L);
    }
}
