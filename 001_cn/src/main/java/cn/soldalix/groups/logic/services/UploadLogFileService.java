/*
 * Builds a zipped diagnostic bundle, hands it to FileTransferManager for upload, and then
 * reschedules itself for the early-morning window. onHandleIntent drives each cycle: it calls
 * uploadLogFile up to five times, then scheduleNextUpload sets an alarm that starts the service
 * again. uploadLogFile writes one zip entry, then clears logcat and starts the upload. That entry
 * holds build properties, optional device and memory details, the app's own log files and up to
 * 3000 logcat lines. The server's answer arrives in onResponse, which matches it by REQUEST_ID and
 * shows a toast.
 */
package cn.soldalix.groups.logic.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.AlarmHelper;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.IoUtils;
import cn.soldalix.groups.utils.LogcatUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * As an IntentService, each start runs onHandleIntent on a worker thread, so the retry sleeps
 * below do not block the main thread; the constructor's string names that worker thread.
 */
public class UploadLogFileService extends IntentService implements Response.ResponseListener {
    public UploadLogFileService() {
        super("VS-UploadLogFile");
    }

    /**
     * Picks the next run time. Before 01:00 it targets 01:mm today, from 01:00 to 02:59 it targets
     * 03:mm today, and from 03:00 on it targets 01:mm tomorrow, where mm is a random minute. For
     * example, at 14:20 with mm = 37 the alarm is set for 01:37 the next day.
     */
    public static void scheduleNextUpload(Context context) {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // Math.random() is always below 1.0, so the cast gives a minute from 0 to 59.
        int minute = (int) (Math.random() * 60.0);
        int targetHour = 3;
        if (hour < 1) {
            targetHour = 1;
        } else if (hour >= 3) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            targetHour = 1;
        }
        c.set(Calendar.HOUR_OF_DAY, targetHour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        long now = System.currentTimeMillis();
        long delay = c.getTimeInMillis() - now;
        // Whatever target was computed, the delay passed to the alarm is never below 30 seconds.
        delay = Math.max(delay, 30000L);

        Intent intent = new Intent(context, UploadLogFileService.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 for this
        // service before creating this one, so a stale pending start is replaced rather than
        // reused.
        PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmHelper.scheduleAlarm(context, delay, pending);

        AppLogger.writeInfo("UploadLogFileService", String.format("schedule at %1$s", DateUtil.formatMinute(c.getTimeInMillis())));
    }

    /**
     * Writes one header line per running process, then one line with that process's total private
     * dirty, total PSS and total shared dirty values. It returns without writing when the process
     * list is null or empty. A process that gets no memory info back keeps only its header line.
     */
    private static void dumpMemoryInfo(Context context, ZipOutputStream os) throws IOException {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null || runningApps.isEmpty()) {
            return;
        }
        // getProcessMemoryInfo takes an array of pids; reusing a one-element array queries one
        // process per call.
        int[] pids = new int[1];
        for (ActivityManager.RunningAppProcessInfo process : runningApps) {
            writeLine(String.format("MEMINFO in pid %d [%s]", process.pid, process.processName), os);
            pids[0] = process.pid;
            Debug.MemoryInfo[] meminfos = am.getProcessMemoryInfo(pids);
            if (meminfos== null || meminfos.length <= 0) {
                continue;
            }

            for (Debug.MemoryInfo mi : meminfos) {
                writeLine(String.format("%d, %d, %d", mi.getTotalPrivateDirty(), mi.getTotalPss(), mi.getTotalSharedDirty()), os);
            }

        }
    }

    /**
     * Encodes with the platform default charset and ends each line with a single newline byte,
     * writing into whichever zip entry is open.
     */
    private static void writeLine(String text, ZipOutputStream os) throws IOException {
        byte[] bytes = text.getBytes();
        os.write(bytes, 0, bytes.length);
        os.write('\n');
    }

