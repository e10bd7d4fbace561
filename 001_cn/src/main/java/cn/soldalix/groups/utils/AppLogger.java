/*
 * Writes tagged log lines to a rotating text file in the app storage directory, and mirrors
 * warnings, errors and info to Logcat. Callers set the context, then call initLogFile, which
 * rotates an oversized file and opens the shared writer. Every write method reads that writer and
 * does nothing while it is null. Lines pass through LogFormatter, which stamps the time, the
 * current user name, a level letter, a process marker and the tag. A line reaches the file only
 * when its tag is registered in logTags or its level is warn or error.
 */
package cn.soldalix.groups.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.content.EntityBase.LoginAccountEntity;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 该类提供用于在应用程序日志文件中记录消息的功能。
 * Levels used in the log file: 1 debug, 2 info, 3 warn, 4 error.
 */
final public class AppLogger {

    /**
     * Helper class to format the date/time and output lines in a standard human-readable format.
     */
    private static class LogFormatter
    {
        /**
         * Holds the PID, plus the text after ':' for a secondary process, so lines from several
         * processes sharing one file can be told apart.
         */
        private static final String processSuffix;
        /**
         * Runs on first use of LogFormatter and reads the outer context field, so setContext must
         * be called before any line is formatted; otherwise this initializer throws and the class
         * cannot load.
         */
        static
        {
            // Detect whether we're running in the main process or a child process
            // and record it in every line
            ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            String processSuffix_tmp = null;
            String packageName = context.getPackageName();
            List<ActivityManager.RunningAppProcessInfo> pids = manager.getRunningAppProcesses();
            if (pids != null)
            {
                final int MYPID = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : pids)
                {
                    if (info.pid == MYPID)
                    {
                        String processName = info.processName;
                        // Example with PID 1234: the main process gives "1234", and a process
                        // named as the package plus ":remote" gives "1234remote". A name of
                        // neither form leaves the suffix empty.
                        if (processName.equals(packageName))
                        {
                            processSuffix_tmp = String.valueOf(MYPID);
                        }
                        else if (processName.indexOf(':') > 0)
                        {
                            processSuffix_tmp = MYPID + processName.substring(processName.indexOf(':')+1);
                        }
                        break;
                    }
                }
            }
            processSuffix = processSuffix_tmp==null ? "" : processSuffix_tmp;
        }

        /**
         * SimpleDateFormat is not thread-safe, so every use below locks on this shared instance.
         */
        private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

        public static String formatLine(int level, String tag, String msg)
        {
            return formatLineWithThrowable(level, tag, msg, null);
        }

