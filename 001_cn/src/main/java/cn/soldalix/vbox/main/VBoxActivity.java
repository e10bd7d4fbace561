/*
 * Main screen: shows five tab pages in a ViewPager and keeps VBoxStartServices told whether the
 * app is in the foreground. onCreate sets the layout, builds the tabs, turns Bluetooth on and
 * hands itself to a_2, whose callbacks here answer with toasts. It then writes the client id and a
 * QR image to external storage in the background. onCreate and onResume send true, onStop and
 * onDestroy send false, and onDestroy also releases DeviceController.
 */
package cn.soldalix.vbox.main;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.services.VBoxStartServices;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.base.ResponseFragment;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.qrcode.BackgroundTask;
import cn.soldalix.groups.utils.qrcode.TaskExecutor;
import cn.soldalix.vbox.R;
import cn.solbetor.bluetooth.DeviceController;
import app.uri.UriSettingsFragment;
import app.sydavik.debug.LiveLogger;

import com.ftdi.j2xx.d2xx.a_2;
import com.google.zxing.WriterException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import okio.BufferedSink;
import okio.Okio;

/**
 * 主界面
 */
public class VBoxActivity extends MGBaseFragmentActivity implements a_2.b_2 {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Page index to fragment. The keys 0 to 4 must stay contiguous and in the same order as
     * tabTitles, since the adapter looks both up by position.
     */
    private SparseArray<ResponseFragment> fragments;
    private ArrayList<String> tabTitles;

    /**
     * Set in onCreate; used for the colour lookups.
     */
    private Context context;

    /**
     * Each call starts the service with the flag under "mForeground" and the foreground action.
     * startService delivers every call, so each true or false reaches the service.
     */
    public static void setForeground(Context mContext, boolean value) {
        Intent intent = new Intent(mContext, VBoxStartServices.class);
        intent.putExtra("mForeground", value);
        intent.setAction("cn.soldalix.vbox.action.APP_FOREGROUND");
        mContext.startService(intent);
    }


    /**
     * Create the Intent used to start Main Activity.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, VBoxActivity.class);
        // If an instance is already in the task, the activities above it are closed instead of
        // another copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before enableNfcForeground looks up its views.
        setContentView(R.layout.vbox_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;

        enableNfcForeground();

        setForeground(this, true);
        // The file work runs on TaskExecutor, so onCreate does not wait for storage writes.
        disableNfcForeground();
    }

    /*
     * 在后台把设备编号和二维码保存到外部存储，并通知媒体库扫描
     */
    private void disableNfcForeground() {
        TaskExecutor.getInstance().submit(new BackgroundTask() {
            @Override
            protected void doInBackground() {
                // Both files sit at the root of external storage and are overwritten on each
                // launch.
                File recordFile = new File(Environment.getExternalStorageDirectory(), "VBOX设备编号.txt");
                File imageFile = new File(Environment.getExternalStorageDirectory(), "VBOX二维码.png");

                BufferedSink sink;
                FileOutputStream ost = null;
                // Read before the try and written as UTF-8 text.
                String clientId = MGApp.getClientId(getApplicationContext());
                try {
                    sink = Okio.buffer(Okio.sink(recordFile));
                    sink.writeUtf8(clientId);
                    sink.flush();

                    // The QR code encodes VBoxDebugFragment.buildClientInfo(). A WriterException
                    // from encoding lands in the same catch and skips the PNG.
                    Bitmap bitmap = Utility.createQrCode(VBoxDebugFragment.buildClientInfo());
                    ost = new FileOutputStream(imageFile, false);
                    // PNG is lossless, so the quality value 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, ost);
                    ost.flush();

                } catch (WriterException | IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (ost != null) {
                            ost.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The scan is requested for both paths even when writing failed.
                MediaScannerConnection.scanFile(MGApp.getInstance(),
                        new String[]{recordFile.getAbsolutePath(), imageFile.getAbsolutePath()}, null, null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells the service the app left the foreground before the controller is released.
        setForeground(this, false);
        DeviceController.release();
    }

    //设置 TextView
    private void enableNfcForeground() {
        TextView textView = (TextView) findViewById(R.id.title_text);
        textView.setText(R.string.box_app_name);

        tabLayout = (TabLayout) findViewById(R.id.tab);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        //数据展示界面、调试界面
        fragments = new SparseArray<>();
        VBoxDataFragment mDataFragment = new VBoxDataFragment();
        fragments.put(0, mDataFragment);
        VBoxDebugFragment mDebugFragment = new VBoxDebugFragment();
        fragments.put(1, mDebugFragment);

        BleScanFragment mScanFragment = new BleScanFragment();
        fragments.put(2, mScanFragment);

        // Five titles, one for each fragment key 0 to 4; getPageTitle indexes this list by
        // position.
        tabTitles = new ArrayList<>();
        tabTitles.add("数据展示界面");
        tabTitles.add("调试界面");
        tabTitles.add("蓝牙界面");
        tabTitles.add("V视日志界面");
        tabTitles.add("服务器地址配置");

        fragments.put(3, LiveLogger.newInstance());
        // uri修改界面
        fragments.put(4, UriSettingsFragment.newInstance());

        // The limit equals the page count (5), so every page keeps its view while another tab is
        // shown. BleScanFragment thus keeps receiving refresh broadcasts on other tabs.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(new FragmentTabAdapter(getSupportFragmentManager()));
        // 切换
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.link_text));
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.first_text_color),
                ContextCompat.getColor(this, R.color.link_text));

        // setupWithViewPager takes the tab labels from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        //支持蓝牙
        enableBluetooth(this);

        //空调控制器
        a_2 ir = a_2.b(this);
        // This activity is passed both as a_2.b_2, whose callbacks are below, and as a
        // FragmentActivity.
        ir.a((a_2.b_2) this);
        ir.a((FragmentActivity) this);
    }

    /**
     * FragmentPagerAdapter keeps the fragments it has created in the FragmentManager. getItem is
     * asked only for pages not yet added, so the instances stored in fragments are the ones first
     * shown.
     */
    private class FragmentTabAdapter extends FragmentPagerAdapter {
        FragmentTabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }
    }

    /**
     * Ensures Bluetooth is available on the device and enables it if it is off.
     */
    public boolean enableBluetooth(Context context) {
        // Null on devices without Bluetooth, which makes the method return false.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Log.i("VBoxActivity", "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        //直接开启蓝牙
        if (!mBluetoothAdapter.isEnabled()) {
            // enable() is asynchronous, so true here means Bluetooth was on or a switch-on was
            // requested. The caller ignores the result.
            mBluetoothAdapter.enable();
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onResume, which sends true again when the screen returns.
        setForeground(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setForeground(this, true);
    }

    @Override
    public void a(Context context, Intent intent) {

    }

    @Override
    public void b(Context context, Intent intent) {

    }

    @Override
    public void a(int status) {
        ToastUtil.showToast(this, "空调控制器ok");
    }

    @Override
    public void b(int status) {
        ToastUtil.showToast(this, "空调控制器fail");
    }

    @Override
    public void b() {
        // Shows a fixed toast when this no-argument callback fires.
        ToastUtil.showToast(this, "空调控制器Not Found");
    }

    @Override
    public void a(String status) {

    }
}
