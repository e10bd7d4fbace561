/*
 * Fills the version test screen with the display, release, kernel, baseband and build strings and
 * the device serial number. onCreateView inflates the layout and binds the text views, and
 * onActivityCreated then fills them once, with no later refresh.
 */
package cn.soldalix.vscreen.ui.device_test.test;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.vbox.R;
import cn.soldalix.vscreen.ui.device_test.info.DeviceInfo;

public class VersionTestFragment extends BaseTestFragment {

    private TextView androidVersionText;
    private TextView firmwareVersionText;
    private TextView kernelVersionText;
    private TextView baseVersionText;
    private TextView productVersionText;
    private TextView snText;

    private void showVersionInfo() {
        setTitle(getString(R.string.test_version_name));
        // nullToEmpty guards these three lookups, so a missing value shows as blank text.
        androidVersionText.setText(StringUtils.nullToEmpty(DeviceInfo.getDisplayVersion()));
        firmwareVersionText.setText(Build.VERSION.RELEASE);
        kernelVersionText.setText(StringUtils.nullToEmpty(DeviceInfo.getKernelVersion()));
        baseVersionText.setText(StringUtils.nullToEmpty(DeviceInfo.getBasebandVersion()));
        productVersionText.setText(Build.DISPLAY);
        // Both properties are read in order, and there is no break. If both are non-empty, the
        // later ro.serialno value overwrites the first. If neither is set, the view keeps whatever
        // text the layout gave it.
        String[] properties = {"ro.boot.serialno", "ro.serialno"};
        for (String property : properties) {
            String sn = DeviceInfo.getSystemProperty(property);
            if (!StringUtils.isEmpty(sn)) {
                snText.setText(sn);
            }
        }
    }

    @Override
    protected void bindViews(View contentView) {
        super.bindViews(contentView);
        androidVersionText = (TextView) contentView.findViewById(R.id.androidVersionTxtId);
        firmwareVersionText = (TextView) contentView.findViewById(R.id.firmwareVersionTxtId);
        kernelVersionText = (TextView) contentView.findViewById(R.id.kernelVersionTxtId);
        baseVersionText = (TextView) contentView.findViewById(R.id.baseVersionTxtId);
        productVersionText = (TextView) contentView.findViewById(R.id.productVersionTxtId);
        snText = (TextView) contentView.findViewById(R.id.snTxtId);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are already bound at this point, because onCreateView runs before
        // onActivityCreated.
        showVersionInfo();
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
        View view = inflater.inflate(R.layout.device_version_test, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
