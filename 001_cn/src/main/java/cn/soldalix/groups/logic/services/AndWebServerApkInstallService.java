/*
 * On certain device types, keeps a companion web-server app installed and running. onStartCommand
 * calls checkInstall. Until the server has been started once, checkInstall runs startWebServer on
 * a background task. If a package with the required name and minimum version is present,
 * startWebServer starts that package's CoreService; otherwise it downloads the APK through
 * FileTransferManager. onResponse takes the finished download, checks its byte count and passes it
 * to the installer. Alarms start this service again after three minutes, or thirty seconds after
 * an install, so every start repeats the check.
 */
package cn.soldalix.groups.logic.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.AlarmHelper;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.qrcode.BackgroundTask;
import cn.soldalix.groups.utils.qrcode.TaskExecutor;

import java.io.File;
import java.util.List;

/**
 * 自动安装AndWebServer，并开启
 * 未安装则进行自动安装
 * 已安装则启动服务
 */
public class AndWebServerApkInstallService extends Service implements Response.ResponseListener {

    /**
     * Delay between checks in milliseconds: 180000 ms is three minutes.
     */
    private static final long TIME_INTERVAL = 180000L;
    private static final String TAG = "AndWebServerApkInstall";

    // apk资源key
    private static final String APK_RESOURCE_KEY = "afigfum0asqd5y152jdy3x2p";
    // apk包名
    public static final String AND_WEB_SERVER_APK_PACKAGE = "cn.soldalix.terminal.webserver";
    // 需要的服务的最小支持版本号
    public static final int AND_WEB_SERVER_APK_MIN_VERSION_CODE = 5;

    /**
     * Set to true only after CoreService has been started, and never reset. After that,
     * checkInstall only reschedules the alarm.
     */
    private boolean serviceStarted;

    private void checkInstall() {
        Log.d(TAG, "checkInstall: ");
        // The work runs off the main thread because it scans every installed package and may begin
        // a download.
        if (!serviceStarted) {
            TaskExecutor.getInstance().submit(new BackgroundTask() {
                @Override
                protected void doInBackground() {
                    startWebServer(getApplicationContext());
                }
            });
        }
        // The next check is scheduled on every call, even when the server is already running, so
        // the cycle never stops.
        scheduleNextCheck(this);
    }

    private void downloadApk(Context context) {
        AppLogger.writeInfo(TAG, "installService");
        FileTransferManager.TransferRequest request = new FileTransferManager.TransferRequest();
        String uri = ServerUris.getFileUrl(APK_RESOURCE_KEY);
        // Rewrites one host name in the resolved file URL to another before the download begins.
        if (uri.contains("m.primary.example")) {
            uri = uri.replace("m.primary.example", "m.fallback.example");
        }
        request.setKey(uri);
        File targetFile = new File(MGApp.getVboxStorageDir(), "apk/web_server.apk");
        // Deletes any earlier copy so the download writes a fresh file at the same path.
        if (targetFile.exists()) {
            targetFile.delete();
        }
        request.setLocalPath(targetFile.getPath());
        // The expected size in bytes. onResponse compares the downloaded file against this same
        // number.
        request.setSize(3051884L);
        // 514 is the request id. onResponse ignores every response with a different id. This
        // service is passed as the listener.
        FileTransferManager.getInstance(getApplicationContext()).downloadFile(request, 514, null, null, false, false, null, this);
    }

    private boolean isServiceInstalled(Context context) {
        try {
            // A package counts only if it has the exact package name and a versionCode of at least
            // 5. An older install is treated as missing and triggers a download. Any exception is
            // logged and also returns false.
            List<PackageInfo> packList = context.getPackageManager().getInstalledPackages(0);
            if (packList != null && !packList.isEmpty()) {
                for (PackageInfo packageInfo : packList) {
                    String pn = packageInfo.packageName;
                    if (AND_WEB_SERVER_APK_PACKAGE.equals(pn) && packageInfo.versionCode >= AND_WEB_SERVER_APK_MIN_VERSION_CODE) {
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

    public void startWebServer(Context context) {
        if (!isServiceInstalled(context)) {
            downloadApk(context);
        } else {
            // The explicit component makes sure only the companion package's CoreService is
            // started.
            Intent intent = new Intent();
            intent.setPackage(AND_WEB_SERVER_APK_PACKAGE);
            intent.setComponent(new ComponentName(AND_WEB_SERVER_APK_PACKAGE, "cn.soldalix.terminal.webserver.CoreService"));
            startService(intent);
            Log.d(TAG, "init: startService");
            serviceStarted = true;
        }
    }

    /**
     * Uses request code 0 and the same Intent every time, so each call yields an equal
     * PendingIntent. When the alarm fires, onStartCommand runs again.
     */
    public void scheduleNextCheck(Context context) {
        final PendingIntent p = PendingIntent.getService(context,
                0, new Intent(context, AndWebServerApkInstallService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmHelper.scheduleAlarm(context, TIME_INTERVAL, p);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
    }

    @Override
    public void onResponse(Response response) {
        Request request = response.getRequestInfo();
        // Acts only on the download from downloadApk (id 514) with status code 2, and casts the
        // response to StatusResponse.
        if (request.getRequestId() == 514 && ((FileTransferManager.StatusResponse) response).getStatusCode() == 2) {
            final FileTransferManager.TransferRequest led = (FileTransferManager.TransferRequest) request.getData();
            final File dstFile = new File(led.getLocalPath());
            long dstFileSize = dstFile.length();
            AppLogger.writeInfo(TAG, "download ok, filesize: " + dstFileSize);
            // A length other than 3051884 bytes is reported and not installed. Because the package
            // is still missing, the next periodic check downloads the file again.
            if (3051884L != dstFileSize) {
                AppLogger.reportError(TAG, "check apk file error ");
            } else {
                Utility.installApk(this, dstFile);
                // 安装后稍后再次检查并启动服务
                AlarmHelper.scheduleAlarm(this, 30000L,
                        PendingIntent.getService(this, 0, new Intent(this, AndWebServerApkInstallService.class),
                                PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only on the three device types tested through MGApp does the service run its check and
        // return START_STICKY. On other devices it returns the default and schedules nothing.
        if ((MGApp.isYonghuiDevice() || MGApp.isLiangzuanDevice() || MGApp.isVx3288Device())) {
            checkInstall();
            return START_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
