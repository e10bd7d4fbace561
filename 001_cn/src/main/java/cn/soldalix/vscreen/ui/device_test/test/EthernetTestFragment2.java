/*
 * Ethernet check screen: once the activity is created, it sets the title, turns Wi-Fi off, listens
 * for connectivity broadcasts and starts a 2-second poll on the main-thread handler. Both paths
 * end in refreshAddresses, which reads the IP and MAC through NetworkAddress. Each line turns
 * green when its value exists, and red with a default text when it is empty. Each poll also writes
 * ethernet_on = 1 into system settings. The receiver and the poll last until onDestroyView, which
 * unregisters the one and clears the other.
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

public class EthernetTestFragment2
		extends BaseTestFragment
		implements Handler.Callback {
	private TextView ipAddressText;
	private TextView macAddressText;
	private Handler handler;

	private void startEthernetTest() {
		setTitle(getString(R.string.device_test_ethernet_80));
		handler = new Handler(this);

		// Registered before Wi-Fi is switched off, so broadcasts sent after the switch-off already
		// reach the receiver.
		registerNetworkReceiver();

		// Needs the fragment attached, since getActivity() is dereferenced directly.
		WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(false);

		// 打开网络
		handler.sendEmptyMessageDelayed(1, 2000);
	}

	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Only CONNECTIVITY_ACTION with ethernet-type network info refreshes the display;
			// other actions in the filter and other network types leave it unchanged.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (networkInfo == null) {
					return;
				}
				int netType = networkInfo.getType();
				if (netType == ConnectivityManager.TYPE_ETHERNET) {
					refreshAddresses();
				}
			}
		}
	};

	private void registerNetworkReceiver() {
		IntentFilter netFilter = new IntentFilter();
		netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		netFilter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");

		getActivity().registerReceiver(networkReceiver, netFilter);
	}

	private void refreshAddresses() {
		// Broadcasts and delayed messages can arrive after the activity is gone or finishing; they
		// return here without touching the views.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		String ipAddress = NetworkAddress.getIpAddress();
		String macAddress = NetworkAddress.getMacAddress();
		if (StringUtils.isEmpty(ipAddress)) {
			ipAddressText.setTextColor(Color.parseColor("#ff0000"));
			ipAddressText.setText(getString(R.string.text_default_ip) + "(异常)" + "(未连接)");
		} else {
			ipAddressText.setTextColor(Color.parseColor("#05E941"));
			ipAddressText.setText(ipAddress + "(正常)" + "(已连接)");
		}
		if (StringUtils.isEmpty(macAddress)) {
			macAddressText.setTextColor(Color.parseColor("#ff0000"));
			macAddressText.setText(getString(R.string.text_default_mac) + "(异常)");
		} else {
			macAddressText.setTextColor(Color.parseColor("#05E941"));
			macAddressText.setText(macAddress + "(正常)");
		}
	}

	@Override
	protected void bindViews(View view) {
		super.bindViews(view);
		ipAddressText = (TextView) view.findViewById(R.id.ipAddressId);
		macAddressText = (TextView) view.findViewById(R.id.macAddressId);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Self-rescheduling: each run posts the next message 2000 ms later, so the poll repeats
		// until onDestroyView removes pending messages. Returning false lets the plain Handler's
		// own handleMessage run, which does nothing.
		if (msg.what == 1) {
			Settings.System.putInt(getActivity().getContentResolver(), "ethernet_on", 1);
			refreshAddresses();
			handler.sendEmptyMessageDelayed(1, 2000);
			return false;
		}
		return false;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startEthernetTest();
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
		View view = inflater.inflate(R.layout.device_ethernet_test, container, false);
		bindViews(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing pending messages ends the poll, so no refresh runs after the views are
		// destroyed.
		getActivity().unregisterReceiver(networkReceiver);
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}
}
