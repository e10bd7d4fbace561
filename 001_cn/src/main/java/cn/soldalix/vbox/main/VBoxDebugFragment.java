/*
 * Debug screen for the box. It shows the Bluetooth address, app version, client number, last
 * reboot time, binding summary and a QR code of the client info, and it has buttons for
 * authorizing, update checks, log upload, app restart, device reboot, a BLE switch and group light
 * control. onViewCreated looks up the views, registers this fragment as the single click and check
 * listener, and starts the QR task. onActivityCreated then fills in the address and version, and
 * setUserVisibleHint refreshes the binding summary each time the page becomes visible. The BLE
 * switch path keeps state across clicks: btn2 stores switchMac and connects, btn3 toggles that
 * switch, and the two nested listener classes receive the connection and device callbacks.
 */
package cn.soldalix.vbox.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.sydavik.debug.LiveLogger;
import app.mqtt.MqttManager2;
import app.tts.SpeechPlayer;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.VBoxManager;
import cn.soldalix.groups.logic.services.RebootService;
import cn.soldalix.groups.logic.services.UploadLogFileService;
import cn.soldalix.groups.logic.services.VBoxVersionUpdateServer;
import cn.soldalix.groups.logic.transport.data.ClientInfo;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.ResponseFragment;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.AttendanceDataUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.qrcode.TaskExecutor;
import cn.soldalix.vbox.R;
import cn.soldalix.vscreen.ui.device_test.DeviceTest;
import cn.solbetor.bluetooth.DeviceController;
import cn.solbetor.service.VBoxService;

