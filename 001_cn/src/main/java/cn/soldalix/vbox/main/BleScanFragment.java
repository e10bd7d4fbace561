/*
 * Runs a timed connect test over the BLE devices that the app's BLE service has collected, and
 * lists those devices. A broadcast makes refreshDevices pull the service's list. SortTask sorts it
 * on a pool thread, and SortCallback hands it back as scanResults, which also feeds DeviceAdapter.
 * The start button turns the list into macList, and connectDevices then works through that shared
 * list on a single-thread executor, one connection at a time. BleConnector callbacks drive each
 * next step: service discovery schedules the write and the disconnect, and the disconnect calls
 * connectDevices again until the list is empty and the totals are shown.
 */
package cn.soldalix.vbox.main;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.groups.logic.transport.data.BleDevice;
import cn.soldalix.groups.ui.adapter.CachedViewHolder;
import cn.soldalix.groups.ui.adapter.ExLinearLayoutManager;
import cn.soldalix.groups.ui.base.ResponseFragment;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.BleConnector;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.ThreadPoolManager;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.vbox.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Connects in turn to each scanned BLE device. For each one it waits for service discovery, writes
 * "01" to WRITE_UUID, disconnects and moves to the next MAC. At the end it reports the
 * total time and the count of successful connections.
 */
