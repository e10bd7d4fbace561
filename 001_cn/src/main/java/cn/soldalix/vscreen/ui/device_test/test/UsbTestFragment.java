/*
 * Counts the USB storage drives that are currently mounted and shows either that count or a "none
 * found" tip. startMonitoring fills mountPaths with candidate mount points, registers a receiver
 * for mount and unmount broadcasts, then runs a first check. updateUsbStatus calls
 * countUsbDevices, which calls scanMountDirs to fill up to four slot fields from mountPaths. The
 * handler drives a retry cycle: message 2 shows the loading view and schedules message 1 after
 * 3000 ms, and message 1 checks again. A media broadcast adds the mounted path to the list and
 * restarts this cycle at once.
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

import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.vbox.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UsbTestFragment extends BaseTestFragment implements Handler.Callback {

    /**
     * Four slots hold the drive directories found by the latest scan, so the count never exceeds
     * four.
     */
    private File firstMountDir = null;
    private File secondMountDir = null;
    private File thirdMountDir = null;
    private File fourthMountDir = null;

    private TextView unknownTipsText;
    private TextView findUsbTipsText;
    private Handler handler;
    private View loadingView;

    private MediaReceiver mediaReceiver;

    /**
     * Candidate mount points, in the order they claim slots. Paths reported by mount broadcasts
     * are appended, and each path is kept only once.
     */
    private List<String> mountPaths = new ArrayList<>();

    /**
     * There is no default branch, so an index of 4 or more changes nothing and any qualifying path
     * after the fourth is dropped.
     */
    private void setMountDir(int index, File dir) {
        switch (index) {
            case 0:
                firstMountDir = dir;
                break;
            case 1:
                secondMountDir = dir;
                break;
            case 2:
                thirdMountDir = dir;
                break;
            case 3:
                fourthMountDir = dir;
                break;
        }
    }

    private synchronized void handleMediaIntent(Intent intent) {
        String action = intent.getAction();
        // An unmount only triggers a rescan and leaves its path in the list; the rescan skips that
        // path while its listing is null or empty.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                // The filter requires the "file" scheme, so a matching broadcast carries a URI,
                // and its path is the mount directory.
                String path = intent.getData().getPath();
                if (!StringUtils.isEmpty(path)) {
                    boolean contains = false;
                    // This duplicate check stops a mount point that is broadcast again from being
                    // listed twice.
                    for (String mountPath : mountPaths) {
                        if (path.equals(mountPath)) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        mountPaths.add(path);
                    }
                }
            }
            if (handler != null) {
                // Pending messages are cleared first, so a queued 2500 ms retry or 3000 ms check
                // cannot start a second cycle alongside this one.
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessageDelayed(2, 0);
            }
        }
    }

    private void startMonitoring() {
        setTitle(getString(R.string.test_usb_tips));
        // Clearing before seeding also drops any paths that earlier mount broadcasts added.
        mountPaths.clear();
        mountPaths.add("/mnt/usbhost0");
        mountPaths.add("/mnt/usbhost1");
        mountPaths.add("/mnt/usbhost2");
        mountPaths.add("/mnt/usbhost3");
        mountPaths.add("/mnt/uhost");
        mountPaths.add("/mnt/uhost1");
        mountPaths.add("/mnt/uhost2");
        mountPaths.add("/mnt/uhost3");
        mountPaths.add("/mnt/sda/sda1");
        mountPaths.add("/mnt/sda/sda4");
        mountPaths.add("/mnt/sda/sdb1");
        mountPaths.add("/mnt/sda/sdb4");
        mountPaths.add("/storage/external_storage/sda1");
        mountPaths.add("/storage/external_storage/sda4");
        mountPaths.add("/storage/external_storage/sdb1");
        mountPaths.add("/storage/external_storage/sdb4");
        mountPaths.add("/mnt/usb_storage/USB_DISK0");
        mountPaths.add("/mnt/usb_storage/USB_DISK1");
        mountPaths.add("/mnt/usb_storage/USB_DISK2");
        mountPaths.add("/mnt/usb_storage/USB_DISK3");
        mountPaths.add("/mnt/udisk");
        mountPaths.add("/mnt/udisk/USB_DISK0");
        mountPaths.add("/mnt/udisk/USB_DISK1");
        mountPaths.add("/mnt/udisk/USB_DISK2");
        mountPaths.add("/mnt/udisk/USB_DISK3");
        mountPaths.add("/storage/9CA9-B074");
        mountPaths.add("/storage/usbotg/usbotg-sda1");
        mountPaths.add("/storage/usbotg/usbotg-sda4");
        mountPaths.add("/storage/usbotg/usbotg-sdb1");
        mountPaths.add("/storage/usbotg/usbotg-sdb4");
        mountPaths.add("/mnt/usbhost/Storage01");
        mountPaths.add("/mnt/usbhost/Storage02");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Mount broadcasts carry a file: URI, and a filter with no data scheme matches only
        // intents without data, so without this line the receiver would never fire.
        filter.addDataScheme("file");
        mediaReceiver = new MediaReceiver();
        getActivity().registerReceiver(mediaReceiver, filter);
        // The first check runs at once, without the loading phase that message 2 adds.
        updateUsbStatus();
    }

    /**
     * All slots are cleared first so a drive from the previous scan is not counted again. A path
     * takes the next slot only if it lists at least one entry and no other listed path beneath it
     * does; null (missing or unreadable) and empty both skip it. Slots fill in list order.
     */
    private void scanMountDirs() {
        firstMountDir = null;
        secondMountDir = null;
        thirdMountDir = null;
        fourthMountDir = null;
        int index = 0;
        for (String mountPath : mountPaths) {
            if (StringUtils.isEmpty(mountPath)) {
                continue;
            }
            File dir = new File(mountPath);
            File[] files = dir.listFiles();
            // For example, if "/mnt/udisk" and "/mnt/udisk/USB_DISK0" both list entries, only the
            // child takes a slot, so one drive counts once.
            if (files != null && files.length > 0 && !hasListedChild(mountPath)) {
                setMountDir(index, dir);
                index++;
            }
        }
    }

    /**
     * Returns true when another listed path lies beneath parentPath and lists at least one entry.
     * Appending "/" stops "/mnt/uhost" from matching "/mnt/uhost1", which is a sibling and not a
     * child.
     */
    private boolean hasListedChild(String parentPath) {
        for (String other : mountPaths) {
            if (!StringUtils.isEmpty(other) && other.startsWith(parentPath + "/")) {
                File[] files = new File(other).listFiles();
                if (files != null && files.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When no drive is found, message 2 is queued for 2500 ms later. It shows the loading view for
     * 3000 ms and then calls this method again, so polling repeats about every 5.5 s until a drive
     * appears. When a drive is found, nothing is queued, and the count stays on screen until a
     * media broadcast arrives.
     */
    private synchronized void updateUsbStatus() {
        int usbDeviceSize = countUsbDevices();
        if (usbDeviceSize > 0) {
            ViewUtil.showView(findUsbTipsText);
            ViewUtil.hideView(unknownTipsText);
            ViewUtil.hideView(loadingView);
            findUsbTipsText.setText(String.format(getString(R.string.test_find_usb_num), usbDeviceSize));
        } else {
            ViewUtil.showView(unknownTipsText);
            ViewUtil.hideView(loadingView);
            ViewUtil.hideView(findUsbTipsText);
            handler.sendEmptyMessageDelayed(2, 2500);
        }
    }

    /**
     * Each filled slot is listed a second time, and it counts only if that listing is non-null and
     * non-empty. A drive removed between the scan and the count is therefore left out. The result
     * ranges from 0 to 4.
     */
    private int countUsbDevices() {
        scanMountDirs();
        File[] firstMountDirs = null;
        File[] secondMountDirs = null;
        File[] thirdMountDirs = null;
        File[] fourthMountDirs = null;
        if (firstMountDir != null) {
            firstMountDirs = firstMountDir.listFiles();
        }
        if (secondMountDir != null) {
            secondMountDirs = secondMountDir.listFiles();
        }
        if (thirdMountDir != null) {
            thirdMountDirs = thirdMountDir.listFiles();
        }
        if (fourthMountDir != null) {
            fourthMountDirs = fourthMountDir.listFiles();
        }
        int count = 0;
        if (firstMountDirs != null && firstMountDirs.length != 0) {
            count++;
        }
        if (secondMountDirs != null && secondMountDirs.length != 0) {
            count++;
        }
        if (thirdMountDirs != null && thirdMountDirs.length != 0) {
            count++;
        }
        if (fourthMountDirs != null && fourthMountDirs.length != 0) {
            count++;
        }
        return count;
    }

    @Override
    protected void bindViews(View contentView) {
        super.bindViews(contentView);
        unknownTipsText = (TextView) contentView.findViewById(R.id.unknowTipsTxtId);
        findUsbTipsText = (TextView) contentView.findViewById(R.id.findUsbTipsTxtId);
        loadingView = contentView.findViewById(R.id.loadingViewId);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                updateUsbStatus();
                break;
            case 2:
                ViewUtil.showView(loadingView);
                ViewUtil.hideView(unknownTipsText);
                ViewUtil.hideView(findUsbTipsText);
                // Removing any pending message 1 first means that several message 2s in a row
                // leave only one delayed check.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 3000);
                break;
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler must exist before startMonitoring, because a first check that finds nothing
        // posts to it.
        handler = new Handler(this);
        startMonitoring();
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
        View view = inflater.inflate(R.layout.device_usb_test, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handler != null) {
            // Clearing the queue stops a delayed check from touching views that have been torn
            // down.
            handler.removeCallbacksAndMessages(null);
        }
        getActivity().unregisterReceiver(mediaReceiver);
    }

    /**
     * Registered in startMonitoring and unregistered in onDestroyView; it only passes each
     * broadcast to handleMediaIntent.
     */
    private class MediaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleMediaIntent(intent);
        }
    }
}
