package cn.soldalix.vscreen.ui.device_test.test;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.vbox.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 蓝牙自测界面
 */
public class BluetoothTestFragment extends BaseTestFragment implements Handler.Callback {

    private TextView bluetoothText;

    private ListView deviceListView;

    private BluetoothDeviceAdapter deviceAdapter;

    private BluetoothAdapter bluetoothAdapter;

    private Handler handler;

    private View       parentView;

    private View       loadingView;

    private List<BluetoothDevice> devices;

    private Map<String, String> macAddresses = new HashMap<>();

    /** 蓝牙扫描回调 */
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /** 蓝牙扫描回调 */
    private ScanCallbackImpl scanCallback;

    /** BLE扫描 */
    private BluetoothLeScanner leScanner;

    public BluetoothTestFragment() {
        devices = new ArrayList<>();
    }

    /**
     * Keeps each address once and ignores devices that have no address. Synchronized so the map
     * check and the insert happen as one step when scan callbacks overlap.
     */
    private synchronized void addDevice(BluetoothDevice device) {
        if (device == null || StringUtils.isEmpty(device.getAddress())) {
            return;
        }
        if (macAddresses == null || macAddresses.containsKey(device.getAddress())) {
            return;
        }
        // Only the key matters. The value is never read.
        macAddresses.put(device.getAddress(), "mac");

        // The adapter gets a copy of this list on each refresh, so a new entry appears on the next
        // refresh.
        devices.add(device);
        // Debounce: each new device pushes the refresh back. Devices found at 0, 50 and 120 ms
        // produce one refresh, at 320 ms.
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        handler.sendEmptyMessageDelayed(1, 200);
    }

