/*
 * Checks the server for a newer APK, downloads it, verifies it and installs it. A start calls
 * UpdateAndLogUploader.checkVersionUpdate, and onResponse hands each reply to a Handler so
 * handleResponse runs on the thread that created it. Request 512 is the version-check reply, which
 * starts a download with request id 0x202. The 0x202 reply checks size, build count and signature,
 * wakes the screen, disables the keyguard and installs three seconds later. Failed checks and
 * downloads are retried every 30 seconds, up to 30 times each, using counters that every start
 * resets, and scheduleDailyUpdate arms the next check.
 */
package cn.soldalix.groups.logic.services;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.UpdateAndLogUploader;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.CheckVersionUpdateResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.AlarmHelper;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.IoUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.qrcode.TaskScheduler;
import cn.soldalix.groups.utils.task.callback.Action;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class VBoxVersionUpdateServer extends Service implements Response.ResponseListener, Handler.Callback {
    /**
     * Retry counters for the version check and the download; both are reset to 0 in onStartCommand
     * and capped at 30.
     */
    private int reCheckCount;
    private int reDownloadCount;
    private Handler handler;

    /**
     * At 03:10 the alarm fires today at 04:mm:30, and at 15:00 it fires tomorrow at 00:mm:30,
     * where mm is a random minute.
     */
    public static void scheduleDailyUpdate(Context context) {

        // next check at 2:00 or 4:00 today, otherwise at midnight of the next day
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour < 2) {
            calendar.set(Calendar.HOUR_OF_DAY, 2);
        } else if (hour < 4) {
            calendar.set(Calendar.HOUR_OF_DAY, 4);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.add(Calendar.DATE, 1);
        }

        // Math.random() * 30 gives a minute from 0 to 29.
        int minute = (int) (Math.random() * 30);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 30);
        Intent intent = new Intent(context, VBoxVersionUpdateServer.class);
        // FLAG_CANCEL_CURRENT drops any previous PendingIntent for this service, so only one daily
        // check stays scheduled.
        PendingIntent pintent = PendingIntent.getService(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        long time = calendar.getTimeInMillis();
        // AlarmHelper takes a delay, so the absolute target time is converted relative to now.
        AlarmHelper.scheduleAlarm(context, time - System.currentTimeMillis(), pintent);
        AppLogger.writeInfo("VBoxVersionUpdateServer", String.format("schedule at %1$s", DateUtil.formatMinute(time)));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AppLogger.writeInfo("VBoxVersionUpdateServer", "onStartCommand");
        reCheckCount = 0;
        reDownloadCount = 0;
        if (intent != null) {
            String action = intent.getAction();
            // The CHECK_VERSION_UPDATE action only checks; it returns before scheduleDailyUpdate,
            // so the existing daily alarm is left as it is.
            if ("cn.soldalix.vbox.action.CHECK_VERSION_UPDATE".equals(action)) {
                new UpdateAndLogUploader(getApplicationContext()).checkVersionUpdate(new WeakRefResponseListener(this));
                return START_STICKY;
            }
        }

        new UpdateAndLogUploader(getApplicationContext()).checkVersionUpdate(new WeakRefResponseListener(this));
        scheduleDailyUpdate(this);
        return START_STICKY;
    }

    @Override
    public void onResponse(Response response) {
        // The Handler is created in onCreate, which runs on the main thread, so responses are
        // processed there whatever thread delivers them.
        if (handler != null) handler.obtainMessage(0, response).sendToTarget();
    }

    /**
     * Retries the same transfer request after 30 seconds. Cancelling the tagged job first keeps at
     * most one retry pending, and the count rises only when the job runs, so 30 retries take about
     * 15 minutes.
     */
    private void onDownloadFailed(final Request request) {
        AppLogger.writeInfo("VBoxVersionUpdateServer", "download failed");
        if (reDownloadCount < 30) {
            TaskScheduler.getInstance().cancel("reDownload");
            TaskScheduler.Job job = TaskScheduler.getInstance().newJob();
            job.setTag("reDownload");
            job.onMainThread();
            job.setDelay(30, TimeUnit.SECONDS);
            job.setAction(new Action() {
                @Override
                public void run() {
                    reDownloadCount++;
                    AppLogger.writeInfo("VBoxVersionUpdateServer", "reDownload");

                    FileTransferManager.TransferRequest transferRequest = (FileTransferManager.TransferRequest) request.getData();
                    FileTransferManager.getInstance(getApplicationContext()).downloadFile(transferRequest, 0x202, null,
                            null, false, false,
                            null, VBoxVersionUpdateServer.this);
                }
            });
            job.start();
        }
    }

    protected void handleResponse(Response response) {

        Request request = response.getRequestInfo();
        switch (request.getRequestId()) {
            case 512: {
                if (response.getBusinessCode() == 1) {
                    // Without ready external storage the update is abandoned, with no retry.
                    if (!IoUtils.isExternalStorageReady()) {
                        AppLogger.logWarning("VBoxVersionUpdateServer", "SD Card not ready!!!");
                        return;
                    }

                    CheckVersionUpdateResp resp = (CheckVersionUpdateResp) response.getData();
                    CheckVersionUpdateResp.VersionInfo versionInfo = resp.getVersion();
                    if (versionInfo == null) {
                        return;
                    }
                    FileTransferManager.TransferRequest transferRequest = new FileTransferManager.TransferRequest();
                    transferRequest.setKey(versionInfo.getDownloadUri());
                    File file = new File(MGApp.getVboxStorageDir(), "apk/auto_update.apk");

                    // A leftover APK from an earlier attempt is removed before the new download.
                    if (file.exists())
                        file.delete();

                    transferRequest.setLocalPath(file.getPath());
                    transferRequest.setSize(versionInfo.getFileSize());
                    // The VersionInfo rides along as payload so the 0x202 branch can check
                    // expected size and build count.
                    transferRequest.setPayload(versionInfo);

                    FileTransferManager.getInstance(getApplicationContext()).downloadFile(transferRequest, 0x202, null,
                            null, false, false,
                            null, VBoxVersionUpdateServer.this);
                    AppLogger.writeInfo("VBoxVersionUpdateServer", "download");

                } else {
                    BaseResponse resp = (CheckVersionUpdateResp) response.getData();
                    // && binds tighter than ||, so retrying stops either when the payload code is
                    // OK or when 30 rechecks have run.
                    if (resp != null && resp.getCode() == BaseResponse.OK || reCheckCount >= 30) {
                        AppLogger.writeInfo("VBoxVersionUpdateServer", "continue update");
                        return;
                    }
                    TaskScheduler.getInstance().cancel("reCheck_update");
                    TaskScheduler.Job job = TaskScheduler.getInstance().newJob();
                    job.setTag("reCheck_update");
                    job.setDelay(30, TimeUnit.SECONDS);
                    job.onMainThread();
                    job.setAction(new Action() {
                        @Override
                        public void run() {
                            reCheckCount++;
                            AppLogger.writeInfo("VBoxVersionUpdateServer", "reCheck update");

                            UpdateAndLogUploader uploader = new UpdateAndLogUploader(getApplicationContext());
                            uploader.checkVersionUpdate(VBoxVersionUpdateServer.this);
                        }
                    });
                    job.start();
                }
            }
            break;
            case 0x202:
                // Any status other than 2 counts as a failed download and goes to the retry path.
                if (((FileTransferManager.StatusResponse) response).getStatusCode() != 2) {
                    onDownloadFailed(request);
                    return;
                }
                final FileTransferManager.TransferRequest tReq = (FileTransferManager.TransferRequest) request.getData();
                final File apkFile = new File(tReq.getLocalPath());
                long size = apkFile.length();
                AppLogger.writeInfo("VBoxVersionUpdateServer", "download ok, filesize: " + size);
                CheckVersionUpdateResp.VersionInfo v2 = (CheckVersionUpdateResp.VersionInfo) tReq.getPayload();
                // A size different from the one the server announced is treated as a broken
                // download and retried.
                if (v2.getFileSize() != size) {
                    onDownloadFailed(request);
                    AppLogger.reportError("VBoxVersionUpdateServer", "check apk file error ");
                    return;
                }
                try {
                    PackageManager pm = getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                    // A build count that is not higher than the installed versionCode stops the
                    // update without retrying.
                    if (v2.getBuildCount() <= pi.versionCode) {
                        AppLogger.logWarning("VBoxVersionUpdateServer", String.format("build count %d error", v2.getBuildCount()));
                        return;
                    }
                    // The package name and signatures must match the installed app before
                    // installing; a mismatch is retried as a failed download.
                    if (!isSignedLikeInstalledApp(pm, apkFile)) {
                        onDownloadFailed(request);
                        AppLogger.reportError("VBoxVersionUpdateServer", "check apk signature error ");
                        return;
                    }
                } catch (Exception ex) {
                    AppLogger.logError("VBoxVersionUpdateServer", "check build count error: " + v2.getBuildCount(), ex);
                    return;
                }

                //此处唤醒
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                // Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on, so the lock can be
                // released immediately. Two device types get a full wake lock, and all others get
                // a dim one.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(MGApp.isYonghuiDevice() || MGApp.isLiangzuanDevice()
                        ? PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK
                        : PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "");
                wakeLock.acquire();
                wakeLock.release();

                KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                KeyguardManager.KeyguardLock lock = keyguard.newKeyguardLock("");

                // With the keyguard disabled, the installer screen is not hidden behind the lock
                // screen.
                lock.disableKeyguard();
                // Replaces any pending install job and starts the installer after 3 seconds.
                TaskScheduler.getInstance().cancel("install_version");
                TaskScheduler.Job job = TaskScheduler.getInstance().newJob();
                job.setTag("install_version");
                job.setDelay(3, TimeUnit.SECONDS);
                job.onMainThread();
                job.setAction(new Action() {
                    @Override
                    public void run() {
                        Utility.installApk(VBoxVersionUpdateServer.this, apkFile);
                    }
                });
                job.start();

            break;
            default:
                break;
        }

    }

    /**
     * Returns false when the archive cannot be parsed, belongs to another package or carries no
     * signatures. Otherwise it compares the archive's signature array with the installed app's
     * signature array.
     */
    private boolean isSignedLikeInstalledApp(PackageManager pm, File apk) throws PackageManager.NameNotFoundException {
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)
                || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        // Arrays.equals compares element by element in order, so both arrays must have the same
        // signatures in the same order.
        return Arrays.equals(archive.signatures, installed.signatures);
    }

    @Override
    public boolean handleMessage(Message msg) {
        handleResponse((Response) msg.obj);
        // Returning true marks the message as handled.
        return true;
    }
}
