/*
 * Settings screen for the server base URL. It shows the current base, business, file and channel
 * URLs and the stored domain config URL, and it lets the user pick a preset from a spinner or type
 * a URL, saving the choice to AppPreferences and ServerUris. onViewCreated binds the views, then
 * onActivityCreated registers an update receiver and builds the spinner and the reboot handler.
 * Each successful save or clear restarts a 3-second delayed reboot message, and onDestroyView
 * cancels that message and unregisters the receiver.
 */
package app.uri;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.logic.services.RebootService;
import cn.soldalix.groups.ui.base.ResponseFragment;
import cn.soldalix.groups.utils.DensityUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StatusBarHelper;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.vbox.R;

import java.util.ArrayList;
import java.util.List;

@FragmentName("ScreenServiceUriFragment")
public class UriSettingsFragment extends ResponseFragment implements View.OnClickListener{

    private Spinner urlSpinner;
    private TextView   curUrlView;
    private TextView configUrlView; // 域名管理地址
    private TextView  busnessUrlView;
    private TextView  fileUrlView;
    private TextView  channelUrlView;
    /**
     * Replaced in initSpinner by a handler whose callback reboots on message 1; this first
     * instance has no callback.
     */
    private Handler handler = new Handler();
    private EditText editUrl;
    private List<String> urlList;
    /**
     * Set only by a real spinner pick; while it is null, onClick falls back to the typed URL.
     */
    private String selectedUrl;
    private boolean firstSelection = true; // 解决Spinner初始创建时自动触发onItemSelected的问题
    /**
     * Registered in onActivityCreated and unregistered in onDestroyView; it refreshes the shown
     * URLs on the update-uri broadcast.
     */
    private BroadcastReceiver updateReceiver;

    /**
     * Must run before initSpinner, which uses the views found here; onViewCreated precedes
     * onActivityCreated in the fragment lifecycle, so that order holds.
     */
    private void bindViews(View v) {
        urlSpinner = (Spinner) v.findViewById(R.id.url_spinner);
        curUrlView = (TextView) v.findViewById(R.id.curUrlTxt);
        configUrlView = (TextView) v.findViewById(R.id.configUrlTxt);
        busnessUrlView = (TextView) v.findViewById(R.id.busnessUrlTxt);
        fileUrlView = (TextView) v.findViewById(R.id.fileUrlTxt);
        channelUrlView = (TextView) v.findViewById(R.id.channelUrlTxt);
        editUrl = (EditText) v.findViewById(R.id.edit_url);

        v.findViewById(R.id.ok_btn).setOnClickListener(this);
        v.findViewById(R.id.clear_btn).setOnClickListener(this);
        // The spinner's automatic first callback (position 0) on each new view is not a pick.
        firstSelection = true;
    }

