/*
 * HDMI check screen: after the activity is created, it sets the title and registers for
 * HDMI_PLUGGED broadcasts, whose boolean "state" extra drives updateHdmiState. A connected state
 * shows the status text and hides the loading view, and a disconnected state does the reverse. The
 * loading view therefore stays up until a plugged broadcast arrives. Handler message 1 offers a
 * second path, which reads the state from a sysfs switch file instead.
 */
package cn.soldalix.vscreen.ui.device_test.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.vbox.R;

import java.io.File;
import java.util.Scanner;

/**
 * 描述：HDMI测试
*/
public class HdmiTestFragment
		extends BaseTestFragment
		implements Handler.Callback {
	private TextView hdmiStatusText;
	private View loadingView;
	private Handler handler;

	private BroadcastReceiver hdmiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if ("android.intent.action.HDMI_PLUGGED".equals(intent.getAction())) {
				// A broadcast without the extra counts as unplugged.
				boolean hdmiState = intent.getBooleanExtra("state", false);
				updateHdmiState(hdmiState);
			}
		}
	};

	private void updateHdmiState(boolean hdmiState) {
		if (hdmiState) {
			ViewUtil.showView(hdmiStatusText);
			ViewUtil.hideView(loadingView);
		} else {
			ViewUtil.hideView(hdmiStatusText);
			ViewUtil.showView(loadingView);
		}
	}

	private void startHdmiTest() {
		setTitle(getString(R.string.test_hdmi_name));
		handler = new Handler(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.HDMI_PLUGGED");

		// Registered on the activity rather than the fragment's context; onDestroyView
		// unregisters it there.
		getActivity().registerReceiver(hdmiReceiver, intentFilter);
	}

	private boolean readHdmiState() {
		// Tries the virtual-device switch path first and falls back to the class path when that
		// file is absent.
		File s = new File("/sys/devices/virtual/switch/hdmi/state");
		if (!s.exists()) {
			s = new File("/sys/class/switch/hdmi/state");
		}
		// Any read failure, such as a missing file or non-numeric content, leaves 0, so errors
		// report unplugged; any positive integer counts as plugged.
		int newState = 0;
		try {
			Scanner scanner = new Scanner(s);
			newState = scanner.nextInt();
			scanner.close();
		} catch (Exception ignored) {
		}
		return newState > 0;
	}

	@Override
	protected void bindViews(View view) {
		super.bindViews(view);
		hdmiStatusText = (TextView) view.findViewById(R.id.checkHdmiResultTxtId);
		loadingView = view.findViewById(R.id.loadingViewId);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			updateHdmiState(readHdmiState());
		}
		// Returning false lets the plain Handler's own handleMessage run as well, which does
		// nothing.
		return false;
	}


	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startHdmiTest();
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
		View view = inflater.inflate(R.layout.device_hdmi_test, container, false);
		bindViews(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears pending messages so no poll touches the views after they are gone.
		getActivity().unregisterReceiver(hdmiReceiver);
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}
}
