/*
 * Drives a device test session: fixed test entries fill a three-column grid, and one entry's
 * fragment at a time fills a single content slot. A cached report is merged into the list at
 * start, and after each onResult the next entry with status 0 is opened until none is left.
 * testItems, results, uploaded and the button visibilities are shared by the listener callbacks,
 * resetTests and onClick. Upload, delete and unbind requests go through the transport client and
 * return to onResponse by request id, and onDestroy writes results back to the cache.
 */
package cn.soldalix.vscreen.ui.device_test;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.base.EmptyFragment;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.TransportClient;
import cn.soldalix.groups.logic.VBoxConfig;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.data.ScreenUpdate;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentUtils;
import cn.soldalix.groups.utils.RateLimiter;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.vbox.R;
import cn.soldalix.vbox.main.VBoxActivity;
import cn.soldalix.vscreen.api.SystemBroadcasts;
import cn.soldalix.vscreen.ui.device_test.adapter.DeviceTestAdapter;
import cn.soldalix.vscreen.ui.device_test.info.DurationFormatter;
import cn.soldalix.vscreen.ui.device_test.model.DeviceTestEntry;
import cn.soldalix.vscreen.ui.device_test.model.DeviceTestHolder;
import cn.soldalix.vscreen.ui.device_test.model.DeviceTestItem;
import cn.soldalix.vscreen.ui.device_test.model.DeviceTestReport;
import cn.soldalix.vscreen.ui.device_test.test.BaseTestFragment;
import cn.soldalix.vscreen.ui.device_test.test.BluetoothTestFragment;
import cn.soldalix.vscreen.ui.device_test.test.DeviceIdTestFragment;
import cn.soldalix.vscreen.ui.device_test.test.EthernetTestFragment;
import cn.soldalix.vscreen.ui.device_test.test.EthernetTestFragment2;
import cn.soldalix.vscreen.ui.device_test.test.HdmiTestFragment;
import cn.soldalix.vscreen.ui.device_test.test.LookCheckTestFragment;
import cn.soldalix.vscreen.ui.device_test.test.MachineTestFragment;
import cn.soldalix.vscreen.ui.device_test.test.SpeakerTestFragment;
import cn.soldalix.vscreen.ui.device_test.test.UsbTestFragment;
import cn.soldalix.vscreen.ui.device_test.test.VersionTestFragment;
import cn.soldalix.vscreen.ui.device_test.test.WifiTestFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceTest extends FragmentActivity implements View.OnClickListener, BaseTestFragment.TestListener, Response.ResponseListener {

    private RecyclerView gridView;
    private Button uploadButton;
    private Button startButton;
    private Button reTestButton;
    private Button continueButton;
    private Button unBindButton;
    private Button initButton;
    private Button delReportButton;
    private DeviceTestAdapter adapter;
    /**
     * Entries in fixed order; the first one with status 0 is the one opened next, by the start and
     * continue buttons and after each result.
     */
    private List<DeviceTestEntry> testItems;

    /**
     * Report items: the cached list from loadResults, or an empty list; saveResults and the upload
     * button rebuild it from testItems, and the upload request sends it as it stands.
     */
    private List<DeviceTestItem> results;
    private Handler handler;
    /**
     * Stored with the report; set true only by an OK upload response and cleared by resetTests.
     */
    private boolean uploaded;
    private TransportClient mTransportClient;
    private ProgressDialog progressDialog;
    private String reportPath;

    /**
     * Builds a new fragment from the entry's class, which must extend BaseTestFragment or the cast
     * fails, seeds it with the entry's type, stored machine time and extension, and replaces
     * whatever fills test_content. A null entry, as findPendingItem gives when all are done, or a
     * null class does nothing.
     */
    private void showTestItem(DeviceTestEntry item) {
        if (item == null) {
            return;
        }
        Class clz = item.getClz();
        if (clz == null) {
            return;
        }
        BaseTestFragment fragment = (BaseTestFragment) FragmentUtils.newFragment(clz, null);
        fragment.setTestId(item.getDeviceTestResult().getType());
        fragment.setElapsedSeconds(item.getDeviceTestResult().getMachineTime());
        fragment.onMessage(item.getDeviceTestResult().getExtension());
        fragment.setListener(this);
        // Allowing state loss keeps the swap from throwing when it runs after the activity state
        // was saved; the swap is then not kept if that state is restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.test_content, fragment).commitAllowingStateLoss();
    }

    /**
     * The dialog is created once and reused; each call resets the message and lets back or an
     * outside touch cancel it, which leaves any request still running.
     */
    private void showProgressDialog(String msgTips) {
        if (progressDialog == null) {
            progressDialog = UIAction.createProgressDialog(DeviceTest.this);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        }
        progressDialog.setMessage(msgTips);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setOnKeyListener(null);
        progressDialog.show();
    }

    /**
     * 更新某个item测试状态
     *
     * @param type   类型
     * @param status 状态
     */
    private void updateItemResult(String type, int status,
                                  List<DeviceTestItem.SubItem> subItems,
                                  String extension) {
        // A blank type or a missing list ends early. Each entry with a matching type takes the new
        // status; extension and children are replaced only when given, so null or blank keeps the
        // old values.
        if (StringUtils.isBlank(type) || testItems == null) {
            return;
        }

        boolean completed = true;
        for (DeviceTestEntry e : testItems) {
            DeviceTestItem testResult = e.getDeviceTestResult();
            if (type.equals(testResult.getType())) {
                testResult.setStatus(status);
                if (!StringUtils.isBlank(extension)) {
                    testResult.setExtension(extension);
                }
                if (subItems != null) {
                    testResult.setChildren(subItems);
                }
                adapter.notifyDataSetChanged();
            }
            // Checked for every entry after the update, so the buttons reflect the whole list:
            // with eleven entries and one still at 0, continue shows while upload and retest stay
            // hidden.
            if (testResult.getStatus() == 0) {
                completed = false;
            }
        }
        if (completed) {
            ViewUtil.showView(uploadButton);
            ViewUtil.showView(reTestButton);
            ViewUtil.hideView(continueButton);
        } else {
            ViewUtil.hideView(uploadButton);
            ViewUtil.hideView(reTestButton);
            ViewUtil.showView(continueButton);
        }
        ViewUtil.hideView(startButton);
    }

    /**
     * The progress dialog opened here is closed by the delete branch in onResponse.
     */
    private void deleteReport() {
        showProgressDialog(getString(R.string.deive_test_del_tips));
        mTransportClient.deleteReport(new WeakRefResponseListener(this));
    }

    /**
     * Scans in list order and returns the first entry with status 0, or null when none is left;
     * callers treat null as the end of the session. testItems must already be built.
     */
    private DeviceTestEntry findPendingItem() {
        for (DeviceTestEntry e : testItems) {
            DeviceTestItem testResult = e.getDeviceTestResult();
            if (testResult.getStatus() == 0) {
                return e;
            }
        }
        return null;
    }

    /**
     * A null read leaves results and uploaded unchanged, so at first launch results stays null
     * until initItems replaces it with an empty list.
     */
    private void loadResults() {
        DeviceTestReport report = Utility.readJsonFromCache(getApplication(), "device_test", "testResult", DeviceTestReport.class);
        if (report != null) {
            results = report.getDetails();
            uploaded = report.isUploadFlag();
        }
    }

    /**
     * Needs bindViews first, since it toggles the buttons and attaches the grid adapter. Every
     * entry starts at status 0 and is then overwritten by any cached item of the same type.
     */
    private void initItems() {
        mTransportClient = new TransportClient(getApplicationContext());
        loadResults();
        // 18 is only an initial capacity; eleven entries are added below.
        testItems = new ArrayList<DeviceTestEntry>(18);
        testItems.add(new DeviceTestEntry(new DeviceTestItem(getString(R.string.device_test_ethernet_50), "5008", 0), EthernetTestFragment.class));
        testItems.add(new DeviceTestEntry(new DeviceTestItem(getString(R.string.device_test_ethernet_80), "5016", 0), EthernetTestFragment2.class));
        testItems.add(new DeviceTestEntry(new DeviceTestItem(getString(R.string.device_test_id), "5018", 0), DeviceIdTestFragment.class));
        testItems.add(new DeviceTestEntry(new DeviceTestItem(getString(R.string.device_test_wifi), "5001", 0), WifiTestFragment.class));
        testItems.add(new DeviceTestEntry(new DeviceTestItem(getString(R.string.device_test_bluetooth), "5007", 0), BluetoothTestFragment.class));
        testItems.add(new DeviceTestEntry(new DeviceTestItem(getString(R.string.device_test_speaker), "5010", 0), SpeakerTestFragment.class));
        testItems.add(new DeviceTestEntry(new DeviceTestItem(getString(R.string.device_test_usb), "5012", 0), UsbTestFragment.class));
        testItems.add(new DeviceTestEntry(new DeviceTestItem(getString(R.string.device_test_hdmi), "5013", 0), HdmiTestFragment.class));
        testItems.add(new DeviceTestEntry(new DeviceTestItem(getString(R.string.device_test_version), "5014", 0), VersionTestFragment.class));
        testItems.add(new DeviceTestEntry(new DeviceTestItem(getString(R.string.device_test_look), "5015", 0), LookCheckTestFragment.class));
        testItems.add(new DeviceTestEntry(new DeviceTestItem(getString(R.string.device_test_machine), "5019", 0), MachineTestFragment.class));
        if (results == null) {
            results = new ArrayList<DeviceTestItem>();
        }
        // For each entry the first cached item with the same type replaces the fresh item, so
        // stored status, time and extension carry over. Cached items whose type matches no entry
        // are not shown and vanish at the next saveResults.
        if (!results.isEmpty()) {
            boolean completed = true;
            for (DeviceTestEntry e : testItems) {
                for (DeviceTestItem item : results) {
                    if (e.getDeviceTestResult().getType().equals(item.getType())) {
                        //这里将数据信息更新到item中
                        e.setDeviceTestResult(item);
                        break;
                    }
                }
                if (e.getDeviceTestResult().getStatus() == 0) {
                    completed = false;
                }
            }
            if (completed) {
                ViewUtil.showView(uploadButton);
                ViewUtil.showView(reTestButton);
                ViewUtil.hideView(continueButton);
            } else {
                ViewUtil.hideView(uploadButton);
                ViewUtil.hideView(reTestButton);
                ViewUtil.showView(continueButton);
            }
            ViewUtil.hideView(startButton);
        } else {
            ViewUtil.hideView(uploadButton);
            ViewUtil.showView(startButton);
            ViewUtil.hideView(reTestButton);
            ViewUtil.hideView(continueButton);
        }

        adapter = new DeviceTestAdapter(this, this);
        gridView.setAdapter(adapter);
        adapter.setItems(testItems);

        // Opens the first pending entry at once; if all entries have results the slot is left as
        // it is.
        showCurrentItem();
    }

    /**
     * Routes every button and the exit view to onClick; the grid lays entries out in three
     * columns.
     */
    private void bindViews() {
        gridView = (RecyclerView) findViewById(R.id.gridViewId);
        gridView.setLayoutManager(new GridLayoutManager(this, 3));
        View exitBtn = findViewById(R.id.exitBtnId);
        exitBtn.setOnClickListener(this);

        uploadButton = (Button) findViewById(R.id.uploadBtnId);
        uploadButton.setOnClickListener(this);

        startButton = (Button) findViewById(R.id.startBtnId);
        startButton.setOnClickListener(this);

        reTestButton = (Button) findViewById(R.id.reTestBtnId);
        reTestButton.setOnClickListener(this);

        continueButton = (Button) findViewById(R.id.continueTestBtnId);
        continueButton.setOnClickListener(this);

        unBindButton = (Button) findViewById(R.id.unBindBtnId);
        unBindButton.setOnClickListener(this);

        delReportButton = (Button) findViewById(R.id.delReportBtnId);
        delReportButton.setOnClickListener(this);

        initButton = (Button) findViewById(R.id.initBtnId);
        initButton.setOnClickListener(this);

    }

    /**
     * Clears the cached report and sets each entry back to status 0 with no children, time or
     * extension, then reopens the first entry. The entries' item objects are changed in place, so
     * they stay shared with results until the next rebuild.
     */
    private void resetTests() {
        ViewUtil.hideView(reTestButton);
        ViewUtil.showView(continueButton);
        ViewUtil.hideView(startButton);
        ViewUtil.hideView(unBindButton);
        // Same folder and key as loadResults and saveResults, so a fresh launch starts empty
        // unless saveResults writes again; onDestroy does, saving this reset state.
        Utility.deleteCacheFile(getApplication(), "device_test", "testResult");
        for (DeviceTestEntry e : testItems) {
            DeviceTestItem item = e.getDeviceTestResult();
            item.setChildren(null);
            item.setStatus(0);
            item.setMachineTime(0L);
            item.setExtension(null);
        }
        uploaded = false;
        adapter.setItems(testItems);
        if (reportPath != null) {
            File localFile = new File(reportPath);
            if (localFile.exists()) {
                localFile.delete();
            }
        }
        showCurrentItem();
    }

    /**
     * 恢复出厂
     */
    private void showRecoveryDialog() {
        // Returns at once unless one of the three MGApp device checks holds, so on other devices
        // the init button does nothing.
        if (!(MGApp.isYonghuiDevice() || MGApp.isLiangzuanDevice() || MGApp.isVx3288Device())) {
            return;
        }
        new AlertDialog.Builder(DeviceTest.this).setTitle(getString(R.string.vs_manage_recovery))
                .setMessage(getString(R.string.vs_manage_recovery_tips))
                .setNegativeButton(getString(R.string.calcel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setPositiveButton(getString(R.string.comfirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The first true check picks the action; the Vx3288 branch sends through
                // SystemBroadcasts and returns, so only the other two reach sendBroadcast.
                Intent i;
                if(MGApp.isYonghuiDevice()) {
                    i = new Intent("com.android.yf_reset_factory");
                } else if(MGApp.isLiangzuanDevice()) {
                    i = new Intent("cn.soldalix.action.SYSTEM_RECOVERY");
                } else if (MGApp.isVx3288Device()) {
                    SystemBroadcasts.sendMasterClearBroadcast(DeviceTest.this);
                    return;
                } else {
                    return;
                }
                sendBroadcast(i);
            }
        }).create().show();
    }

    /**
     * Clears results and refills it from the entries in list order, then writes it with the
     * uploaded flag under the key loadResults reads. Called from onDestroy; results must be
     * non-null, which initItems ensures.
     */
    private void saveResults() {
        results.clear();
        for (DeviceTestEntry e : testItems) {
            results.add(e.getDeviceTestResult());
        }

        DeviceTestReport report = new DeviceTestReport();
        report.setDetails(results);
        report.setUploadFlag(uploaded);
        Utility.writeJsonToCache(getApplication(), "device_test", "testResult", report);
    }

    private void showCurrentItem() {
        DeviceTestEntry item = findPendingItem();
        showTestItem(item);
    }

    /**
     * Without a configured id nothing is sent. Otherwise one status entry with that id and status
     * "d" is sent, and the reply reaches onResponse; no progress dialog is shown.
     */
    private void unbindDevice() {
        if (VBoxConfig.get().getId() == null) {
            return;
        }
        ScreenUpdate update = new ScreenUpdate();
        List<ScreenUpdate.ScreenStatus> list = new ArrayList<ScreenUpdate.ScreenStatus>();
        ScreenUpdate.ScreenStatus s = new ScreenUpdate.ScreenStatus();
        s.setId(VBoxConfig.get().getId());
        s.setStatus("d");
        list.add(s);
        update.setScreens(list);
        mTransportClient.updateScreen(update, new WeakRefResponseListener(this));
    }

    /**
     * Sends results as they stand, so callers fill it first; the upload button does, and the file
     * branch of onResponse edits it in place before calling again. The serial is the MGApp client
     * id and the type is fixed to vscreen.
     */
    private void uploadReport() {
        DeviceTestReport report = new DeviceTestReport();
        report.setDetails(results);
        report.setSerialNumber(MGApp.getClientId(getApplicationContext()));
        report.setDeviceType("vscreen");
        DeviceTestHolder holder = new DeviceTestHolder();
        holder.setDeviceTesting(report);
        mTransportClient.submitReport(holder, new WeakRefResponseListener(this));
    }

    /**
     * Puts an empty fragment in the test slot and runs pending transactions now, so the old test
     * fragment is gone before the caller continues.
     */
    @Override
    public void onClose() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.test_content, new EmptyFragment()).commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Records sec as machine time on the entry of type 5019, built with MachineTestFragment,
     * stores the formatted duration as its extension and sets its status to 1 so it counts as
     * done; the buttons are then chosen as in updateItemResult. No next entry is opened here.
     */
    @Override
    public void onElapsed(long sec) {
        if (testItems == null) {
            return;
        }
        boolean completed = true;
        for (DeviceTestEntry e : testItems) {
            DeviceTestItem testResult = e.getDeviceTestResult();
            if ("5019".equals(testResult.getType())) {
                testResult.setMachineTime(sec);
                String time = DurationFormatter.formatDuration(null, sec);
                testResult.setExtension(time);

                testResult.setStatus(1);
                adapter.notifyDataSetChanged();
            }
            if (testResult.getStatus() == 0) {
                completed = false;
            }
        }
        if (completed) {
            ViewUtil.showView(uploadButton);
            ViewUtil.showView(reTestButton);
            ViewUtil.hideView(continueButton);
        } else {
            ViewUtil.hideView(uploadButton);
            ViewUtil.hideView(reTestButton);
            ViewUtil.showView(continueButton);
        }
        ViewUtil.hideView(startButton);
    }

    /**
     * Applies the result, then opens the first entry still at 0 in list order, or clears the slot
     * when none is left. After retesting an item from the grid, the next one shown is still the
     * first pending entry, not its neighbour.
     */
    @Override
    public void onResult(String type, int status, List<DeviceTestItem.SubItem> items, String extension) {
        updateItemResult(type, status, items, extension);
        //显示下一个
        DeviceTestEntry item = findPendingItem();
        if (item == null) {
            onClose();
        } else {
            showTestItem(item);
        }
    }

    /**
     * Posts to the UI thread so response callbacks may call it from any thread; the isShowing
     * check skips a dialog never shown or already closed.
     */
    public void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.exitBtnId) {
            finish();
        } else if (vid == R.id.startBtnId || vid == R.id.continueTestBtnId) {
            showCurrentItem();
        } else if (vid == R.id.reTestBtnId) {
            resetTests();
        } else if (vid == R.id.uploadBtnId) {//上传
            // Rebuilds results from all entries while looking for status 0; if any is pending a
            // toast is shown and nothing is sent, though results is already refilled.
            boolean pending = false;
            results.clear();
            for (DeviceTestEntry e : testItems) {
                if (e.getDeviceTestResult().getStatus() == 0) {
                    pending = true;
                }
                results.add(e.getDeviceTestResult());
            }
            if (pending) {
                Toast.makeText(getApplicationContext(), "还有待测的项!", Toast.LENGTH_LONG).show();
                return;
            }
            // results can only be empty here if there are no entries.
            if (!results.isEmpty()) {
                showProgressDialog(getString(R.string.deive_test_upload_tips));
                uploadReport();
            }
        } else if (vid == R.id.grid_item) {
            //显示item详情
            DeviceTestEntry item = (DeviceTestEntry) v.getTag();
            // The clicked cell's tag must hold its entry; a null tag shows nothing.
            showTestItem(item);
        } else if (vid == R.id.unBindBtnId) {
            unbindDevice();
        } else if (vid == R.id.initBtnId) {
            showRecoveryDialog();
        } else if (vid == R.id.delReportBtnId) {
            // A throttled click is dropped, so rapid taps do not queue several delete requests.
            if (RateLimiter.isThrottled(500)) {
                return;
            }
            deleteReport();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_test);
        VBoxActivity.setForeground(this, true);
        // bindViews must come before initItems, which shows buttons and sets the adapter.
        bindViews();
        initItems();
    }

    @Override
    protected void onDestroy() {
        // Results are saved on each destroy, so progress survives to the next launch; a showing
        // dialog is dismissed so its window does not outlive the activity.
        super.onDestroy();
        saveResults();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the activity as foreground again one second after each resume, via the app's main
        // handler.
        MGApp.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                VBoxActivity.setForeground(DeviceTest.this, true);
            }
        }, 1000);
    }

    @Override
    public void onResponse(Response response) {
        // Dispatches on the request id of the finished request; ids not listed are ignored.
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Upload outcome: dismisses the dialog and sets uploaded only on an OK code, with a
            // null body counted as failure; the flag is persisted by the next saveResults.
            case 15460: {
                dismissProgressDialog();
                BaseResponse response1 = (BaseResponse) response.getData();
                if (response1 != null && response1.getCode() == BaseResponse.OK) {
                    uploaded = true;
                    Toast.makeText(getApplication(), getString(R.string.device_test_upload_ok), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplication(), getString(R.string.device_test_upload_fail), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // With an OK code and a non-blank file id, the id becomes the extension of the first
            // result of type 5005 and the report is submitted again, keeping the dialog open; a
            // failed code dismisses it.
            case 768: {
                FileResponse fileResponse = (FileResponse) response.getData();
                if (fileResponse != null && fileResponse.getCode() == BaseResponse.OK) {
                    FileResponse.FileInfo fileInfo = fileResponse.getFile();
                    if (fileInfo != null && !StringUtils.isBlank(fileInfo.getId())) {
                        for (DeviceTestItem item : results) {
                            if ("5005".equals(item.getType())) {
                                item.setExtension(fileInfo.getId());
                                break;
                            }
                        }
                        uploadReport();
                    }
                } else {
                    dismissProgressDialog();
                    Toast.makeText(getApplication(), getString(R.string.device_test_upload_fail), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Unbind outcome; unbindDevice opens no dialog, so none is dismissed.
            case 15461: {
                BaseResponse response1 = (BaseResponse) response.getData();
                if (response1 != null && response1.getCode() == BaseResponse.OK) {
                    Toast.makeText(getApplication(), getString(R.string.device_test_unbind_ok), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplication(), getString(R.string.device_test_unbind_fail), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Delete outcome, closing the dialog opened by deleteReport.
            case 15462: {
                dismissProgressDialog();
                BaseResponse response1 = (BaseResponse) response.getData();
                if (response1 != null && response1.getCode() == BaseResponse.OK) {
                    Toast.makeText(getApplication(), getString(R.string.device_test_del_ok), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplication(), getString(R.string.device_test_del_fail), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