        public static String formatLineWithThrowable(int level, String tag, String msg, Throwable tr)
        {
            StringBuilder sb = new StringBuilder();

            synchronized (dateFormat)
            {
                sb.append(dateFormat.format(new Date()));
            }
            sb.append(": ");

            // The user name is inserted only when set, so lines written before it exists omit that
            // field.
            String userName = UserInfo.getInstance().getUserName();
            if (userName!=null)
            {
                sb.append(userName).append(": ");
            }

            // Levels 1 to 4 map to D, I, W and E; any other number prints V.
            switch (level)
            {
                case 1:
                    sb.append('D');
                    break;
                case 2:
                    sb.append('I');
                    break;
                case 3:
                    sb.append('W');
                    break;
                case 4:
                    sb.append('E');
                    break;
                default:
                    sb.append('V');
                    break;
            }
            // Resulting shape: time, the optional user name, then level/process/tag and the
            // message, e.g. "W/1234/Tag: text".
            sb.append('/').append(processSuffix);
            sb.append('/').append(tag);
            sb.append(": ").append(msg);

            // Only the throwable's toString is appended, on an indented new line; its stack trace
            // is not written here.
            if (tr != null) {
                sb.append("\n\t\t\t\t").append(tr.toString());
            }
            return sb.toString();
        }
    }

    /**
     * Tags whose lines are written to the file at any level, while warn and error lines pass
     * whatever their tag. Duplicates do no harm because the list is only checked with contains.
     */
    private static final ArrayList<String> logTags = new ArrayList<String>();
    static {
        logTags.add("MGAppEvent");
        logTags.add("DBHelper");
        logTags.add("MGException");
        logTags.add("BootReceiver");
        logTags.add("MqttEvent");
        logTags.add("UserManager");
        logTags.add("CoreServiceEvent");
        logTags.add("PAY");
        logTags.add("Mp4Recorder");
        logTags.add("OkHttpUtil");
        logTags.add("MessageManager");
        logTags.add("SendMessageProcess");
        logTags.add("R_HTTP_EVENT");
        logTags.add("ApkDownloadManager");
        logTags.add("MGJobServer");
    }

    /**
     * Shared file writer, null until initLogFile succeeds; each method copies it to a local before
     * use.
     */
    private static PrintWriter writer;
    private static Context context;
    /**
     * Rotation threshold, compared with the file length in bytes, read once from the application
     * when AppLogger loads.
     */
    private static final long maxLogFileSize = MGApp.getInstance().getMaxCacheSize();

    public static void addLogTag(String tag) {
        logTags.add(tag);
    }

    public static void addLogTags(List<String> tag) {
        logTags.addAll(tag);
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    private static void writeLine(int level, String tag, String msg) {
        PrintWriter pw = writer;
        // Debug and info lines are dropped unless their tag is registered. Runtime failures while
        // formatting or writing are swallowed, so they do not reach the caller.
        if (pw != null && (AppLogger.logTags.contains(tag) || level == 3 || level == 4)) {
            try {
                pw.println(LogFormatter.formatLine(level, tag, msg));
            } catch (RuntimeException ignored) {

            }
        }
    }

    private static void writeLineWithThrowable(int level, String tag, String msg, Throwable t) {
        PrintWriter pw = writer;
        if (pw != null && (AppLogger.logTags.contains(tag) || level == 3 || level == 4)) {
            try {
                pw.println(LogFormatter.formatLineWithThrowable(level, tag, msg, t));
            } catch (RuntimeException ignored) {

            }
        }
    }

    /**
     * Writes a preformatted line with no prefix and no tag filter; only classes in this package
     * can call it.
     */
    static void printLine(String line) {
        PrintWriter pw = writer;
        if (pw != null) {
            try {
                pw.println(line);
            } catch (RuntimeException ignored) {

            }
        }
    }

    /**
     * Does nothing if external storage is not ready or the writer is already open, so repeated
     * calls keep the first writer.
     */
    public static void initLogFile() {
        if (!IoUtils.isExternalStorageReady()) {
            return;
        }

        if (writer == null) {
            boolean append = false;
            try {
                File log0 = AppLogger.getLogFile(0);
                // When log.txt exceeds the threshold, log.1.txt is deleted and log.txt is renamed
                // to it, so at most one old file is kept. After a successful rename log.txt is
                // gone and a fresh one is created. If the delete or the rename fails, append stays
                // false and log.txt is truncated.
                if (log0.exists() && log0.length() > maxLogFileSize) {
                    File log1 = AppLogger.getLogFile(1);
                    boolean b;
                    if (log1.exists()) {
                        b = log1.delete();
                    } else {
                        b = true;
                    }
                    if (b) {
                        append = log0.renameTo(log1);
                    }
                } else {
                    append = true;
                }

                // Autoflush is on, so each println reaches the file at once. A new or truncated
                // file begins with a device-info line.
                writer = new PrintWriter(new FileWriter(log0, append), true);
                if (log0.length() < 1) {
                    logDeviceInfo();
                }

            } catch (Exception e) {
                // The writer is still null here, so this error goes only to Logcat.
                logError("Log", "initLogFile error", e);
            }
        }
    }

    /**
     * Index 0 or below names log.txt, and index n names log.n.txt (1 gives log.1.txt), both under
     * the app storage directory.
     */
    public static File getLogFile(int index) {
        String fileName = null;
        if (index < 1) {
            fileName = "log.txt";
        } else {
            fileName = String.format("log.%d.txt", index);
        }
        return new File(MGApp.getVboxStorageDir(), fileName);
    }

    public static void reportError(String tag, String msg) {
        android.util.Log.e(tag, msg);
        writeLine(4, tag, msg);
    }

    /**
     * Like the other log*Info methods, writes straight to the writer, bypasses the tag filter and
     * ignores any failure.
     */
    public static void logVersionInfo() {
        PrintWriter pw = writer;
        if (pw == null) {
            return;
        }

        try {
            PackageManager pkgManager = context.getPackageManager();
            PackageInfo info = pkgManager.getPackageInfo(context.getPackageName(), 0);
            // Written as versionName_versionCode at info level.
            pw.println(LogFormatter.formatLine(
                    2, "VerInfo", StringUtils.concat(info.versionName, "_", String.valueOf(info.versionCode))));
        } catch (Exception e) {
            // ignore
        }
    }

    public static void logMemoryInfo() {
        PrintWriter pw = writer;
        if (pw == null) {
            return;
        }

        try {
            StringBuilder sb = new StringBuilder();
            // Storage figures are joined with '&' into a single info line.
            CrashHandler.appendStorageInfo(context, sb, "&");
            pw.println(LogFormatter.formatLine(2, "MemoryInfo", sb.toString()));
        } catch (Exception e) {
            // ignore
        }
    }

    public static void logSdCardLoaded() {
        PrintWriter pw = writer;
        if (pw == null) {
            return;
        }

        try {
            pw.println(LogFormatter.formatLine(2, "SDCard", "Loaded"));
        } catch (Exception e) {
            // ignore
        }
    }

    public static void logDeviceInfo() {
        PrintWriter pw = writer;
        if (pw == null) {
            return;
        }

        try {
            StringBuilder sb = new StringBuilder();
            // Device details and device identifiers are joined with commas into one line.
            CrashHandler.appendDeviceInfo(context, sb, ", ");
            sb.append(", ");
            CrashHandler.appendDeviceIds(context, sb, ", ");

            pw.println(LogFormatter.formatLine(2, "DeviceInfo", sb.toString()));
        } catch (Exception e) {
            // ignore
        }
    }

    public static void logSrvInfo() {
        PrintWriter pw = writer;
        if (pw == null) {
            return;
        }

        // Runs only when an auto-login account is stored. Each server value that is present
        // contributes its second split field, giving e.g. "B=x;C=y;F=z". If any of them has fewer
        // than two fields, the exception is caught and no line is written.
        LoginAccountEntity au = LoginAccountEntity.queryAutoLogin(context);
        if (au != null) {
            String b = au.getBsv();
            String f = au.getFsv();
            String c = au.getCsv();

            StringBuilder sb = new StringBuilder();
            try {
                if (b != null && b.length() > 0) {
                    sb.append("B=").append(UserManager.splitFields(b)[1]).append(";");
                }

                if (c != null && c.length() > 0) {
                    sb.append("C=").append(UserManager.splitFields(c)[1]).append(";");
                }

                if (f != null && f.length() > 0) {
                    sb.append("F=").append(UserManager.splitFields(f)[1]);
                }

                pw.println(LogFormatter.formatLine(2, "SrvInfo", sb.toString()));
            } catch (Exception e) {
                // ignore
            }
        }

    }

    /**
     * debug, writeDetail and writeInfo write only to the file, never to Logcat.
     */
    public static void debug(String tag, String msg) {
        writeLine(1, tag, msg);
    }

    public static void writeDetail(String tag, String msg) {
        writeLine(2, tag, msg);
    }

    public static void writeInfo(String tag, String msg) {
        writeLine(2, tag, msg);
    }

    /**
     * Opens the log file if needed, writes an error line with device and version details, then
     * writes the full stack trace unformatted and flushes it explicitly.
     */
    public static void logUncaughtException(Thread ignored, Throwable ex) {
        if (writer == null) {
            initLogFile();
        }

        PrintWriter pw = writer;
        if (pw != null) {
            StringBuilder sb = new StringBuilder();
            CrashHandler.appendDeviceInfo(context, sb, "&");

            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                // A missing package leaves the version out of the line.
                sb.append("&Ver=").append(pi.versionName).append('_').append(pi.versionCode);
            } catch (PackageManager.NameNotFoundException ignore) {
            }
            writeLine(4, "MGException", sb.toString());

            try {
                ex.printStackTrace(pw);
                pw.flush();
            } catch (Exception ignoredException) {
            }
        }
    }

    /**
     * The warn, info and error methods send to both Logcat and the file, and warn and error lines
     * reach the file whatever their tag.
     */
    public static void logWarning(String tag, String msg) {
        android.util.Log.w(tag, msg);
        writeLine(3, tag, msg);
    }

    public static void warnWithThrowable(String tag, String msg, Throwable t) {
        android.util.Log.w(tag, msg, t);
        writeLineWithThrowable(3, tag, msg, t);
    }

    public static void logInfo(String tag, String msg) {
        android.util.Log.i(tag, msg);
        writeLine(2, tag, msg);
    }

    public static void logError(String tag, String msg,
                                Throwable ex) {
        android.util.Log.e(tag, msg, ex);
        writeLineWithThrowable(4, tag, msg, ex);
    }
}
