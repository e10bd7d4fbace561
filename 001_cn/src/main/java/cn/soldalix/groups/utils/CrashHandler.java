/*
 * Handles uncaught exceptions by appending a plain-text report to subDir/crashlog/log.txt on
 * external storage, then passing the exception to the handler that was the process default when
 * this object was built. A new log file first gets a device and storage header, and each crash
 * then adds a timestamp, user and app details, the stack trace and logcat output. The static
 * append helpers write key=value text into a caller's StringBuilder.
 */
package cn.soldalix.groups.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.os.EnvironmentCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.logic.UserInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context;
    /**
     * Read from Thread.getDefaultUncaughtExceptionHandler at construction, so it holds the handler
     * installed before this one; uncaughtException delegates to it as its last step.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private String subDir;

    public CrashHandler(Context context, String subDir) {
        this.context = context;
        this.subDir = subDir;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Uses the long StatFs getter on API 18 (JELLY_BEAN_MR2) and newer and the int getter on older
     * releases; getBlockCount and getBlockSize follow the same pattern.
     */
    private static long getAvailableBlocks(StatFs stat) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? stat.getAvailableBlocksLong()
                : stat.getAvailableBlocks();
    }

    /**
     * With subDir "groups" this resolves to <external storage>/groups/crashlog/log.txt; no file or
     * folder is created here.
     */
    public static File getCrashLogFile(String subDir) {
        return new File(new File(new File(Environment.getExternalStorageDirectory(), subDir), "crashlog"), "log.txt");
    }

    /**
     * Writes UserId, LoginAccount, LoginAddr and ClientId lines, then an entry such as
     * AppVersion=1.2_12(<package>) with no trailing separator. If the package lookup throws
     * NameNotFoundException, the AppVersion entry is left out.
     */
    private static String buildUserInfo(Context context, String lineSeperator) {
        UserInfo userInfo = UserInfo.getInstance();
        StringBuilder sb = new StringBuilder();
        sb.append("UserId=").append(userInfo.getUserId()).append(lineSeperator);
        sb.append("LoginAccount=").append(userInfo.getLoginAccount()).append(lineSeperator);
        sb.append("LoginAddr=").append(ServerUris.Host.loginAddress()).append(lineSeperator);
        sb.append("ClientId=").append(MGApp.getClientId(context)).append(lineSeperator);

        final PackageManager packageManager = context.getPackageManager();
        try {
            final String packageName = context.getPackageName();
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            sb.append("AppVersion=").append(packageInfo.versionName).append("_").append(packageInfo.versionCode);
            sb.append("(").append(packageName).append(")");
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return sb.toString();
    }

    /**
     * Writes one Build field per line, adding CpuAbi2 only from API 8 and Serial only from API 9,
     * then a last line of display metrics joined by ';' with no trailing lineSeperator, so a
     * caller appending more text adds its own break.
     */
    @SuppressLint({ "NewApi" })
    public static void appendDeviceInfo(Context context, StringBuilder sb, String lineSeperator) {
        // Build
        sb.append("Id=").append(Build.ID).append(lineSeperator);
        sb.append("Display=").append(Build.DISPLAY).append(lineSeperator);
        sb.append("Product=").append(Build.PRODUCT).append(lineSeperator);
        sb.append("Device=").append(Build.DEVICE).append(lineSeperator);
        sb.append("Board=").append(Build.BOARD).append(lineSeperator);
        sb.append("CpuAbi=").append(Build.CPU_ABI).append(lineSeperator);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            sb.append("CpuAbi2=").append(Build.CPU_ABI2).append(lineSeperator);
        }
        sb.append("Manufacturer=").append(Build.MANUFACTURER).append(lineSeperator);
        sb.append("Brand=").append(Build.BRAND).append(lineSeperator);
        sb.append("Model=").append(Build.MODEL).append(lineSeperator);
        sb.append("Hardware=").append(Build.HARDWARE).append(lineSeperator);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            sb.append("Serial=").append(Build.SERIAL).append(lineSeperator);
        }
        sb.append("Type=").append(Build.TYPE).append(lineSeperator);
        sb.append("Tags=").append(Build.TAGS).append(lineSeperator);
        sb.append("FingerPrint=").append(Build.FINGERPRINT).append(lineSeperator);
        sb.append("Version.Incremental=").append(Build.VERSION.INCREMENTAL).append(lineSeperator);
        sb.append("Version.Release=").append(Build.VERSION.RELEASE).append(lineSeperator);
        sb.append("SDK=").append(Build.VERSION.SDK).append(lineSeperator);
        sb.append("SDKInt=").append(Build.VERSION.SDK_INT).append(lineSeperator);
        sb.append("Version.CodeName=").append(Build.VERSION.CODENAME).append(lineSeperator);

        // Screen info
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        sb.append("Density=").append(dm.density).append(';');
        sb.append("Width=").append(dm.widthPixels).append(';');
        sb.append("Height=").append(dm.heightPixels).append(';');
        sb.append("ScaledDensity=").append(dm.scaledDensity).append(';');
        sb.append("xdpi=").append(dm.xdpi).append(';');
        sb.append("ydpi=").append(dm.ydpi).append(';');
        sb.append("DensityDpi=").append(dm.densityDpi);
    }

    private static long getBlockCount(StatFs stat) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? stat.getBlockCountLong() : stat.getBlockCount();
    }

    /**
     * Each lookup has its own try block, so a null result or an exception leaves that key with an
     * empty value and the next lookup still runs; the final SerialNo entry has no trailing
     * separator.
     */
    public static void appendDeviceIds(Context context, StringBuilder sb, String lineSeperator) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        sb.append("DeviceId=");
        try {
            String value = tm.getDeviceId();
            if (value != null) {
                sb.append(value);
            }
        } catch (Exception ignored) {
        }
        sb.append(lineSeperator);
        sb.append("SubscriberId=");
        try {
            String value = tm.getSubscriberId();
            if (value != null) {
                sb.append(value);
            }
        } catch (Exception ignored) {
        }
        sb.append(lineSeperator);

        sb.append("AndroidId=");
        try {
            String value = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (value != null) {
                sb.append(value);
            }
        } catch (Exception ignored) {
        }
        sb.append(lineSeperator);

        sb.append("SerialNo=");
        try {
            // android.os.SystemProperties is not in the public SDK, so get(key, default) is called
            // by reflection; the Class passed as invoke's target is ignored because the method is
            // static. A result equal to the "unknown" default is not appended.
            final Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            final Method get = systemProperties.getMethod("get", String.class, String.class);
            final String serial = (String) get.invoke(systemProperties, "ro.serialno", "unknown");
            if (!"unknown".equals(serial)) {
                sb.append(serial);
            }
        } catch (Exception e) {
        }
    }

    private static long getBlockSize(StatFs stat) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? stat.getBlockSizeLong() : stat.getBlockSize();
    }

    @SuppressLint("SdCardPath")
    public static void appendStorageInfo(Context context, StringBuilder sb, String lineSeperator) {
        sb.append("ESS=");
        sb.append(Environment.getExternalStorageState()).append(';');
        sb.append("ESD=");
        // Each probe has its own try block, so one failure writes unknown or false for that field
        // and the rest of the report is still built.
        try {
            sb.append(Environment.getExternalStorageDirectory().getCanonicalPath());
        } catch (Exception e) {
            sb.append("unknown");
        }
        sb.append(';');

        sb.append("ESSC=");
        try {
            sb.append(EnvironmentCompat.getStorageState(Environment.getExternalStorageDirectory()));
        } catch (Exception e) {
            sb.append("unknown");
        }
        sb.append(';');

        sb.append("EXIST=");
        try {
            // Seven comma-separated flags follow in this fixed order, e.g.
            // EXIST=false,true,true,false,true,false,false; matching a flag to its path depends on
            // that order.
            sb.append(new File("/mnt/sdcard").exists());
        } catch (Exception e) {
            sb.append(false);
        }
        sb.append(',');
        try {
            sb.append(new File("/sdcard").exists());
        } catch (Exception e) {
            sb.append(false);
        }
        sb.append(',');
        try {
            sb.append(new File("/storage/sdcard0").exists());
        } catch (Exception e) {
            sb.append(false);
        }
        sb.append(',');
        try {
            sb.append(new File("/storage/sdcard1").exists());
        } catch (Exception e) {
            sb.append(false);
        }
        sb.append(',');
        try {
            sb.append(new File("/storage/emulated/0").exists());
        } catch (Exception e) {
            sb.append(false);
        }
        sb.append(',');
        try {
            sb.append(new File("/storage/emulated/1").exists());
        } catch (Exception e) {
            sb.append(false);
        }
        sb.append(',');
        try {
            sb.append(new File("/storage/emulated/legacy").exists());
        } catch (Exception e) {
            sb.append(false);
        }

        sb.append(lineSeperator);

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Sizes are block size times block count in long arithmetic: 4096-byte blocks with
        // 1,000,000 available give IMA for 4,096,000,000 bytes.
        final long blockSize = getBlockSize(stat);
        final long freeSpace = blockSize * getAvailableBlocks(stat);
        sb.append("IMA=").append(Utility.formatFileSize(freeSpace)).append(';');
        final long totalSpace = blockSize * getBlockCount(stat);
        sb.append("IMT=").append(Utility.formatFileSize(totalSpace)).append(';');

        final String extStorageState = Environment.getExternalStorageState();
        // External sizes are read only when storage is mounted read-write or read-only; otherwise
        // this line holds just IMA and IMT.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            path = Environment.getExternalStorageDirectory();
            stat = new StatFs(path.getPath());
            final long size = getBlockSize(stat);
            final long emFreeSpace = size * getAvailableBlocks(stat);
            sb.append("EMA=").append(Utility.formatFileSize(emFreeSpace)).append(';');
            final long emTotalSpace = size * getBlockCount(stat);
            sb.append("EMT=").append(Utility.formatFileSize(emTotalSpace));
        }

        sb.append(lineSeperator);

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Gives available memory, total memory, threshold and the lowMemory flag; before API 16
        // the total slot stays empty, as in AM.MEM=<avail>,,<threshold>,false.
        sb.append("AM.MEM=").append(Utility.formatFileSize(memoryInfo.availMem)).append(',');
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            sb.append(Utility.formatFileSize(memoryInfo.totalMem));
        }
        sb.append(',').append(Utility.formatFileSize(memoryInfo.threshold)).append(',').append(memoryInfo.lowMemory);
    }

    /**
     * Each write has its own try block, so a failed step is logged or ignored and later steps
     * still run; only failing to open the file ends the method early.
     */
    protected void saveToLogFile(Throwable ex) {
        final File crashLog = getCrashLogFile(subDir);
        // Existence is read before the FileWriter opens, because opening in append mode creates
        // the file; checked afterwards, the device header would never be written.
        final boolean fileExist = crashLog.exists();

        if (!crashLog.exists()) {
            // The mkdirs result is not checked; a failure shows up as the IOException from the
            // FileWriter below.
            crashLog.getParentFile().mkdirs();
        }
        FileWriter fileWriter;
        try {
            fileWriter = new FileWriter(crashLog, true);
        } catch (IOException e) {
            AppLogger.logError("DefaultUncaughtExceptionHandler", "Open crash log file error.", e);
            fileWriter = null;
        }
        if (fileWriter == null) {
            return;
        }

        // A new file starts with the device block, a blank line and the storage block, written
        // once per file rather than once per crash.
        if (!fileExist) {
            final StringBuilder sb = new StringBuilder();
            appendDeviceInfo(context, sb, "\r\n");
            sb.append("\r\n");
            appendStorageInfo(context, sb, "\r\n");
            final String info = sb.toString();
            try {
                fileWriter.write(info);
            } catch (IOException e) {
                AppLogger.logError("DefaultUncaughtExceptionHandler", "Write device info error.", e);
            }
        }

        try {
            // Each entry starts after a blank line with ====== and the local time, as in
            // ======yyyy-MM-dd HH:mm:ss.
            fileWriter.write("\r\n\r\n");
            fileWriter.write("======");
            fileWriter.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        } catch (IOException e) {
            AppLogger.logError("DefaultUncaughtExceptionHandler", "Write time info error.", e);
        }

        final String userInfo = buildUserInfo(context, "\r\n");
        try {
            fileWriter.write("\r\n");
            fileWriter.write(userInfo);
        } catch (IOException e) {
            AppLogger.logError("DefaultUncaughtExceptionHandler", "Write user info error.", e);
        }

        // PrintWriter(Writer) adds no buffer of its own, so printStackTrace writes through to
        // fileWriter and the trace lands after the blank lines written just before it.
        final PrintWriter printWriter = new PrintWriter(fileWriter, true);
        try {
            fileWriter.write("\r\n\r\n");
        } catch (IOException ignored) {
        }
        ex.printStackTrace(printWriter);

        try {
            fileWriter.write("\r\n\r\nsystem_log:\r\n");
        } catch (IOException ignored) {
        }
        LogcatUtils.captureLogcatTo(fileWriter, 1000);

        try {
            fileWriter.flush();
        } catch (IOException e) {
        }
        IoUtils.closeQuietly(fileWriter);
    }

    /**
     * Captures logcat, writes the report only when external storage is ready, clears logcat,
     * records the exception through AppLogger and then delegates. Catching Exception around
     * saveToLogFile keeps a failed report from skipping the delegation.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogcatUtils.captureLogcat(1000);
        if (IoUtils.isExternalStorageReady()) {
            try {
                saveToLogFile(ex);
            } catch (Exception e) {
                AppLogger.logError("DefaultUncaughtExceptionHandler", "saveToLogFile error", e);
            }
        }

        LogcatUtils.clearLogcat();

        AppLogger.logUncaughtException(thread, ex);
        defaultHandler.uncaughtException(thread, ex);
    }
}
