/*
 * Keeps a binding to a separate player service package. ensureConnected installs a bundled APK
 * from assets when no qualifying package is present. Otherwise it binds when no remote interface
 * is held, and in both of those cases it schedules a job 30 s later that runs ensureConnected
 * again. That job runs on the main thread but hands the real work to a background executor. The
 * retry loop ends when ensureConnected finds remoteService set, or when RemoteConnection gets a
 * connect callback, which stores the interface, cancels the job and forwards the event to
 * registered listeners. A disconnect clears the interface, cancels any pending job and forwards
 * the event too.
 */
package app.vlive.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import app.sydavik.debug.LiveLogger;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.qrcode.BackgroundTask;
import cn.soldalix.groups.utils.qrcode.TaskExecutor;
import cn.soldalix.groups.utils.qrcode.TaskScheduler;
import cn.soldalix.groups.utils.task.callback.Action;
import cn.soldalix.vlive.provider.SydaVikRemoteService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class PlayerHolder {
    /**
     * Listeners that receive every connect and disconnect forwarded from RemoteConnection.
     */
    private List<ServiceConnection> connections = new ArrayList<>();
    /**
     * Null before the first connect and after a disconnect, and ensureConnected treats null as
     * meaning it must bind.
     */
    private SydaVikRemoteService remoteService;
    /**
     * Replaced by a new RemoteConnection on every bindService call.
     */
    private ServiceConnection connection;
    private static final String TAG = "SydaVikProviderHelper";

    // Schedules a task (30s timeout) that checks the connection again
    private void scheduleInstall(final Context context) {
        // Cancels any job with this tag first, so repeated calls keep a single pending retry
        // instead of adding more.
        TaskScheduler.getInstance().cancel(TAG);
        TaskScheduler.Job job = TaskScheduler.getInstance().newJob();
        job.setTag(TAG);
        job.setDelay(30L, TimeUnit.SECONDS);
        // The action runs on the main thread, but InstallTask only submits BindTask, so the
        // package scan and binding run on the executor.
        job.onMainThread();
        job.setAction(new InstallTask(this, context));
        job.start();
    }

    private void installApk(Context context) {
        AppLogger.writeInfo(TAG, "installService");
        final String assetApk = "vlive-provider-v2.apk";
        // Installation finishes asynchronously, which is why ensureConnected schedules a retry
        // instead of binding right away.
        Utility.installApkFromAssets(context, assetApk);
    }

    /**
     * Only package cn.soldalix.vlive.provider_v2 with versionCode at least 191224 counts. An older
     * build is treated as missing and reinstalled. Any exception yields false.
     */
    private boolean isServiceInstalled(Context context) {
        try {
            // Flags 0 request basic package info, and the loop scans every installed package for a
            // name and version match.
            List<PackageInfo> list = context.getPackageManager().getInstalledPackages(0);
            if (list != null && !list.isEmpty()) {
                for (PackageInfo info : list) {
                    // A package with the right name but versionCode below 191224 fails this test,
                    // so it counts as absent and the APK is installed again.
                    if ("cn.soldalix.vlive.provider_v2".equals(info.packageName) &&
                            info.versionCode >= 191224) {
                        AppLogger.writeInfo(TAG, String.format(
                                "isServiceInstalled: true (versionName=%s,versionCode=%s)",
                                info.versionName, info.versionCode));
                        LiveLogger.appendLog("大牛服务已安装: 版本: v" + info.versionName + ";buildCode: " + info.versionCode);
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
     * May return null until the service connects, and again after it disconnects.
     */
    public SydaVikRemoteService getRemoteService() {
        return remoteService;
    }

    public void bindService(Context context) {
        AppLogger.writeInfo(TAG, "bindService");
        try {
            Intent intent = new Intent("cn.soldalix.vlive.provider.SydaVikService");
            intent.setPackage("cn.soldalix.vlive.provider_v2");
            connection = new RemoteConnection();
            // BIND_AUTO_CREATE creates the service for the binding, and startService also starts
            // it. Any exception is printed, and the caller has already arranged a retry.
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void addConnectionListener(ServiceConnection sc) {
        // Skips a listener already present, as judged by equals, so repeated adds do not forward
        // events twice.
        if (!connections.contains(sc)) {
            connections.add(sc);
        }
    }

    /**
     * 保证连接
     */
    public void ensureConnected(Context context) {
        // 这里要等待 provider 安装完成之后再做绑定的操作
        if (!isServiceInstalled(context)) {
            // The install branch comes first because binding to a package that is not installed
            // cannot succeed.
            installApk(context);
            scheduleInstall(context);
            return;
        }
        // The package is installed but not connected, so this binds and still schedules a retry in
        // case no connect callback arrives.
        if (remoteService == null) {
            bindService(context);
            scheduleInstall(context);
            return;
        }
        // Already connected, so any pending retry is dropped and the loop stops.
        TaskScheduler.getInstance().cancel(TAG);
    }

    void removeConnectionListener(ServiceConnection sc) {
        connections.remove(sc);
    }

    /**
     * Scheduler action holding the holder and context it needs to call ensureConnected again.
     */
    class InstallTask implements Action {

        final PlayerHolder outer;
        final Context context;

        InstallTask(PlayerHolder outer, Context context) {
            this.outer = outer;
            this.context = context;
        }

        @Override
        public void run() {
            TaskExecutor.getInstance().submit(new BindTask(this));
        }

        class BindTask extends BackgroundTask {
            final InstallTask installTask;

            BindTask(InstallTask installTask) {
                this.installTask = installTask;
            }

            @Override
            protected void doInBackground() {
                // Repeats the full check, which may install, bind and schedule another job, so the
                // loop continues every 30 s until connected.
                outer.ensureConnected(installTask.context);
            }
        }
    }

    private class RemoteConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLogger.writeInfo(TAG, "onServiceConnected");
            // Wraps the raw binder in the remote interface, and getRemoteService exposes that
            // wrapper.
            remoteService = SydaVikRemoteService.Stub.asInterface(service);
            TaskScheduler.getInstance().cancel(TAG);
            if (connections != null) {
                for (ServiceConnection sc : connections) {
                    // Passes the same name and binder on to each registered listener.
                    sc.onServiceConnected(name, service);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLogger.writeInfo(TAG, "onServiceDisconnected");
            // Clearing the interface makes the next ensureConnected bind again. Because the
            // pending job is cancelled next, nothing retries until ensureConnected is called.
            remoteService = null;
            TaskScheduler.getInstance().cancel(TAG);
            if (connections != null) {
                for (ServiceConnection sc : connections) {
                    sc.onServiceDisconnected(name);
                }
            }
        }
    }

}