    /**
     * 检测蓝牙状态，如果蓝牙状态为未打开，则打开蓝牙
     */
    private void checkBluetooth() {
        if (MGApp.getInstance().bleService != null) {
            MGApp.getInstance().bleService.stopScanBle();
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            ToastUtil.showToast(getContext(), getString(R.string.match_vband_err_bt_unsupport));
            return;
        }
        // enable() returns before the radio is on. Message 2 retries startScan after 1.5 s.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            if (handler.hasMessages(2)) {
                handler.removeMessages(2);
            }
            handler.sendEmptyMessageDelayed(2, 1500);
            return;
        }
        startScan();
    }

    /**
     * 初始化蓝牙测试
     */
    private void initBluetooth() {
        setTitle(getString(R.string.device_test_bluetooth));
        checkBluetooth();

    }

    /**
     * Needs bluetoothAdapter to be non-null. If the radio is still off, it reposts message 2, so
     * it polls every 1.5 s until Bluetooth is enabled.
     */
    private void startScan() {
        // 开始扫描
        if (bluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= 21) {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                scanCallback = new ScanCallbackImpl();
                ScanSettings.Builder builder = new ScanSettings.Builder();
                // A delay of 0 delivers each result through onScanResult. Batched results would
                // arrive in onBatchScanResults, which adds nothing.
                builder.setReportDelay(0);
                builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                // Null filters report every advertising device.
                leScanner.startScan(null, builder.build(), scanCallback);
            } else if (Build.VERSION.SDK_INT >= 18) {
                leScanCallback = new LeScanCallbackImpl();
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        } else {
            handler.sendEmptyMessageDelayed(2, 1500);
        }
    }

    /**
     * Follows the same SDK split as startScan. The null checks cover a scan that never started.
     */
    private void stopScan() {
        if (Build.VERSION.SDK_INT >= 21) {
            if (leScanner != null && scanCallback != null) {
                leScanner.stopScan(scanCallback);
            }
        } else if (Build.VERSION.SDK_INT >= 18) {
            if (bluetoothAdapter != null && leScanCallback != null) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
    }

    /**
     * 绑定视图，初始化设备列表和Handler
     *
     * @param view The View inflated in {@link #onCreateView}.
     */
    @Override
    protected void bindViews(View view) {
        // Creates the handler. This must run before onActivityCreated, because checkBluetooth and
        // addDevice post to it.
        super.bindViews(view);
        bluetoothText = (TextView) view.findViewById(R.id.bluetoothTxtId);
        deviceListView = (ListView) view.findViewById(R.id.bluetoothListId);
        deviceAdapter = new BluetoothDeviceAdapter(getContext());
        deviceListView.setAdapter(deviceAdapter);
        parentView = view.findViewById(R.id.bluetoothParentId);
        loadingView = view.findViewById(R.id.loadingViewId);
        handler = new Handler(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        // The loading view stays up until the first device triggers this message. Only then are
        // the list and this adapter's MAC shown.
        case 1:
            if (bluetoothAdapter != null) {
                ViewUtil.hideView(loadingView);
                ViewUtil.showView(parentView);
                // getAddress() is called on every refresh, not only the first.
                bluetoothText.setText("蓝牙MAC:" + bluetoothAdapter.getAddress());
            }
            List<BluetoothDevice> snapshot;
            synchronized (this) {
                snapshot = new ArrayList<>(devices);
            }
            deviceAdapter.setDevices(snapshot);
            break;
        case 2:
            startScan();
            break;
        }
        // Returning false lets Handler.handleMessage run as well.
        return false;
    }

    /**
     * Called when the fragment's activity has been created and this fragment's view hierarchy instantiated. It can be
     * used to do final initialization once these pieces are in place, such as retrieving views or restoring state. It
     * is also useful for fragments that use {@link #setRetainInstance(boolean)} to retain their instance, as this
     * callback tells the fragment when it is fully associated with the new activity instance. This is called after
     * {@link #onCreateView} and before {@link #onViewStateRestored(Bundle)}.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initBluetooth();
    }

    /**
     * Called when a fragment is first attached to its context. {@link #onCreate(Bundle)} will be called after this.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * Called to have the fragment instantiate its user interface view. This is optional, and non-graphical fragments
     * can return null. This will be called between {@link #onCreate(Bundle)} and
     * {@link #onActivityCreated(Bundle)}.
     * <p/>
     * If you return a View from here, you will later be called in {@link #onDestroyView} when the view is being
     * released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to. The
     *                           fragment should not add the view itself, but this can be used to generate the
     *                           LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given
     *                           here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.device_bluetooth_test, container, false);
        bindViews(rootView);
        return rootView;
    }

    /**
     * Called when the view previously created by {@link #onCreateView} has been detached from the fragment. The next
     * time the fragment needs to be displayed, a new view will be created.
     *
     * @see #onCreateView
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending messages are removed first, so a queued message 2 cannot restart the scan after
        // it stops.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Clearing the keys and the list lets the same devices be added again when a new view is created.
        macAddresses.clear();
        devices.clear();
        stopScan();
        if (MGApp.getInstance().bleService != null) {
            MGApp.getInstance().bleService.restartScan();
        }
    }

    /**
     * 低版本蓝牙扫描回调
     */
    @TargetApi(18)
    private class LeScanCallbackImpl implements BluetoothAdapter.LeScanCallback {

        public LeScanCallbackImpl() {
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            addDevice(device);
        }
    }

    /**
     * BLE扫描回调
     *
     */
    @TargetApi(21)
    private class ScanCallbackImpl extends ScanCallback {

        public ScanCallbackImpl() {
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice bluetoothDevice = result.getDevice();
            super.onScanResult(callbackType, result);

            addDevice(bluetoothDevice);
        }
    }

    /**
     * Read-only device list. Rows are not clickable, because every item reports disabled.
     */
    private class BluetoothDeviceAdapter extends BaseAdapter {

        private List<BluetoothDevice> devices;

        private Context context;

        /**
         * Indicates whether all the items in this adapter are enabled. If the
         * value returned by this method changes over time, there is no guarantee
         * it will take effect.  If true the value returned by {@link #isEnabled(int)}
         * for each item in the adapter must be {@code true}.
         *
         * @return {@code true} if all items are enabled, {@code false} otherwise.
         * @see #isEnabled(int)
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Returns true if the item at the specified position is not a
         * separator.  (A separator is a non-selectable, non-clickable item).
         * <p/>
         * The result is unspecified if position is invalid. An {@link ArrayAdapter}
         * will ensure that the position is valid.
         *
         * @param position Index of the item
         * @return True if the item is not a separator
         */
        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, which agrees with areAllItemsEnabled returning false.
            return false;
        }

        /**
         * How many items are in the data set represented by this Adapter.
         *
         * @return Count of items.
         */
        @Override
        public int getCount() {
            return devices != null ? devices.size() : 0;
        }

        /**
         * Get the data item associated with the specified position in the data set.
         *
         * @param position Position of the item whose data we want within the adapter's
         *                 data set.
         * @return The data at the specified position.
         */
        @Override
        public Object getItem(int position) {
            return devices != null ? devices.get(position) : null;
        }

        /**
         * Get the row id associated with the specified position in the list.
         *
         * @param position The position of the item within the adapter's data set whose row id we want.
         * @return The id of the item at the specified position.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Get a View that displays the data at the specified position in the data set. You can either create a View
         * manually or inflate it from an XML layout file. When the View is inflated, the parent View (GridView,
         * ListView...) will apply layout parameters defined in the view.
         * <p/>
         * Note: Don't make any assumptions on the nature of the view returned by this method; particularly don't cast it
         * to anything other than the base android.view.View class.
         *
         * @param position    The position of the item within the adapter's data set of the item whose view we want.
         * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and
         *                    of an appropriate type before using. If it is not possible to convert this view to
         *                    display the correct data, this method can create a new view.
         * @param parent      The parent that this view will eventually be attached to
         * @return A View corresponding to the data at the specified position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if(convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.device_test_bluetooth_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.nameText = (TextView) convertView.findViewById(R.id.cardNameTxtId);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BluetoothDevice device = null;
            // Guards against a position past the end if the list changes between count and bind.
            if (devices != null && position < devices.size()) {
                device = devices.get(position);
            }
            if (device != null) {
                // Falls back to the address when the device has no name. A null value shows as
                // empty text.
                holder.nameText.setText(StringUtils.isEmpty(device.getName()) ? StringUtils.nullToEmpty(device.getAddress()) : StringUtils.nullToEmpty(device.getName()));
            } else {
                holder.nameText.setText("");
            }
            return convertView;
        }

        public BluetoothDeviceAdapter(Context context) {
            this.context = context;
        }

        /**
         * Stores the list by reference, not a copy.
         */
        public void setDevices(List<BluetoothDevice> devices) {
            this.devices = devices;
            notifyDataSetChanged();
        }

        class ViewHolder {
            public TextView nameText;
        }
    }
}