    /**
     * Returns false when the zip file cannot be created or any write outside the logcat section
     * fails, and then nothing is uploaded. Returns true once the upload has been requested; the
     * server result arrives later through listener.
     */
    @SuppressLint("HardwareIds")
    public static boolean uploadLogFile(Context context, Response.ResponseListener listener, String fileTransferParam) {
        FileInputStream is = null;
        ZipOutputStream zos = null;
        BufferedReader reader = null;
        File sdLog0 = null;
        File sdLog1 = null;
        // If external storage is not ready, both log handles stay null, so the log-file sections
        // are skipped but the bundle is still built and uploaded.
        if (!IoUtils.isExternalStorageReady()) {
            AppLogger.logWarning("UploadLogFileService", "SD Card not ready!!!");
        } else {
            sdLog0 = AppLogger.getLogFile(0);
            sdLog1 = AppLogger.getLogFile(1);
        }

        // The zip always goes to the same internal path, and FileOutputStream truncates it, so
        // each run overwrites the previous bundle.
        File file = new File(context.getFilesDir(), "logUpload");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                AppLogger.logError("UploadLogFileService", "uploadLogFile createNewFile error", e);
                return false;
            }
        }
        int versionCode = Utility.getVersionCode(context);
        // Uptime in whole hours, truncated: 150 minutes of uptime gives 2.
        int bootupTime = (int) (SystemClock.uptimeMillis() / (60 * 60 * 1000));
        try {
            zos = new ZipOutputStream(new FileOutputStream(file));
            zos.setLevel(Deflater.BEST_COMPRESSION);

            // The entry name joins client id, version code, month-day-hour, uptime hours and the
            // normalized parameter. Its ISO-8859-1 bytes are then decoded as GB2312 to form the
            // stored name.
            zos.putNextEntry(new ZipEntry(new String(String.format("%s_%d_%s_%d_%s.log.txt", MGApp.getClientId(context), versionCode, new SimpleDateFormat("MM-dd-HH").format(new Date()), bootupTime, StringUtils.normalize(fileTransferParam)).getBytes("8859_1"), "GB2312")));
            writeLine(String.format("Build.BOARD: %s", Build.BOARD), zos);
            writeLine(String.format("Build.BOOTLOADER: %s", Build.BOOTLOADER), zos);
            writeLine(String.format("Build.BRAND: %s", Build.BRAND), zos);
            writeLine(String.format("Build.DEVICE: %s", Build.DEVICE), zos);
            writeLine(String.format("Build.DISPLAY: %s", Build.DISPLAY), zos);
            writeLine(String.format("Build.FINGERPRINT: %s", Build.FINGERPRINT), zos);
            writeLine(String.format("Build.HARDWARE: %s", Build.HARDWARE), zos);
            writeLine(String.format("Build.HOST: %s", Build.HOST), zos);
            writeLine(String.format("Build.ID: %s", Build.ID), zos);
            writeLine(String.format("Build.MODEL: %s", Build.MODEL), zos);
            writeLine(String.format("Build.SERIAL: %s", Build.SERIAL), zos);
            writeLine(String.format("Build.TIME: %s", String.valueOf(Build.TIME)), zos);
            writeLine(String.format("Build.TYPE: %s", Build.TYPE), zos);
            writeLine(String.format("Build.VERSION.RELEASE: %s", Build.VERSION.RELEASE), zos);
            writeLine(String.format("Build.VERSION.SDK_INT: %d", Build.VERSION.SDK_INT), zos);
            zos.write('\n');
            writeLine(String.format("versionupdatehelper enabled: %s", Utility.isVersionUpdateHelperEnabled(context)), zos);
            // Input method, CPU, memory and per-process details are written only when device-info
            // logging is enabled. A failure in the input-method or CPU step is logged and skipped,
            // so later sections are still written.
            if (MGApp.isDeviceInfoLogEnabled()) {
                NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
                NfcAdapter nfcAdapter = null;
                if (nfcManager != null) {
                    nfcAdapter = nfcManager.getDefaultAdapter();
                }
                writeLine(String.format("NfcManager: %s", nfcManager), zos);
                writeLine(String.format("NfcAdapter: %s", nfcAdapter), zos);

                try {
                    writeLine(String.format("InputMethod: %s", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD)), zos);
                } catch (Exception e) {
                    AppLogger.logError("UploadLogFileService", "get DEFAULT_INPUT_METHOD error", e);
                }

                zos.write('\n');

                try {
                    writeLine(String.format("CPU Info: %s", StringUtils.normalize(Utility.readTopLine())), zos);
                } catch (Exception e) {
                    AppLogger.logError("UploadLogFileService", "get CPU Info error", e);
                }
                writeLine(String.format("Memory Info: %s", Utility.getMemoryInfoString(context)), zos);
                zos.write('\n');

                // A failure while dumping per-process memory ends that section silently; lines
                // already written stay in the zip.
                try {
                    dumpMemoryInfo(context, zos);
                } catch (Exception e) {
                    // 剩下的不打了
                }
            }
            zos.write('\n');

            // 16 KB copy buffer; maxLength caps log 1 at 100 MB.
            final byte[] replyBuffer = new byte[16 * 1024];
            final int maxLength = 100 * 1024 * 1024;

            // log 1 is only added while log 0 is missing or under 10 MB
            if ((sdLog0 == null || !sdLog0.exists() || sdLog0.length() < 10 * 1024 * 1024)
                    && sdLog1 != null && sdLog1.exists() && sdLog1.length() > 0L && sdLog1.length() < maxLength) {
                is = new FileInputStream(sdLog1);
                // Log 1 is copied before log 0, so when both are included the zip holds log 1's
                // content first.
                while (true) {
                    int count = is.read(replyBuffer, 0, replyBuffer.length);
                    if (count == -1) {
                        break;
                    }
                    zos.write(replyBuffer, 0, count);
                }
                is.close();
                zos.flush();
            }
            // Log 0 is added whenever it exists and is non-empty, with no size cap.
            if (sdLog0 != null && sdLog0.exists() && sdLog0.length() > 0L) {
                is = new FileInputStream(sdLog0);
                while (true) {
                    int count = is.read(replyBuffer, 0, replyBuffer.length);
                    if (count == -1) {
                        break;
                    }
                    zos.write(replyBuffer, 0, count);
                }
                is.close();
                zos.flush();
            }

            writeLine("\n\n\n\n\nsystem_log:\n", zos);

            try {
                // With -d, logcat dumps the current buffer and exits; -v time prefixes each line
                // with a timestamp.
                Process localProcess = Runtime.getRuntime().exec(new String[]{
                        "logcat", "-d", "-v", "time"
                });

                reader = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));

                String line = null;
                int count = 0;
                while ((line = reader.readLine()) != null) {
                    if (count++ < 3000) {
                        writeLine(line, zos);
                    } else {
                        break;
                    }
                }
                zos.flush();
            } catch (Exception e) {
                AppLogger.logError("UploadLogFileService", "get system_log error", e);
            }

        } catch (Exception e) {
            AppLogger.logError("UploadLogFileService", "uploadLogFile error", e);
            return false;
        } finally {
            IoUtils.closeQuietly(is);
            if (zos != null) {
                try {
                    zos.closeEntry();
                } catch (Exception e) {
                    AppLogger.logError("UploadLogFileService", "uploadLogFile closeEntry error", e);
                }
            }
            IoUtils.closeQuietly(zos);
            IoUtils.closeQuietly(reader);
        }

        // Logcat is cleared only after a successful build, so the next bundle starts from newer
        // system lines.
        LogcatUtils.clearLogcat();

        String version = StringUtils.normalize(fileTransferParam);
        // The upload name repeats the entry-name fields with a .log.zip suffix; the date is
        // formatted again here from a fresh Date.
        String fileSuffix = String.format("%s_%d_%s_%d_%s",
                MGApp.getClientId(context),
                versionCode,
                new SimpleDateFormat("MM-dd-HH").format(new Date()),
                bootupTime,
                version);
        String logSuffix = fileSuffix + ".log.zip";
        // Tagging the transfer with REQUEST_ID lets onResponse recognise its reply.
        FileTransferManager.getInstance(context).uploadFileWithOptions(
                file.getPath(), logSuffix, null, UploadLogFileService.REQUEST_ID,
                null, listener, false, false, null);

        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLogger.writeInfo("UploadLogFileService", "onHandleIntent");

        Context context = getApplicationContext();
        // uploadLogFile runs at most five times with 20-second sleeps between tries: five straight
        // failures make five calls and four sleeps, about 80 seconds. The next alarm is scheduled
        // whether or not any attempt succeeded.
        int retry = 0;
        while (!uploadLogFile(context, this, null)) {
            if (++retry >= 5) {
                break;
            }

            SystemClock.sleep(20 * 1000);
            AppLogger.writeInfo("UploadLogFileService", "retry");
        }
        AppLogger.writeInfo("UploadLogFileService", "done");

        scheduleNextUpload(context);
    }

    @Override
    public void onResponse(Response response) {
        // Replies carrying other request ids are ignored.
        if (response.getRequestInfo().getRequestId() == REQUEST_ID) {
            MGApp.postToMain(new Runnable() {
                @Override
                public void run() {
                    FileResponse r = (FileResponse) (response.getData());
                    // Success needs an OK code and a non-blank file id. A null response, any other
                    // code or a missing id shows the failure text.
                    int result = R.string.upload_log_failure;
                    if (r != null && r.getCode() == BaseResponse.OK) {
                        FileResponse.FileInfo fi = r.getFile();
                        if (fi != null && !StringUtils.isBlank(fi.getId())) {
                            result = R.string.upload_log_successful;
                        }
                    }
                    // Shown from the Runnable posted through MGApp.postToMain rather than on the
                    // thread that delivered the response.
                    Toast.makeText(UploadLogFileService.this, result, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Shared by the upload call and onResponse to pair a reply with this service's transfer.
     */
    private static final int REQUEST_ID = 768;
}
