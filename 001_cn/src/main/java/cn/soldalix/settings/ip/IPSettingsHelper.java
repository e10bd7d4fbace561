/*
 * Makes sure the companion IP-settings package is installed at a minimum version code and keeps a
 * Binder connection to its service. init either installs the bundled APK or binds, then schedules
 * itself to rerun in ten seconds under the TAG job tag; a successful connection, or a later init
 * that finds the handle already set, cancels that retry. The service handle is filled in
 * asynchronously by the connection callback and cleared when the service disconnects.
 */
package cn.soldalix.settings.ip;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.qrcode.TaskScheduler;
import cn.soldalix.groups.utils.task.callback.Action;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class IPSettingsHelper {
    private					IIPSettingsRemoteService mIIPSettingsRemoteService;
    private                 ServiceConnection        mServiceConn;
    private static final String                      TAG = "IPSettingsHelper";
    public static final String                       PKG = "cn.soldalix.settings.ip";
    private static final int                         VERSION_CODE  = 4;

    /**
     * Binds with the interface's class name as the action, restricted to PKG; the handle arrives
     * later in EthernetServiceConnection, not on return.
     */
    private void bindEthernetService(Context context) {
        AppLogger.writeInfo(TAG, "bindEthernetService");
        Intent intent = new Intent(IIPSettingsRemoteService.class.getName());
        intent.setPackage(PKG);
        mServiceConn = new EthernetServiceConnection();
        context.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Cancels any pending TAG job before queuing a new one, then reruns init on the main thread
     * after ten seconds.
     */
    private void delayExecute(final Context context) {
        TaskScheduler.getInstance().cancel(TAG);
        TaskScheduler.Job timerDelayJob = TaskScheduler.getInstance().newJob();
        timerDelayJob.setTag(TAG);
        timerDelayJob.setDelay(10, TimeUnit.SECONDS);
        timerDelayJob.onMainThread();
        timerDelayJob.setAction(new Action() {
            @Override
            public void run() {
                init(context);
            }
        });
        timerDelayJob.start();
    }

    private String getPlatformApk() {
        if (MGApp.isVx3288Device()) {
            return "settings-ip-vxRom.apk";
        } else {
            return "settings-ip-yhRom.apk";
        }
    }

    private void installService(Context context) {
        AppLogger.writeInfo(TAG, "installService");
        Utility.installApkFromAssets(context, getPlatformApk());
    }

    /**
     * True only if PKG is present with versionCode at least 4; a lookup failure is logged and
     * counts as not installed, which makes init install again.
     */
    private boolean isServiceInstalled(Context context) {
        try {
            final List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            if (packages != null && !packages.isEmpty()) {
                for (PackageInfo packageInfo : packages) {
                    if (PKG.equals(packageInfo.packageName) && packageInfo.versionCode >= VERSION_CODE) {
                        AppLogger.writeInfo(TAG, String.format("isServiceInstalled: true (versionName=%s,versionCode=%s)", packageInfo.versionName, packageInfo.versionCode));
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, "isServiceInstalled error", e);
        }
        return false;
    }

    /**
     * Returns the current handle, which stays null until onServiceConnected runs, because
     * bindService delivers the connection later.
     */
    public IIPSettingsRemoteService getIIPSettingsRemoteService() {
        if (mIIPSettingsRemoteService == null) {
            Context context = MGApp.getInstance();
            bindEthernetService(context);
        }
        return mIIPSettingsRemoteService;
    }

    public void init(Context context) {
        if (!isServiceInstalled(context)) {
            installService(context);
            delayExecute(context);
        } else {
            if (mIIPSettingsRemoteService == null) {
                bindEthernetService(context);
                delayExecute(context);
            } else {
                // Already connected, so the only work left is dropping the pending retry.
                TaskScheduler.getInstance().cancel(TAG);
            }
        }
    }

    private class EthernetServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLogger.writeInfo(TAG, "onServiceConnected");
            // Connecting also cancels the retry, ending the init, wait, init cycle.
            mIIPSettingsRemoteService = IIPSettingsRemoteService.Stub.asInterface(service);
            TaskScheduler.getInstance().cancel(TAG);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLogger.writeInfo(TAG, "onServiceDisconnected");
            // After a disconnect the handle is null again, and the next
            // getIIPSettingsRemoteService or init binds anew.
            mIIPSettingsRemoteService = null;
            TaskScheduler.getInstance().cancel(TAG);
        }
    }

}
