/*
 * Runs the wired-network test screen. When the activity is created, it turns Wi-Fi off, registers
 * a connectivity receiver and starts a handler loop. Every 2 seconds the loop sets the ethernet_on
 * system setting and redraws the IP and MAC lines. Both the receiver and the loop call
 * refreshNetworkInfo. onDestroyView unregisters the receiver and drops the pending loop messages.
 */
package cn.soldalix.vscreen.ui.device_test.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.vbox.R;
import cn.soldalix.vscreen.ui.device_test.info.NetworkAddress;

public class EthernetTestFragment extends BaseTestFragment implements Handler.Callback {

    private TextView ipText;

    private TextView macText;

    private Handler handler;

    /**
     * Must run after bindViews, because refreshes write into the views looked up there;
     * onCreateView comes before onActivityCreated, which keeps that order.
     */
    private void setupEthernet() {
        setTitle(getString(R.string.device_test_ethernet_50));
        handler = new Handler(this);
        registerNetworkReceiver();
        WifiManager manager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        manager.setWifiEnabled(false);

        // The first tick comes 2 seconds after setup. handleMessage then reschedules itself, so
        // the loop runs until onDestroyView clears the queue.
        handler.sendEmptyMessageDelayed(1, 2000);
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
        getActivity().registerReceiver(networkReceiver, filter);
    }

    /**
     * Acts only on connectivity broadcasts whose network info is of ethernet type; other
     * broadcasts matching the filter do nothing here.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) { //网络状态
                NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info == null) {
                    return;
                }
                if (info.getType() == ConnectivityManager.TYPE_ETHERNET) { // 以太网
                    refreshNetworkInfo();
                }
            }
        }
    };

    private void refreshNetworkInfo() {
        // The receiver and the handler can fire after the fragment leaves its activity. Returning
        // here avoids getString and view updates on a detached fragment.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        String ip = NetworkAddress.getIpAddress();
        String mac = NetworkAddress.getMacAddress();
        // An empty or null IP shows the default IP text with an abnormal, not-connected suffix in
        // the error color. Otherwise the IP is shown with a normal, connected suffix in the ok
        // color.
        if (StringUtils.isEmpty(ip)) {
            ipText.setTextColor(Color.parseColor("#ff0000"));
            ipText.setText(getString(R.string.text_default_ip) + "(异常)(未连接)");
        } else {
            ipText.setTextColor(Color.parseColor("#05E941"));
            ipText.setText(ip + "(正常)(已连接)");
        }
        // The MAC line follows the same rule, independently of the IP result.
        if (StringUtils.isEmpty(mac)) {
            macText.setTextColor(Color.parseColor("#ff0000"));
            macText.setText(getString(R.string.text_default_mac) + "(异常)");
        } else {
            macText.setTextColor(Color.parseColor("#05E941"));
            macText.setText(mac + "(正常)");
        }
    }

    public EthernetTestFragment() {
        // Required empty public constructor
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        ipText = (TextView)view.findViewById(R.id.ipAddressId);
        macText = (TextView)view.findViewById(R.id.macAddressId);
    }

    /**
     * Only message 1 is handled. Returning false passes the message on to Handler's own
     * handleMessage, which does nothing here.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            Settings.System.putInt(getActivity().getContentResolver(), "ethernet_on", 1);
            refreshNetworkInfo();
            handler.sendEmptyMessageDelayed(1, 2000);
        }
        return false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupEthernet();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.device_ethernet_test, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerReceiver in setupEthernet; the fragment keeps the receiver in a
        // field, so the same instance is removed.
        getActivity().unregisterReceiver(networkReceiver);
        // Clearing all messages stops the 2-second loop. handler stays null if setupEthernet never
        // ran.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