@FragmentName("ScanBLEFragment")
public class BleScanFragment extends ResponseFragment implements BleConnector.BleCallback, BleConnector.BleServiceListener, Handler.Callback,
        View.OnClickListener {

    /**
     * Single thread, so queued connect tasks run one after another in submission order. It is
     * created in onActivityCreated.
     */
    private ExecutorService executor;

    /**
     * Built without a Looper argument, so it uses the looper of the thread that constructs the
     * fragment. Delayed GATT steps and toasts run there, and any messages would reach
     * handleMessage first.
     */
    private Handler handler = new Handler(BleScanFragment.this);

    private Button startButton;
    private Button clearButton;

    private MGReceiver receiver;
    /**
     * Last device list delivered by a refresh; the start button runs over this list. It is
     * assigned in refreshDevices or by SortCallback.
     */
    List<BleDevice> scanResults;

    private BleConnector bleConnector;
    private TextView totalView;
    /**
     * Device per MAC taken from the BLE service; the adapter reads it for RSSI.
     */
    Map<String, BleDevice> deviceMap;

    /**
     * MACs still to connect in the current run. connectDevices removes entries from this same
     * list, and the field is null whenever no run is active, which onClick uses to refuse a second
     * start.
     */
    private ArrayList<String> macList;

    /**
     * Wall-clock millis at the start of a run; the total time is measured from it.
     */
    private long startTime;
    private int connectCount;
    /**
     * Only used to tag log lines with the device being handled.
     */
    private String currentMac;

    @Nullable
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scan_ble, container, false);
    }

    @Override
    public void onConnectionStateChanged(BluetoothGatt gatt, int newStatus) {

        AppLogger.writeInfo("ScanBLEFragment", "onConnection macAddress:" + currentMac + " newStatus" + newStatus);
        // A connection counts toward connectCount. The loop advances to the next MAC once the
        // device is disconnected: after its write, or when the connection failed.
        if (newStatus == BluetoothProfile.STATE_CONNECTED) {
            connectCount++;
        } else if (newStatus == BluetoothProfile.STATE_DISCONNECTED) {
            // When no run is active, macList is null, and connectDevices then goes straight to its
            // empty-list branch.
            connectDevices(macList);
        }

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int newStatus) {
        AppLogger.writeInfo("ScanBLEFragment", "onServiceDiscovered macAddress:" + currentMac + " newStatus" + newStatus);
        // Both delays count from service discovery: the write fires after 2 s, and the disconnect
        // fires after 3 s (its callback connects the next device). That leaves 1 s for the write.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getBleConnector().writeValue(BleConnector.WRITE_UUID, "01");
            }
        }, 2000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getBleConnector().disconnect();
            }
        }, 3000);


    }


    @Override
    public boolean handleMessage(Message msg) {
        // Returning false lets the Handler fall through to its own handleMessage; this class only
        // posts Runnables to it.
        return false;
    }

    /**
     * Adapter for the device list; each row is one joined string set into the device_name view.
     */
    class DeviceAdapter extends RecyclerView.Adapter<CachedViewHolder> {
        private List<BleDevice> devices;

        @Override
        public int getItemCount() {
            // devices stays null until setDevices is called, so the count is 0 before the first
            // refresh.
            return devices == null ? 0 : devices.size();
        }

        @Override
        public void onBindViewHolder(CachedViewHolder cachedViewHolder, int i) {
            if (devices == null) {
                return;
            }

            BleDevice device = devices.get(i);
            if (device == null) {
                return;
            }
            String name = device.deviceName;
            // Types 2 and 0 get fixed labels in place of deviceName; any other type keeps the name
            // the device reported.
            switch (device.type) {
                case 2:
                    name = "校徽";
                    break;
                case 0:
                    name = "手环";
                    break;
            }

            StringBuilder buffer = new StringBuilder();
            buffer.append(name).append("        ").append(device.mac).append("        ").append(device.data).append("        ");
            // Prefers the RSSI of the deviceMap entry for this MAC over the device's own rssi.
            // Both refresh paths assign deviceMap before setDevices, so it is set by the time rows
            // bind.
            BleDevice bleDevice = deviceMap.get(device.mac);
            if (bleDevice != null) {
                buffer.append(bleDevice.rssi);
            } else {
                buffer.append(device.rssi);
            }
            buffer.append("        ").append(DateUtil.formatGmt(null, device.time));

            // Hit count is shown with a leading plus, e.g. "+3".
            buffer.append("        ").append("+").append(device.hitCount);

            cachedViewHolder.setText(R.id.device_name, buffer.toString());
        }

        @Override
        public CachedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ble_item, parent, false);
            return new CachedViewHolder(view);
        }

        public void setDevices(List<BleDevice> devices) {
            this.devices = devices;
            notifyDataSetChanged();
        }
    }

    DeviceAdapter deviceAdapter;


    /**
     * Three-way comparison of two longs returning -1, 0 or 1, used by SortTask. It avoids
     * subtraction, which could overflow or lose sign when cast to int; e.g. compareLong(5, 9) is
     * -1.
     */
    static int compareLong(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    private void startScan(final List<BleDevice> deviceList) {
        if (deviceList == null || deviceList.isEmpty()) {
            return;
        }
        // One MAC per device in list order; duplicates are kept and connected twice.
        final ArrayList<String> macAddresses = extractMacs(deviceList);
        AppLogger.writeInfo("ScanBLEFragment", "macList size :" + (macAddresses == null ? 0 : macAddresses.size()));
        // Taken before the first connect, so the total includes every one-second wait.
        startTime = System.currentTimeMillis();
        showMessage("开始时间：" + startTime);
        AppLogger.writeInfo("ScanBLEFragment", "mStartTime:" + startTime);
        // The same list object that connectDevices consumes, so removals in the tasks also shrink
        // macList.
        macList = macAddresses;
        connectDevices(macAddresses);
    }


    // 每次间隔一秒依次连接列表中的下一个设备，列表为空时输出统计
    private synchronized void connectDevices(final ArrayList<String> macs) {
        // Called from the start click, from GATT callbacks and from the executor task itself;
        // synchronized serialises the check and the submit. A null or empty list ends the run: the
        // totals are shown and macList is cleared so start works again. With 3 MACs, three tasks
        // run and the fourth call reports.
        if (macs == null || macs.isEmpty()) {
            AppLogger.writeInfo("ScanBLEFragment", "total Time :" + (System.currentTimeMillis() - startTime));
            showMessage("总时间：" + (System.currentTimeMillis() - startTime) + " ,连接设备的总数量：" + connectCount);
            macList = null;
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sleeps on the executor thread, spacing each connect one second after the
                    // previous disconnect or failed start.
                    Thread.sleep(1000);
                    // Removes the head, so each task consumes exactly one MAC until the list is
                    // empty.
                    String macAddress = macs.remove(0);
                    AppLogger.writeInfo("ScanBLEFragment", "connectDevice:" + macAddress);
                    currentMac = macAddress;
                    boolean started = getBleConnector().connectByAddress(macAddress);
                    showMessage("连接蓝牙：" + macAddress);
                    if (!started) {
                        // No callback will come for this device, so the run goes on to the next.
                        connectDevices(macs);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called from the executor and GATT threads too, so the toast is posted to handler's thread.
     */
    private void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // isAdded skips the toast once the fragment is detached, when getActivity would
                // give no Activity.
                if (isAdded()) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private ArrayList<String> extractMacs(List<BleDevice> deviceList) {

        final ArrayList<String> macAddresses = new ArrayList<>();
        for (BleDevice device : deviceList) {
            macAddresses.add(device.mac);
        }
        return macAddresses;

    }

    private BleConnector getBleConnector() {
        // Created lazily on first use and then reused for every device. This fragment is
        // registered as both its callback and its services listener, so all connection events come
        // back here.
        if (bleConnector == null) {
            bleConnector = new BleConnector(getContext(), this);
            bleConnector.setServicesListener(this);
        }
        return bleConnector;
    }

    @Override
    public void onCharacteristicReceived(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new executor is made each time the activity is created; connect tasks queue on it.
        executor = Executors.newSingleThreadExecutor();
        LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(20);


        // Any broadcast with the refresh action triggers refreshDevices; the intent and resultCode
        // are ignored. It is unregistered in onDestroyView.
        receiver = new MGReceiver(this, 1,
                new MGReceiver.ResultListener() {
                    @Override
                    public void onIntentResult(Intent intent, int resultCode) {
                        refreshDevices();
                    }
                }, "cn.soldalix.vbox.ACTION_REFRSH_BLE_DATA");
    }

    protected void initRecyclerView(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        RecyclerView.LayoutManager layoutManager = new ExLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        deviceAdapter = new DeviceAdapter();
        recyclerView.setAdapter(deviceAdapter);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecyclerView(view);
        totalView = (TextView) view.findViewById(R.id.total);
        startButton = (Button) view.findViewById(R.id.start);
        clearButton = (Button) view.findViewById(R.id.clear_btn);
        startButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start:
                // The counter is reset for each run. scanResults is whatever the last refresh
                // delivered, and startScan returns at once if it is null or empty. A run that is
                // still in progress is left to finish before a new one starts.
                if (macList != null) {
                    break;
                }
                connectCount = 0;
                startScan(scanResults);
                break;
            case R.id.clear_btn:
                // Clearing is skipped when the application has no BLE service.
                BLEServices bleServices = MGApp.getInstance().bleService;
                if (bleServices != null) {
                    bleServices.clearDeviceList(true);
                }
                break;
        }
    }

    private void refreshDevices() {
        BLEServices bleServices = MGApp.getInstance().bleService;
        if (bleServices != null) {
            List<BleDevice> list = bleServices.getDeviceList();
            // The total shows the count at once. For a non-empty list, the rows update later, when
            // SortCallback runs.
            totalView.setText("总:" + (list == null ? 0 : list.size()));
            if (Utility.isCollectionNotEmpty(list)) {
                // Sorting goes to a pool thread, and SortCallback applies the result.
                ThreadPoolManager.getThreadPool().execute(new SortTask(BleScanFragment.this, list, bleServices));
            } else {
                // A null or empty list needs no sort, so it is applied directly.
                deviceMap = bleServices.deviceMap;
                deviceAdapter.setDevices(list);
                deviceAdapter.notifyDataSetChanged();
                scanResults = list;
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the receiver registration made in onActivityCreated.
        receiver.unregister();
    }
}