import com.dallarex.axablesdk.beans.SwitchModel;
import com.dallarex.axablesdk.beans.TimingGroup;
import com.dallarex.axablesdk.operation.AXABleConnection;
import com.dallarex.axablesdk.operation.AXABleConnectionImp;
import com.dallarex.axablesdk.operation.AbstractCharacteristicChangeListener;
import com.dallarex.axablesdk.operation.ConnectionStateListener;
import com.dallarex.axablesdk.scan.AXABleClient;
import com.dallarex.axablesdk.scan.AXABleClientImp;
import com.dallarex.axablesdk.utils.AXALog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@FragmentName("VBoxDebugFrament")
public class VBoxDebugFragment extends ResponseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private TextView boxInfoView;
    private CheckBox topCheckBox;
    private TextView blueAddressView;
    private CheckBox apServerCheckBox;
    private TextView playCountView;
    private TextView savePlayCountButton;
    private TextView versionView;
    private TextView networkStateView;

    /**
     * Shared singletons assigned in onViewCreated; the btn2 and btn3 branches use them, so those
     * clicks depend on the view having been created.
     */
    private AXABleConnection bleConnection;
    private AXABleClient bleClient;
    /**
     * Set by the first btn2 click and never cleared afterwards.
     */
    private BluetoothDevice bleDevice;

    /**
     * Address of the BLE switch; assigned only in the btn2 branch and read by btn3.
     */
    private String switchMac;
    /**
     * Locally tracked switch state, flipped on every btn3 click; starting at false means the first
     * btn3 click sends turn-on. No device callback updates it.
     */
    private boolean switchOn = false;

    /**
     * Reads the adapter's hardware address by reflecting into the adapter's private mService
     * object and invoking that object's getAddress method. Returns an empty string when mService
     * is null, when getAddress throws, when its result is not a String, or when a field, method or
     * access lookup fails. Both callers pass the result through StringUtils.normalize.
     */
    public static String getBluetoothAddress() {
        try {
            BluetoothAdapter bluetoothAdapt;
            // 第一步、得到蓝牙适配器
            bluetoothAdapt = BluetoothAdapter.getDefaultAdapter();
            // 第二步、获取到标示符private的mService对象
            Field field = bluetoothAdapt.getClass().getDeclaredField("mService");
            // 第三步、允许你访问隐藏的属性mService
            field.setAccessible(true);
            // 第四步、获取mService实例对应的成员变量
            Object bluetoothManagerService = field.get(bluetoothAdapt);
            if (bluetoothManagerService == null) {
                return "";
            }
            // 第五步、得到mService对象的getAddress()方法
            Method method = bluetoothManagerService.getClass().getMethod("getAddress");
            // 第六步、得到getAddress()里面的内容，并赋值
            Object address = null;
            try {
                address = method.invoke(bluetoothManagerService);
            } catch (InvocationTargetException e) {
                // address stays null and an empty string is returned
            }

            if (address != null && address instanceof String) {
                return (String) address;
            } else {
                return "";
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Produces the text that QrCodeTask encodes, and runs on that task's background thread. The
     * object holds the client id, the uuid found for the app instance, the normalized Bluetooth
     * address, type "9" and name "VBox". If a put throws, the trace is printed and whatever keys
     * were already added are returned.
     */
    public static String buildClientInfo() {
        String clientId = MGApp.getClientId(null);
        String uuid = MGApp.findClientId(MGApp.getInstance());
        String mac = getBluetoothAddress();
        JSONObject info = new JSONObject();
        try {
            info.put("clientId", clientId);
            info.put("uuid", uuid);
            info.put("mac", StringUtils.normalize(mac));
            info.put("type", "9");
            info.put("name", "VBox");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    /**
     * Puts the installed package's versionName into versionView through the vbox_version_name
     * format. If the package lookup fails, it logs the error and leaves the view as inflated.
     * versionView must already be assigned by onViewCreated.
     */
    private void showVersionName() {
        PackageManager pm = getActivity().getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            versionView.setText(getString(R.string.vbox_version_name, pi.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logError("VBoxDebugFrament", "getPackageInfo error.", e);
        }
    }

    @Override
    @Nullable
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_main_serv, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The fragment lifecycle runs onViewCreated before this callback, so blueAddressView and
        // versionView are already assigned here.
        super.onActivityCreated(savedInstanceState);
        String mac = getBluetoothAddress();
        AppLogger.writeInfo("VBoxDebugFrament","blue address");
        blueAddressView.setText(StringUtils.normalize(mac));
        showVersionName();
    }

    /**
     * Shared handler for both checkboxes. The top box writes the top flag to this package's
     * AppPreferences, and every other id writes the AP-server flag to
     * app.base.core.AppPreferences; only the AP-server box reaches the else branch. onViewCreated
     * registers this listener before calling setChecked, so loading a stored value that differs
     * from the layout default fires this and writes the same value back.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.top_check_box) {
            AppPreferences.setVboxTopFlag(getActivity(), isChecked);
        } else {
            app.base.core.AppPreferences.setApServer(getActivity(), isChecked);
        }
    }

    /**
     * One click handler for every button wired in onViewCreated, chosen by view id. An id with no
     * matching branch falls through and nothing happens.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        DeviceController controller = DeviceController.getInstance();
        if (id == R.id.btn) {
            // ensureHandler() runs before the VBoxManager request, so the authorize result is
            // delivered instead of dropped. The weak listener lets the fragment be collected while
            // the response is pending.
            ensureHandler();
            VBoxManager.getInstance(getActivity().getApplicationContext())
                    .authorize(MGApp.getClientId(getActivity()), new WeakRefResponseListener(this));
        } else if (id == R.id.upgrade_app_btn) {
            // Starts VBoxVersionUpdateServer with the check-version action, then announces it by
            // toast and by speech. The fragment only starts the service and gets no result back.
            Intent intent = new Intent(getActivity(), VBoxVersionUpdateServer.class);
            intent.setAction("cn.soldalix.vbox.action.CHECK_VERSION_UPDATE");
            getActivity().startService(intent);
            Toast.makeText(getActivity(), "后台检查更新中", Toast.LENGTH_SHORT).show();
            SpeechPlayer.getInstance().play("后台检查更新中");
        } else if (id == R.id.upload_log_btn) {
            // Starts the log upload service and shows a toast; no completion result comes back to
            // the fragment.
            Intent uploadIntent = new Intent(getActivity(), UploadLogFileService.class);
            getActivity().startService(uploadIntent);
            Toast.makeText(getActivity(), "上传日志中", Toast.LENGTH_SHORT).show();
        } else if (id == R.id.device_test_btn) {
            Intent deviceTestIntent = new Intent(getActivity(), DeviceTest.class);
            startActivity(deviceTestIntent);
        } else if (id == R.id.restart_app_btn) {
            // 重启APP
            LiveLogger.shutdown();
            // Wraps this package's launch intent in a one-shot PendingIntent, so the system can
            // start it after this process is gone.
            Intent intent = getActivity().getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
            PendingIntent restartIntent = PendingIntent.getActivity(getActivity().getApplicationContext(),
                    0, intent, PendingIntent.FLAG_ONE_SHOT);
            // RTC schedules by wall-clock time and does not wake a sleeping device.
            AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 30L, restartIntent); // 30毫秒钟后重启应用
            // Nothing after this line runs, so the alarm has to be set first. The relaunch 30 ms
            // later comes from AlarmManager, outside this process.
            Process.killProcess(Process.myPid());
        } else if (id == R.id.reboot_app_btn) {
            // 重启设备
            RebootService.reboot(getActivity(), true);
        } else if (id == R.id.onOrOffLight) {
            // The tag holds the light state from before this click and is read before setTag, so
            // the code below sees the old value. Example: the first click sees "0" from
            // onViewCreated, shows 灯光(ON) and sends code "01". The next click sees "1", shows
            // 灯光(OFF) and sends "00". Any tag other than "0" counts as on.
            Object tag = v.getTag();
            if ("0".equals(tag)) {
                v.setTag("1");
                ((Button) v).setText("灯光(ON)");
            } else {
                v.setTag("0");
                ((Button) v).setText("灯光(OFF)");
            }
            // Fixed list of eight device ids; every one of them receives the same command.
            List<String> macAddress = new ArrayList<>();
            macAddress.add("0010010d0r7IZ0R01");
            macAddress.add("0010010E0O9yzuR01");
            macAddress.add("0010010D0+7AP+R01");
            macAddress.add("0010010-0q7QFJR01");
            macAddress.add("0010010D0Y7boVR01");
            macAddress.add("0010010g0y7RKdR01");
            macAddress.add("0010010d0w7byhR01");

            macAddress.add("0010010N019xXER01");
            // Builds one ClientInfo per id, with owner "00" and the client code picked from the
            // pre-click tag. All of them go out in a single sendControlInfo call.
            ArrayList<ClientInfo> clientInfos = new ArrayList<>();
            for (String message : macAddress) {
                ClientInfo info = new ClientInfo();
                info.setId(message);
                if ("0".equals(tag)) {
                    info.setClientCode("01");
                } else {
                    info.setClientCode("00");
                }
                info.setOwner("00");
                clientInfos.add(info);
            }
            DeviceController controller2 = DeviceController.getInstance();
            controller2.sendControlInfo(clientInfos);
        } else if (id == R.id.btn1) {
            // Starts VBoxService; the fragment keeps no handle to it.
            getActivity().startService(new Intent(getActivity(), VBoxService.class));
        } else if (id == R.id.btn2) {
            // Only the first click connects. After that bleDevice stays set, so later clicks, even
            // after a disconnect, only reassign switchMac. bleClient and bleConnection must
            // already be assigned by onViewCreated.
            switchMac = "98:07:2D:92:CC:F0";
            if (bleDevice == null) {
                bleDevice = bleClient.getBleDevice(switchMac);
                ConnectionStateListener connectionStateListener = new BleConnectionListener();
                bleConnection.connect(bleDevice, connectionStateListener);
                // Registers the characteristic listener for the same address passed to connect, so
                // replies from this switch reach BleCharacteristicListener.
                bleConnection.setCharacteristicChangeListener(switchMac, new BleCharacteristicListener(getActivity()));
            }
        } else if (id == R.id.btn3) {
            // Sends the opposite of the locally tracked state to switch index 1 on switchMac, then
            // flips switchOn without waiting for a device reply. switchMac is set only by btn2, so
            // btn2 has to be pressed first.
            if (switchOn) {
                bleConnection.turnOffTheSwitch(switchMac, 1);
            } else {
                bleConnection.turnOnTheSwitch(switchMac, 1);
            }
            switchOn = !switchOn;
        } else if (id == R.id.btn5) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS); // 直接跳转至系统设置页面
            startActivity(intent);
        } else if (id == R.id.btn8) {

        } else if (id == R.id.btn9) {

        } else if (id == R.id.btn11) {

        } else if (id == R.id.btn12) {

        } else if (id == R.id.btn13) {

        } else if (id == R.id.btn14) {

        } else if (id == R.id.btn15) {
            // Deletes every attendance record through AttendanceDataUtil straight away, with no
            // confirmation step.
            AttendanceDataUtil.deleteAllRecords(getActivity());
        } else if (id == R.id.save_play_count) {
            // The field must hold a decimal int. Empty or non-numeric text is ignored and the
            // saved count stays.
            int newCount;
            try {
                newCount = Integer.parseInt(playCountView.getText().toString().trim());
            } catch (NumberFormatException e) {
                return;
            }
            // Example: the text " 12 " trims to 12 and is stored, while "" or "12a" returns before
            // reaching this line.
            app.base.core.AppPreferences.setVisitPayCount(null, newCount);
        } else if (id == R.id.test_play_btn) {
            // Plays the fixed sign-in test phrase through MqttManager2.playRecord.
            MqttManager2.playRecord("多罗罗签到成功", getActivity());
        }
    }

    /**
     * Looks up the views and registers this fragment as their listener. It then loads stored
     * values, gets the BLE singletons, schedules the network-state binding and submits the QR
     * task. Later callbacks use fields assigned here: onActivityCreated needs blueAddressView and
     * versionView, setUserVisibleHint needs boxInfoView and topCheckBox, and btn2 and btn3 need
     * the BLE singletons.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.reboot_app_btn).setOnClickListener(this);
        view.findViewById(R.id.restart_app_btn).setOnClickListener(this);
        view.findViewById(R.id.upgrade_app_btn).setOnClickListener(this);
        view.findViewById(R.id.upload_log_btn).setOnClickListener(this);
        view.findViewById(R.id.device_test_btn).setOnClickListener(this);
        view.findViewById(R.id.btn).setOnClickListener(this);
        view.findViewById(R.id.btn1).setOnClickListener(this);
        view.findViewById(R.id.btn2).setOnClickListener(this);
        view.findViewById(R.id.btn3).setOnClickListener(this);
        view.findViewById(R.id.btn4).setOnClickListener(this);
        view.findViewById(R.id.btn5).setOnClickListener(this);
        view.findViewById(R.id.btn6).setOnClickListener(this);

        View lightOrOff = view.findViewById(R.id.onOrOffLight);
        // The light toggle in onClick reads this tag, so it must start as "0", meaning off.
        lightOrOff.setTag("0");
        lightOrOff.setOnClickListener(this);

        view.findViewById(R.id.btn8).setOnClickListener(this);
        view.findViewById(R.id.btn9).setOnClickListener(this);
        view.findViewById(R.id.btn10).setOnClickListener(this);
        view.findViewById(R.id.btn11).setOnClickListener(this);
        view.findViewById(R.id.btn12).setOnClickListener(this);
        view.findViewById(R.id.btn13).setOnClickListener(this);
        view.findViewById(R.id.btn14).setOnClickListener(this);
        view.findViewById(R.id.btn15).setOnClickListener(this);

        boxInfoView = (TextView) view.findViewById(R.id.box_info);

        topCheckBox = (CheckBox) view.findViewById(R.id.top_check_box);
        topCheckBox.setOnCheckedChangeListener(this);
        topCheckBox.setChecked(AppPreferences.getVboxTopFlag(getActivity()));

        apServerCheckBox = (CheckBox) view.findViewById(R.id.ap_ser_check_box);
        apServerCheckBox.setOnCheckedChangeListener(this);
        apServerCheckBox.setChecked(app.base.core.AppPreferences.isApServer(getActivity()));

        playCountView = (TextView) view.findViewById(R.id.play_count);
        // Shows the stored count as decimal text, the same format the save_play_count branch
        // parses back.
        playCountView.setText(String.valueOf(app.base.core.AppPreferences.getVisitPayCount(null)));
        savePlayCountButton = (Button) view.findViewById(R.id.save_play_count);
        savePlayCountButton.setOnClickListener(this);
        view.findViewById(R.id.test_play_btn).setOnClickListener(this);
        TextView clientNumberView = (TextView) view.findViewById(R.id.client_number);
        clientNumberView.setText(getString(R.string.vbox_client_number_fmt, MGApp.getClientId(getActivity())));

        bleConnection = AXABleConnectionImp.getInstance();
        bleClient = AXABleClientImp.getInstance(getActivity().getApplicationContext());

        blueAddressView = (TextView) view.findViewById(R.id.blue_address);
        versionView = (TextView) view.findViewById(R.id.version_number);

        // Shows the last reboot time when one is stored; when the stored value is null, the whole
        // row is hidden.
        TextView lastRebootTimeView = (TextView) view.findViewById(R.id.last_reboot_time);
        String lastRebootTime = AppPreferences.getLastRebootTime(getActivity());
        if (lastRebootTime != null) {
            lastRebootTimeView.setText(getString(R.string.vbox_last_reboot, lastRebootTime));
        } else {
            lastRebootTimeView.setVisibility(View.GONE);
        }

        networkStateView = (TextView) view.findViewById(R.id.network_state);
        // Waits 3000 ms before binding, and binds only if bleService exists by then. If it is
        // still null at that point, the view is never bound.
        networkStateView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MGApp.getInstance().bleService != null) {
                    MGApp.getInstance().bleService.setStateView(networkStateView);
                }
            }
        }, 3000L);

        // QrCodeTask builds and encodes the client info on the executor, then posts the bitmap
        // back to qrCodeView on the main thread. The view stays blank until that happens.
        ImageView qrCodeView = (ImageView) view.findViewById(R.id.qr_code_view);
        TaskExecutor.getInstance().submit(new QrCodeTask(this, qrCodeView));
    }

    /**
     * Refreshes the binding summary and the top checkbox each time the page becomes visible;
     * becoming hidden changes nothing. The hint can arrive before onViewCreated has assigned the
     * views, which the boxInfoView check guards against.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            //当前frgament处于前台
            if (boxInfoView == null) {
                return;
            }
            String boxSchool = AppPreferences.getVboxSchoolId(getActivity());
            String boxOrientation = MGApp.getInstance().getState();
            String boxMode = MGApp.getInstance().getMode();
            if (!StringUtils.isEmpty(boxSchool)) {
                // Mode "1" gives the indoor label and "2" the school-gate label. Orientation "1"
                // gives inner and "2" gives outer. Empty or any other value gives an empty label.
                // Example: school "A", mode "2" and orientation "1" fill vbox_about_info with A, "
                // Box：校门" and " 朝向：内".
                String modeLabel = StringUtils.isEmpty(boxMode) ? "" : "1".equals(boxMode) ? " Box：室内" : "2".equals(boxMode) ? " Box：校门" : "";
                String orientationLabel = StringUtils.isEmpty(boxOrientation) ? "" : "1".equals(boxOrientation) ? " 朝向：内" : "2".equals(boxOrientation) ? " 朝向：外" : "";
                boxInfoView.setText(getString(R.string.vbox_about_info, boxSchool, modeLabel, orientationLabel));
            } else {
                // With no stored school id, the box shows as unbound whatever its mode and
                // orientation are.
                boxInfoView.setText("未绑定");
            }
            topCheckBox.setChecked(AppPreferences.getVboxTopFlag(getActivity()));
        }
    }

    /**
     * Static, so it holds no reference to the fragment; it passes the context to its base class
     * and reads it back with getContext. Most callbacks only write their arguments to AXALog.
     * onValidateDevicePass shows the error type as a toast, and onModifyDevicePass and
     * onWriteDataFailure have empty bodies.
     */
    private static class BleCharacteristicListener extends AbstractCharacteristicChangeListener {

        BleCharacteristicListener(Context context) {
            super(context);
        }

        @Override
        public void onDeleteTimingGroup(BluetoothDevice device, int switchId, int timingGroupIndex, boolean result) {
            AXALog.i("DeleteTimingGroup  switchId: " + switchId + "  timingGroupIndex: " + timingGroupIndex + "   result: " + result + "    " + device.getAddress() + "   " + device.getName());
        }

        @Override
        public void onModifyOrAddTimingGroup(BluetoothDevice device, int switchId, int timingGroupIndex, boolean result) {
            AXALog.i("ModifyOrAddTimingGroup  switchId: " + switchId + "  timingGroupIndex: " + timingGroupIndex + "   result: " + result + "    " + device.getAddress() + "   " + device.getName());
        }

        @Override
        public void onGetTimingGroupState(BluetoothDevice device, boolean state) {
            AXALog.i("GetTimingGroupStat  state: " + state + "    " + device.getAddress() + "   " + device.getName());
        }

        @Override
        public void onGetTimingGroupList(BluetoothDevice device, int switchId, List<TimingGroup> list) {
            // Logs the count first and then each entry's toString, so an empty list logs only the
            // count; onGetListSwitch works the same way.
            AXALog.i("TimingGroup count: " + list.size() + "    " + device.getAddress() + "    " + device.getName());
            for (TimingGroup timingGroup : list) {
                AXALog.i(timingGroup.toString());
            }
        }

        @Override
        public void onAutoInductionChange(BluetoothDevice device, int switchId, boolean inductionState) {
            AXALog.i("AutoInductionChange  switchId: " + switchId + "  inductionState: " + inductionState + "   " + device.getAddress() + "   " + device.getName());
        }

        @Override
        public void onModifyDevicePass(BluetoothDevice device, boolean result) {
        }

        @Override
        public void onValidateDevicePass(BluetoothDevice device, int errorType) {
            Toast.makeText(getContext(), "校验结果" + errorType, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onReSetDevice(BluetoothDevice device, boolean result) {
            AXALog.i("ReSetDevice  result: " + result + "    " + device.getAddress() + "   " + device.getName());
        }

        @Override
        public void onModifyDeviceName(BluetoothDevice device, boolean result) {
            AXALog.i("ModifyDeviceName  result: " + result + "    " + device.getAddress() + "   " + device.getName());
        }

        @Override
        public void onRelieveDeviceAndPhone(BluetoothDevice device, boolean result) {
            AXALog.i("RelieveDeviceAndPhone  result: " + result + "    " + device.getAddress() + "   " + device.getName());
        }

        @Override
        public void onSwitchStateChange(BluetoothDevice device, int switchIndex, boolean switchState) {
            AXALog.i("SwitchStateChange  switchId: " + switchIndex + "  state: " + switchState + "   " + device.getAddress() + "   " + device.getName());
        }

        @Override
        public void onGetProductType(BluetoothDevice device, String productType) {
            AXALog.i("productType: " + productType + "    " + device.getAddress() + "  " + device.getName());
        }

        @Override
        public void onGetVersion(BluetoothDevice device, String version) {
            AXALog.i("version: " + version + "    " + device.getAddress() + "  " + device.getName());
        }

        @Override
        public void onWriteDataFailure(BluetoothDevice device, byte[] data) {

        }

        @Override
        public void onGetListSwitch(BluetoothDevice device, List<SwitchModel> list) {
            AXALog.i("switch count: " + list.size() + "   " + device.getAddress() + "  " + device.getName());
            for (SwitchModel switchModel : list) {
                AXALog.i(switchModel.toString());
            }
        }
    }

    /**
     * Inner class, so it can reach bleConnection and getActivity of the enclosing fragment.
     * onConnected validates the device's password and toasts that the connection succeeded;
     * onDisconnected does nothing.
     */
    private class BleConnectionListener implements ConnectionStateListener {

        @Override
        public void onConnected(final BluetoothDevice device) {
            // Posting to the main looper runs the validation and the toast on the UI thread
            // whatever thread calls onConnected, 1500 ms after the connect callback.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bleConnection.validateDevicePass(device.getAddress(), "123456");
                    Toast.makeText(getActivity(), "连接成功了", Toast.LENGTH_SHORT).show();
                }
            }, 1500);

        }

        @Override
        public void onDisconnected(BluetoothDevice address) {

        }

        @Override
        public boolean checkWeakReference() {
            return false;
        }
    }
}
