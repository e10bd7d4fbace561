/*
 * Appearance checklist: item names and types come from the look_test_list string array, and the
 * screen shows one name at a time until the user presses pass or fail. itemIndex is 1-based and
 * points at the item on screen, so recordResult writes to itemIndex-1 before showNextItem moves
 * on. After the last item, the whole list is submitted as a fail if any item has status 2, and
 * otherwise as a pass.
 */
package cn.soldalix.vscreen.ui.device_test.test;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.vbox.R;
import cn.soldalix.vscreen.ui.device_test.model.DeviceTestItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：外观检查
 */
public class LookCheckTestFragment
		extends BaseTestFragment {
	private int itemIndex;
	private TextView resultText;

	private List<DeviceTestItem.SubItem> items = new ArrayList<>();

	private void recordResult(int result) {
		int index = itemIndex-1;
		if (index < items.size()) {
			DeviceTestItem.SubItem item = items.get(index);
			item.setStatus(result);
		}
	}

	private void loadLookItems() {
		setTitle(getString(R.string.test_check_look));

		// Each entry must hold at least "name;type", since parts 0 and 1 are read without a length
		// check.
		String[] lookItems = getContext().getResources().getStringArray(R.array.look_test_list);
		items.clear();
		if (lookItems != null) {
			for (int index = 0; index < lookItems.length; index++) {
				// This local array shadows the field, hence this.items below.
				String[] items = lookItems[index].split(";");
				DeviceTestItem.SubItem item = new DeviceTestItem.SubItem();
				item.setName(items[0]); // 名称
				item.setType(items[1]); // 类型
				item.setStatus(0); // 未测试状态
				this.items.add(item);
			}
		}
	}

	private void showNextItem() {
		itemIndex++;
		// Example with 3 items: onActivityCreated shows item 1, each click records and advances,
		// and the third click makes itemIndex 4, past the size, which triggers submission. An
		// empty array submits a pass at once.
		if (itemIndex > items.size()) {
			// 测试结束
			boolean havefail = false;
			for (DeviceTestItem.SubItem item : items) {
				if (item.getStatus() == 2) {
					havefail = true;
					break;
				}
			}
			if (havefail) {
				submitFail(items, null);
			} else {
				submitPass(items);
			}
		} else {
			DeviceTestItem.SubItem item = items.get(itemIndex-1);
			resultText.setText(StringUtils.nullToEmpty(item.getName()));
		}
	}

	@Override
	protected void bindViews(View view) {
		super.bindViews(view);
		resultText = (TextView) view.findViewById(R.id.lookCheckTxtId);
	}


	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadLookItems();
		showNextItem();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onClick(View v) {
		// Does not call super, so pass and fail mark only the current item instead of reporting
		// the whole test; close still reaches the listener.
		final int id = v.getId();
		int result = 0;
		if (id == R.id.passBtnId) {
			result = 1;
		} else if (id == R.id.unPassBtnId) {
			result = 2;
		} else if (id == R.id.closeBtnId) {
			close();
		}
		if (result > 0) {
			recordResult(result);
			showNextItem();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device_lookcheck_test, container, false);
		bindViews(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}
}
