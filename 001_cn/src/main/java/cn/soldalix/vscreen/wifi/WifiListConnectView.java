/*
 * A FrameLayout holding one ListView whose rows are access points built from saved Wi-Fi
 * configurations merged with the latest scan. startScan registers one broadcast receiver and
 * starts a self-reposting task on the main-looper handler that asks WifiManager to scan every 10 s
 * while scanning is true. Every broadcast rebuilds the list in updateAccessPoints, which feeds
 * both the adapter and the listener. Network-state broadcasts also record the latest detailed
 * state in lastState, which is applied to every rebuilt entry. init must run before startScan,
 * connect or any broadcast, because wifiManager and adapter stay null until then.
 */
package cn.soldalix.vscreen.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.utils.WifiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of the Wi-Fi networks in range (and saved ones), kept up to date while scanning, with
 * joining networks.
 * <p>
 * Use: {@link #init()} once the view is inflated, {@link #startScan()} to switch Wi-Fi on and
 * scan every 10 s, {@link #release()} when the screen goes away. Each scan result is reported to
 * the {@link WifiScanStateListener}, sorted as {@link AccessPoint#compareTo(AccessPoint)} orders.
 */
public class WifiListConnectView extends FrameLayout {

    private static final long SCAN_INTERVAL_MS = 10000L;

    /**
     * Receives the access points after each scan; the list may be empty.
     */
    public interface WifiScanStateListener {
        void onScanResult(List<AccessPoint> aps);
    }

    private final ListView listView;
    /**
     * Backing list of the adapter and of the createContextMenu positions, replaced in place only
     * by updateAccessPoints, so row positions and entries always agree after notifyDataSetChanged.
     */
    private final List<AccessPoint> accessPoints = new ArrayList<AccessPoint>();
    /**
     * The main looper runs scanTask, and a receiver registered without a handler gets onReceive
     * there too, so both touch the fields on the same thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WifiManager wifiManager;
    private WifiAdapter adapter;
    private WifiScanStateListener listener;
    /**
     * Null until the first NETWORK_STATE_CHANGED broadcast carries a NetworkInfo; it is handed to
     * every AccessPoint on each rebuild.
     */
    private NetworkInfo.DetailedState lastState;
    /**
     * Guards against registering twice and against unregisterReceiver, which throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean receiverRegistered;
    private boolean scanning;

    private final Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            // Ends the chain once release has cleared scanning.
            if (!scanning) {
                return;
            }
            wifiManager.startScan();
            // Reposts itself, so one pending copy keeps scanning every SCAN_INTERVAL_MS.
            handler.postDelayed(this, SCAN_INTERVAL_MS);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action's intent carries a NetworkInfo; scan-result and Wi-Fi-state
            // broadcasts just trigger the rebuild below.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    lastState = info.getDetailedState();
                }
            }
            updateAccessPoints();
        }
    };

    public WifiListConnectView(Context context) {
        this(context, null);
    }

    public WifiListConnectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WifiListConnectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Binds the Wi-Fi service and the list adapter. Call once before the other methods.
     */
    public void init() {
        // The service is taken from the application context, so it does not hold this view's
        // context.
        wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        adapter = new WifiAdapter();
        listView.setAdapter(adapter);
    }

    public void setWifiScanStateListener(WifiScanStateListener listener) {
        this.listener = listener;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Switches Wi-Fi on and scans now and every 10 s until {@link #release()}.
     */
    public void startScan() {
        // A repeated startScan reuses the existing registration.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            getContext().registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        scanning = true;
        // Dropping any pending run before posting keeps a single chain; without it, two startScan
        // calls would leave two chains and a scan about every 5 s.
        handler.removeCallbacks(scanTask);
        handler.post(scanTask);
    }

    /**
     * Stops scanning and unregisters from Wi-Fi broadcasts.
     */
    public void release() {
        scanning = false;
        handler.removeCallbacks(scanTask);
        if (receiverRegistered) {
            getContext().unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    /**
     * Joins the network: a saved one directly, otherwise with the given password (ignored for an
     * open network). Returns false when the network cannot be joined this way (EAP) or Wi-Fi
     * refused it.
     */
    public boolean connect(AccessPoint accessPoint, String password) {
        // A saved network is joined by its id, and the password is ignored; true asks Wi-Fi to
        // disable the other networks.
        if (accessPoint.networkId != WifiConfiguration.INVALID_NETWORK_ID) {
            return wifiManager.enableNetwork(accessPoint.networkId, true);
        }
        WifiConfiguration config;
        switch (accessPoint.security) {
            case AccessPoint.SECURITY_NONE:
                // prepareConfig has to run before getConfig, which returns the configuration it
                // builds.
                accessPoint.prepareConfig();
                config = accessPoint.getConfig();
                break;
            case AccessPoint.SECURITY_WEP:
                config = new WifiConfiguration();
                config.SSID = AccessPoint.quoteSsid(accessPoint.ssid);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                // Key slot 0 is filled and also chosen as the transmit key, with open or shared
                // authentication allowed.
                config.wepKeys[0] = WifiHelper.wepKey(password);
                config.wepTxKeyIndex = 0;
                break;
            case AccessPoint.SECURITY_PSK:
                config = new WifiConfiguration();
                config.SSID = AccessPoint.quoteSsid(accessPoint.ssid);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                // Quotes mark the key as an ASCII passphrase, so password abc12345 is stored as
                // "abc12345" with its quotes.
                config.preSharedKey = '"' + password + '"';
                break;
            default:
                // Any other security type returns without touching Wi-Fi.
                return false;
        }
        int networkId = wifiManager.addNetwork(config);
        // addNetwork returns -1 when Wi-Fi refuses the configuration.
        if (networkId == -1) {
            return false;
        }
        // Storing the new id means a later connect for this access point takes the saved branch.
        accessPoint.networkId = networkId;
        return wifiManager.enableNetwork(networkId, true);
    }

    /**
     * Fills the context menu of the list row at position: join (for an open or saved network
     * that is not connected).
     */
    public void createContextMenu(ContextMenu menu, int position) {
        // Guards against a position that no longer exists after a rebuild.
        if (position < 0 || position >= accessPoints.size()) {
            return;
        }
        final AccessPoint ap = accessPoints.get(position);
        menu.setHeaderTitle(ap.ssid);
        boolean saved = ap.networkId != WifiConfiguration.INVALID_NETWORK_ID;
        // Only networks that need no password here get the join item, so connect(ap, null) always
        // takes the saved or open branch.
        if (!ap.isConnected() && (saved || ap.security == AccessPoint.SECURITY_NONE)) {
            menu.add("连接").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    connect(ap, null);
                    return true;
                }
            });
        }
    }

    /**
     * Rebuilds the list from the saved networks and the latest scan, marks the connected one and
     * tells the listener.
     */
    private void updateAccessPoints() {
        // A fresh list is built and swapped in at the end, so the adapter never sees a half-merged
        // list.
        List<AccessPoint> aps = new ArrayList<AccessPoint>();
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        // A null list of saved networks is treated as none.
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                aps.add(new AccessPoint(config));
            }
        }
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // Hidden and ad-hoc networks are not listed.
                if (TextUtils.isEmpty(result.SSID) || result.capabilities.contains("[IBSS]")) {
                    continue;
                }
                // A result is added only when no entry matches it yet; this includes entries added
                // from earlier results in this loop, because aps grows as it goes.
                boolean found = false;
                for (AccessPoint ap : aps) {
                    if (ap.matchesScan(result)) {
                        found = true;
                    }
                }
                if (!found) {
                    aps.add(new AccessPoint(result));
                }
            }
        }
        // One connection snapshot is compared with every entry.
        WifiInfo info = wifiManager.getConnectionInfo();
        for (AccessPoint ap : aps) {
            ap.updateConnectionInfo(info, lastState);
        }
        // The order comes from AccessPoint.compareTo, and the listener sees the same order.
        Collections.sort(aps);

        accessPoints.clear();
        accessPoints.addAll(aps);
        adapter.notifyDataSetChanged();
        if (listener != null) {
            // The listener gets its own copy, so keeping or changing it leaves the adapter's list
            // alone.
            listener.onScanResult(new ArrayList<AccessPoint>(aps));
        }
    }

    private class WifiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return accessPoints.size();
        }

        @Override
        public AccessPoint getItem(int position) {
            return accessPoints.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; otherwise the platform two-line layout is inflated.
            View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            AccessPoint ap = getItem(position);
            TextView title = (TextView) view.findViewById(android.R.id.text1);
            TextView summary = (TextView) view.findViewById(android.R.id.text2);
            title.setText(ap.ssid);
            // The shown level is getLevel() plus one, so level 2 appears as "3/4".
            summary.setText(ap.isConnected() ? "已连接" : "信号: " + (ap.getLevel() + 1) + "/4");
            return view;
        }
    }
}
