/*
 * Shows a Wi-Fi scan list and tries to join the access point whose SSID is "TESTNET". bindViews
 * initialises the list view and creates the handler, and onActivityCreated registers the list's
 * context menu and starts the scan. The scan listener stores the latest non-empty result in
 * accessPoints. Message 1 polls that result every 3000 ms and stops once a connected point or the
 * target SSID is found.
 */
package cn.soldalix.vscreen.ui.device_test.test;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.vbox.R;
import cn.soldalix.vscreen.wifi.AccessPoint;
import cn.soldalix.vscreen.wifi.WifiListConnectView;

import java.util.List;

public class WifiTestFragment extends BaseTestFragment implements Handler.Callback {

    private WifiListConnectView wifiListView;
    private TextView wifiTipsText;
    private Handler handler;
    private List<AccessPoint> accessPoints;

    private void startWifiScan() {
        setTitle(getString(R.string.device_test_wifi));
        ViewUtil.showView(wifiListView);
        wifiListView.setWifiScanStateListener(new WifiListConnectView.WifiScanStateListener() {
            @Override
            public void onScanResult(List<AccessPoint> aps) {
                // An empty or null result leaves accessPoints holding the previous non-empty list.
                if (aps == null || aps.isEmpty()) {
                    ViewUtil.showView(parentLayout);
                    ViewUtil.showView(wifiTipsText);
                } else {
                    accessPoints = aps;
                    ViewUtil.showView(wifiListView);
                    ViewUtil.hideView(wifiTipsText);
                }
            }
        });
        wifiListView.startScan();
        // Removing the pending message first keeps a single poll queued.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    @Override
    protected void bindViews(View contentView) {
        super.bindViews(contentView);
        wifiTipsText = (TextView) contentView.findViewById(R.id.wifiTipsId);
        wifiListView = (WifiListConnectView) contentView.findViewById(R.id.wifiConnectViewId);
        wifiListView.init();
        // The handler is created here, during onCreateView, so it already exists when
        // onActivityCreated calls startWifiScan.
        handler = new Handler(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // The scan stops at the first connected point or the first SSID match, in list
                // order. A connected point that comes after the match is never seen.
                if (accessPoints != null) {
                    AccessPoint accessPoint = null;
                    for (AccessPoint point : accessPoints) {
                        // already connected to a network: stop retrying
                        if (point.isConnected()) {
                            handler.removeMessages(1);
                            return false;
                        }
                        if ("TESTNET".equals(point.getSsid())) {
                            accessPoint = point;
                            break;
                        }
                    }
                    if (accessPoint != null) {
                        // A connect is tried only when the level is above -1. In both cases the
                        // method returns without rescheduling, so polling ends once the SSID has
                        // been seen.
                        if (accessPoint.getLevel() > -1) {
                            wifiListView.connect(accessPoint, "YOUR_WIFI_PASSWORD");
                        }
                        return false;
                    }
                }
                // This is reached when no scan result is stored yet or the SSID is absent from it,
                // and it retries after 3000 ms.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 3000);
        }
        return false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerForContextMenu(wifiListView.getListView());
        startWifiScan();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only adapter-backed menu info carries a row position, so other menu info adds no list
        // items.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            wifiListView.createContextMenu(menu, position);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_wifi_test, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        wifiListView.release();
        unregisterForContextMenu(wifiListView.getListView());
        // Clearing the queue stops a delayed poll from calling connect on a released list view.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
