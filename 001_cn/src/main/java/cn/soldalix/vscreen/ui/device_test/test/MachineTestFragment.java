/*
 * Burn-in test screen: after the activity is created, a main-thread handler sweeps window
 * brightness up and down every 100 ms. Meanwhile a single-thread scheduled executor adds one to
 * elapsedSeconds each second and posts message 2 to redraw the counter. The dedicated close button
 * reports the elapsed seconds, stops the timer and closes. onDestroyView stops the timer, sets
 * brightness to 200 and clears pending messages.
 */
package cn.soldalix.vscreen.ui.device_test.test;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.vbox.R;
import cn.soldalix.vscreen.ui.device_test.info.DurationFormatter;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 描述：老化测试
*/
public class MachineTestFragment
		extends BaseTestFragment
		implements Handler.Callback {

	private TextView countText;
	private Button closeMachineButton;
	private Handler handler;

	/**
	 * Window brightness on a 0..255 scale, which setBrightness converts to 0.0..1.0.
	 */
	private int brightness = 255;
	private boolean brightnessFalling = false;
	private ScheduledExecutorService timer;
	private StringBuilder builder;

	private void setBrightness(int brightness) {
		WindowManager.LayoutParams wm = getActivity().getWindow().getAttributes();
		// For example, 255 gives 1.0 and 200 gives about 0.78.
		float b = brightness / 255f;
		wm.screenBrightness = b;
		getActivity().getWindow().setAttributes(wm);
	}

	private void stopTimer() {
		if (timer != null) {
			// shutdown stops further ticks, and nulling the field lets both onClick and
			// onDestroyView call this without repeating the shutdown.
			timer.shutdown();
			timer = null;
		}
	}

	private void startMachineTest() {
		setTitle(getString(R.string.test_machine_tips));
		handler = new Handler(this);
		handler.sendEmptyMessageDelayed(1, 100);
		builder = new StringBuilder();
	}

	private void startTimer() {
		timer = new ScheduledThreadPoolExecutor(1);
		// An initial delay of 0 runs the first tick at once, so the counter reads 1 right after
		// start. The count is raised on the executor thread and shown on the main thread through
		// message 2.
		timer.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				elapsedSeconds += 1;
				handler.sendEmptyMessage(2);
			}
		}, 0, 1, TimeUnit.SECONDS);
	}

	@Override
	protected void bindViews(View view) {
		super.bindViews(view);
		// The standard close button is hidden; closing goes through closeMachineButton, which this
		// layout must contain.
		ViewUtil.hideView(closeButton);
		countText = (TextView) view.findViewById(R.id.countTimeTxtId);
		ViewUtil.showView(countText);
		closeMachineButton = (Button) view.findViewById(R.id.closeMachineBtnId);
		closeMachineButton.setOnClickListener(this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 1: {
				// Triangle wave in steps of 5 every 100 ms: 255 down to 0 takes 51 steps, back up
				// another 51, about 10.2 s per cycle.
				if (brightness >= 255) {
					brightnessFalling = true;
				}
				if (brightness <= 0) {
					brightnessFalling = false;
				}
				if (brightnessFalling) {
					brightness -= 5;
				} else {
					brightness += 5;
				}
				setBrightness(brightness);
				handler.sendEmptyMessageDelayed(1, 100);
			}
			break;
			case 2: {
				// The builder is emptied and reused, so one buffer serves every redraw.
				if (builder != null) {
					builder.delete(0, builder.length());
				}
				countText.setText(DurationFormatter.formatDuration(builder, elapsedSeconds));
			}
			break;
			default:
				break;
		}
		return false;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startMachineTest();
		startTimer();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.closeMachineBtnId) {
			// The elapsed time is reported first, before the timer stops and the host is told to
			// close.
			reportElapsed();
			stopTimer();
			close();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device_machine_test, container, false);
		bindViews(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		stopTimer();
		setBrightness(200);
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}
}
