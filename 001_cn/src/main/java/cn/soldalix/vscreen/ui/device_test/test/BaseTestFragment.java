/*
 * Shared base for the device test screens: subclasses inflate their layout, call bindViews to wire
 * the common title, close, pass and fail controls, and report outcomes through one TestListener
 * set by the host. Pass and fail clicks become onResult calls that carry the testId from
 * setTestId, with result type 1 for pass and 2 for fail, and close clicks become onClose. The host
 * must call setListener first, because every report is dropped while the listener is null.
 */
package cn.soldalix.vscreen.ui.device_test.test;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.SafetyFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.vbox.R;
import cn.soldalix.vscreen.ui.device_test.model.DeviceTestItem;

import java.util.List;

/**
 * 描述：测试项的基类
*/
public class BaseTestFragment extends SafetyFragment
		implements View.OnClickListener, View.OnTouchListener {
	protected TextView titleText;
	protected ImageButton closeButton;
	protected LinearLayout parentLayout;
	/**
	 * Seconds counted by a subclass or set by the host, and sent out by reportElapsed.
	 */
	protected long elapsedSeconds = 0;
	protected Button unPassButton;
	protected Button passButton;

	public void close() {
		if (listener != null) {
			listener.onClose();
		}
	}

	public void setElapsedSeconds(long elapsedSeconds) {
		this.elapsedSeconds = elapsedSeconds;
	}

	/**
	 * Each control is optional in a layout: a missing id gives null and is skipped, so layouts
	 * without pass or fail buttons still bind.
	 */
	protected void bindViews(View view) {
		view.findViewById(R.id.actionParentId);
		titleText = (TextView) view.findViewById(R.id.titleTxtId);
		closeButton = (ImageButton) view.findViewById(R.id.closeBtnId);
		if (closeButton != null) {
			closeButton.setOnClickListener(this);
		}
		parentLayout = (LinearLayout) view.findViewById(R.id.parenId);
		unPassButton = (Button) view.findViewById(R.id.unPassBtnId);
		if (unPassButton != null) {
			unPassButton.setOnClickListener(this);
		}
		passButton = (Button) view.findViewById(R.id.passBtnId);
		if (passButton != null) {
			passButton.setOnClickListener(this);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setOnTouchListener(this);
	}

	private TestListener listener;

	public void setListener(TestListener listener) {
		this.listener = listener;
	}

	public interface TestListener {

		void onClose();

		void onResult(String testId, int resultType, List<DeviceTestItem.SubItem> items, String failReason); // 结果测试结果上报

		void onElapsed(long elapsedSeconds);  // 老化测试的时间上报
	}

	public void onMessage(String content) {
	}

	/**
	 * items may be null, as when the base pass button is clicked.
	 */
	public void submitPass(List<DeviceTestItem.SubItem> items) {
		if (listener != null) {
			listener.onResult(testId, 1, items, null);
		}
	}

	public void submitFail(List<DeviceTestItem.SubItem> items, String failReason) {
		if (listener != null) {
			listener.onResult(testId, 2, items, failReason);
		}
	}

	public void reportElapsed() {
		if (listener != null) {
			listener.onElapsed(elapsedSeconds);
		}
	}

	protected void setTitle(String name) {
		if (titleText != null) {
			titleText.setText(StringUtils.nullToEmpty(name));
		}
	}

	/**
	 * Stays null until setTestId is called, and is passed unchanged in every onResult.
	 */
	private String testId;

	public void setTestId(String testId) {
		this.testId = testId;
	}

	@Override
	public void onClick(View v) {
		// With no listener set, clicks on all three buttons do nothing.
		if (listener != null) {
			final int id = v.getId();
			if (id == R.id.unPassBtnId) {
				submitFail(null, null);
			} else if (id == R.id.passBtnId) {
				submitPass(null);
			} else if (id == R.id.closeBtnId) {
				close();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