    private void initSpinner() {
        // Message 1 triggers RebootService.reboot; returning false hands the message on to the
        // plain Handler's own handleMessage, which does nothing.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                int what = msg.what;
                if (what == 1) {
                    RebootService.reboot(getContext(),true);
                }
                return false;
            }
        });
        refreshCurrentUrls();
        showConfigUrl();

        // The list order matches spinner positions, because onItemSelected indexes this list by
        // position.
        urlList = new ArrayList<>();
        urlList.add("https://m.primary.example");
        urlList.add("https://m.secondary.example");
        urlList.add("http://api-board.school.example");
        urlList.add("http://tenant.test.primary.example");
        urlList.add("http://dev.secondary.example:7060");
        ArrayAdapter<String> mAdapter = new UrlAdapter(getContext(), urlList);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        urlSpinner.setAdapter(mAdapter);

        // setDropDownVerticalOffset exists only from API 21; the 45 dp offset is converted to
        // pixels for the current screen density.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // >=5.0
            int offset = DensityUtil.dpToPx(getContext(), 45);
            urlSpinner.setDropDownVerticalOffset(offset);
        }

        urlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The automatic first callback hides the displayed item so the spinner looks empty
                // and leaves selectedUrl null; only later callbacks count as picks.
                if (firstSelection) {
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }
                } else {
                    selectedUrl = urlList.get(position);
                }

                firstSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static UriSettingsFragment newInstance() {
        Bundle localBundle = new Bundle();
        UriSettingsFragment fragment = new UriSettingsFragment();
        fragment.setArguments(localBundle);
        return fragment;
    }

    private void showConfigUrl() {
        // Called after every save or clear, so the label always reflects the stored value.
        String configUrl = AppPreferences.getDomainConfigUrl();
        configUrlView.setText(getString(R.string.vs_config_base_uri_address, configUrl));
    }

    private void refreshCurrentUrls() {
        // Guards against an update broadcast arriving while the fragment is not attached, when
        // getString would throw.
        if (!isAdded()) {
            return;
        }

        String baseUri = ServerUris.getBaseUrl();
        curUrlView.setText(getString(R.string.vs_cur_base_uri_address, baseUri));

        // Business and channel URLs may be null, so they are turned into empty strings before
        // formatting.
        String busnessUrl = StringUtils.nullToEmpty(UserInfo.getInstance().getBusinessServer());
        busnessUrlView.setText(getString(R.string.vs_cur_busness_uri_address, busnessUrl));

        String fileUri = ServerUris.getFileServerUrl();
        fileUrlView.setText(getString(R.string.vs_cur_file_uri_address, fileUri));

        String vboxUrl = StringUtils.nullToEmpty(UserInfo.getInstance().getChannelUrl());
        channelUrlView.setText(getString(R.string.vs_cur_channel_uri_address, vboxUrl));
    }

    @Nullable
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup vg, Bundle bundle) {
        return inflater.inflate(R.layout.setting_service_uri_fragment, vg, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        super.onActivityCreated(bundle);
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    String action = intent.getAction();
                    switch (action) {
                        case "cn.soldalix.vbox.action.update.uri" : {
                            refreshCurrentUrls();
                            break;
                        }
                    }
                }
            }
        };
        // Uses LocalBroadcastManager, so only in-process broadcasts with the update-uri action
        // reach the receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("cn.soldalix.vbox.action.update.uri"));

        initSpinner();
    }

    @Override
    public void onClick(View v) {
        // A spinner pick takes priority over typed text; typed text must be non-empty after
        // trimming and pass StringUtils.isValidUrl. Each success saves the URL, updates
        // ServerUris, removes any pending reboot and breaks out to schedule a new one; each
        // failure shows the fail toast and returns with nothing scheduled. E.g. no pick and a
        // field of only spaces trims to empty, so no reboot is queued.
        switch (v.getId()) {
            case R.id.ok_btn: {
                if (!StringUtils.isEmpty(selectedUrl)) {
                    AppPreferences.setDomainConfigUrl(selectedUrl);
                    showConfigUrl();
                    ServerUris.setBaseUrl(selectedUrl);
                    Toast.makeText(getContext(), R.string.vs_config_base_uri_success, Toast.LENGTH_SHORT).show();
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1);
                    }
                } else {
                    String customDomain = editUrl.getText().toString().trim();
                    boolean configUrl = StringUtils.isNotEmpty(customDomain);
                    if (configUrl) {
                        boolean serverUrl = StringUtils.isValidUrl(customDomain);
                        if (serverUrl) {
                            AppPreferences.setDomainConfigUrl(customDomain);
                            showConfigUrl();
                            ServerUris.setBaseUrl(customDomain);
                            Toast.makeText(getContext(), R.string.vs_config_base_uri_success, Toast.LENGTH_SHORT).show();
                            if (handler.hasMessages(1)) {
                                handler.removeMessages(1);
                            }
                        } else {
                            Toast.makeText(getContext(), R.string.vs_config_base_uri_fail, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.vs_config_base_uri_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            break;
            case R.id.clear_btn: {
                // 清除自定义的url
                if (!StringUtils.isEmpty(AppPreferences.getDomainConfigUrl())) {
                    // Only the stored config URL is emptied, and ServerUris keeps its current base
                    // URL; when nothing is stored the method returns and no reboot is queued.
                    AppPreferences.setDomainConfigUrl("");
                    showConfigUrl();
                    Toast.makeText(getContext(), R.string.vs_config_base_uri_success, Toast.LENGTH_SHORT).show();
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1);
                    }
                } else {
                    return;
                }
            }
            break;
            // Other view ids return without scheduling a reboot.
            default:
                return;
        }
        // Reached only after a successful save or clear; any pending message 1 was removed first,
        // so two quick clicks restart the 3000 ms countdown instead of queueing two reboots.
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (updateReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Refreshes the host activity's status bar each time this screen pauses.
        StatusBarHelper.refresh(getActivity());
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle bundle) {
        bindViews(v);
    }

    /**
     * Overrides only the collapsed spinner view to draw black text; drop-down rows use the
     * inherited getDropDownView with the resource set in initSpinner.
     */
    public class UrlAdapter extends ArrayAdapter<String> {
        private Context context;
        private List<String> urls;

        public UrlAdapter(Context context, List<String> layouts) {
            super(context, android.R.layout.simple_spinner_item, layouts);
            this.context = context;
            this.urls = layouts;
        }

        @NonNull
        @Override
        public View getView(int position, View root, @NonNull ViewGroup vg) {
            View v = root;
            // Reuses the recycled view when one is given, otherwise inflates the platform spinner
            // item layout.
            if (v == null) {
                v = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, vg, false);
            }
            // With a null or empty list the view is returned unchanged rather than indexing into
            // it.
            if (urls != null && !urls.isEmpty()) {
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setText(urls.get(position));
                tv.setTextColor(Color.BLACK);
            }
            return v;
        }
    }
}
