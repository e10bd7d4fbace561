/*
 * Gathers unrelated static helpers: QR code rendering, JSON caching in named subfolders of the app
 * cache directory, file and size formatting, APK installation from assets, and checks on memory,
 * foreground state, launcher role, accessibility services and status-bar tint. The cache helpers
 * all resolve paths through getCacheFolder, which creates the folder on demand, so each read,
 * write, check and delete maps the same folder and file names to the same file. Writes go to a
 * temporary sibling that is then renamed onto the target name, so a partly written file never sits
 * under that name.
 */
package cn.soldalix.groups.utils;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityManager;

import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.Message2;
import cn.soldalix.groups.ui.base.ResponseFragment;

import com.google.gson.stream.JsonReader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("unused")
public class Utility {
    public static class CartCountReceiver extends BroadcastReceiver {

        private ResponseFragment fragment;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (fragment != null && fragment.isAdded()) {
                String s = intent.getAction();
            }
        }
    }


    /**
     * Encode the contents as a 200x200 black and white QR code bitmap.
     */
    public static Bitmap createQrCode(String contents) throws WriterException {
        Bitmap bitmap;

        long timestart = SystemClock.uptimeMillis();
        BitMatrix result = null;
        MultiFormatWriter writer = new MultiFormatWriter();
        // Width and height are read back from the matrix rather than assumed, so the pixel array
        // always matches what the encoder produced.
        result = writer.encode(contents, BarcodeFormat.QR_CODE, 200, 200);
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (result.get(x, y)) {
                    // Set modules become opaque black and the others opaque white, stored row by
                    // row; for example, (3,2) in a 200-wide matrix is index 403.
                    pixels[y * w + x] = 0xff000000;
                } else {
                    pixels[y * w + x] = 0xffffffff;
                }
            }
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Stride w matches the row-major layout, one row per w entries.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Get application cache folder
     */
    public static File getCacheFolder(Context context, String name) {
        // Every cache helper goes through here, so even a mere existence check creates the folder.
        File cacheDir = context.getCacheDir();
        File folder = new File(cacheDir, name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Cache file exists
     */
    public static boolean isCacheFileExists(Context context, String folderName, String fileName) {
        File cacheFolder = getCacheFolder(context, folderName);
        File file = new File(cacheFolder, fileName);
        // A zero-length file counts as missing.
        return file.exists() && file.length() > 0;
    }

    /**
     * Get contents from cache file.
     */
    @SuppressWarnings("unchecked")
    public static <T> T readJsonFromCache(Context context, String folderName, String fileName, Class<T> type) {
        T result = null;
        FileInputStream fis = null;
        BufferedReader r = null;
        JsonReader reader = null;
        File cacheFolder = getCacheFolder(context, folderName);
        File file = new File(cacheFolder, fileName);

        // A missing file returns null without logging; read or parse failures also return null,
        // but they are logged.
        if(!file.exists()) {
            return null;
        }
        try {
            fis = new FileInputStream(file);
            r = new BufferedReader(new InputStreamReader(fis));
            reader = new JsonReader(r);
            // Gson parses straight from the stream instead of loading the whole file into a string
            // first.
            result = (T) GsonUtils.getGson().fromJson(reader, type);
        } catch (Exception ex) {
            AppLogger.logError("Utility", "getContentFromCacheInJson error", ex);
        } finally {
            IoUtils.closeQuietly(fis);
        }
        return result;
    }

    /**
     * Delete cache file if it exists
     */
    public static boolean deleteCacheFile(Context context, String folderName, String fileName) {
        // The result says whether a non-empty file existed beforehand, not whether deletion
        // succeeded; an empty file is left in place.
        boolean isFileExist = Utility.isCacheFileExists(context, folderName, fileName);
        if (isFileExist) {
            File cacheFolder = Utility.getCacheFolder(context, folderName);
            File file = new File(cacheFolder, fileName);
            IoUtils.deleteFile(file);
        }
        return isFileExist;
    }

    /**
     * Save content to cache file
     */
    public static boolean writeJsonToCache(Context context, String folderName, String fileName, Object content) {
        BufferedWriter bw = null;
        boolean result = false;
        File cacheFolder = getCacheFolder(context, folderName);

        File file = new File(cacheFolder, fileName);
        File tmp = new File(cacheFolder, fileName + ".tmp");
        try {
            // Passing false truncates, so a stale temp file from an earlier attempt is
            // overwritten.
            FileWriter fw = new FileWriter(tmp, false);
            bw = new BufferedWriter(fw);

            GsonUtils.getGson().toJson(content, bw);
            bw.flush();
            // Closed before the rename so all data is written under the temp name; the close in
            // finally then finds the writer already closed.
            bw.close();
            // If the rename fails, the temp file stays and false is returned; the finally block
            // still runs.
            if (!tmp.renameTo(file)) {
                AppLogger.logWarning("Utility", "saveContentToCacheInJson renameTo failed");
                return false;
            }
            result = true;
        } catch (Exception ex) {
            AppLogger.logError("Utility", "saveContentToCacheInJson error", ex);
        } finally {
            IoUtils.closeQuietly(bw);
        }
        return result;
    }

    /**
     * Returns the first non-blank line printed by "top -n 1".
     */
    public static String readTopLine() throws IOException {
        // Runs the shell top command once; what the first line holds depends on the device's top
        // implementation.
        Process process = Runtime.getRuntime().exec("top -n 1");
        BufferedReader localBufferedReader = null;
        try {
            localBufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str;
            do {
                str = localBufferedReader.readLine();
                if (str == null) {
                    return null;
                }
            } while (str.trim().length() <= 0);
            return str;
        } finally {
            IoUtils.closeQuietly(localBufferedReader);
        }
    }

    /**
     * 格式化文件大小
     *
     * @param size 文件大小(字节)
     * @return 返回格式为: *.*B, *.*K, *.*M, *.*G
     */
    public static String formatFileSize(long size) {
        // Numbers are printed with two decimals and the default locale's separator; for example,
        // 1536 gives "1.50K".
        DecimalFormat df = new DecimalFormat("#.00");
        // Negative sizes also land in this branch and print as plain bytes.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format((double) size / 1024) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format((double) size / (1024 * 1024)) + "M";
        } else {
            // 1024³ = 1,073,741,824 still fits in int, so none of the thresholds overflow;
            // 3,221,225,472 bytes gives "3.00G".
            return df.format((double) size / (1024 * 1024 * 1024)) + "G";
        }
    }

    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isCollectionNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static int getVersionCode(Context paramContext) {
        try {
            return paramContext.getPackageManager().getPackageInfo(paramContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logError("Utility", "getVersionCode error.", e);
        }
        // Returns 0 when the app's own package cannot be found.
        return 0;
    }

    public static void sendBroadcastIntent(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }


    public static void fillSenderInfo(Message2 m) {
        UserInfo userInfo = UserInfo.getInstance();
        // parseLong throws NumberFormatException for a null or non-numeric stored id, and it does
        // so before any field is set.
        m.setFromUserId(Long.parseLong(userInfo.getUserId()));
        m.setFromUserName(userInfo.getUserName());
    }

    public static void installApkFromAssets(Context context, String apkName) {
        File apkFile = new File(MGApp.getVboxStorageDir(), apkName);
        if (apkFile.exists()) {
            apkFile.delete();
        }
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(apkFile);

            // Copies in 2 KB chunks, writing only count bytes from each read because the last read
            // is usually short.
            byte[] buf = new byte[1024 * 2];
            is = context.getAssets().open(apkName);
            int count;
            while ((count = is.read(buf)) != -1) {
                fos.write(buf, 0, count);
            }
        } catch (Exception ex) {
            AppLogger.logError("Utility", "installApk error", ex);
            // Any copy failure returns here, so the installer is never launched.
            return;
        } finally {
            IoUtils.closeQuietly(is);
            IoUtils.closeQuietly(fos);
        }

        // Runs only after both streams are closed, so the installer gets the complete file.
        installApk(context, apkFile);
    }

    public static boolean supportsStatusBarTint() {
        // Below API 19 there is no tint. With the MIUI check disabled it is always supported.
        // Otherwise it is supported when no MIUI version can be read or the version is a known one.
        if (Build.VERSION.SDK_INT < 19) {
            return false;
        }

        if (!AppConfig.miuiCheckEnabled) {
            return true;
        }

        String version = MiuiUtils.getMiuiVersion();
        return version == null || MiuiUtils.isKnownMiuiVersion(version);
    }

    public static boolean isVersionUpdateHelperEnabled(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Only services registered with generic feedback are examined.
        List<AccessibilityServiceInfo> services = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);

        if (services == null || services.isEmpty()) {
            return false;
        }
        for (AccessibilityServiceInfo i : services) {
            String serviceID = i.getId();
            // Substring match on the service id, which has the form package/class.
            if (serviceID != null && serviceID.contains("cn.soldalix.versionupdatehelper")) {
                return true;
            }
        }
        return false;
    }

    public static boolean installApk(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");

        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            // Returns false only when no activity handles the intent; other exceptions propagate.
            return false;
        }
    }

    /**
     * Exact match against six fixed codes; null yields false because equals is called on the
     * literals.
     */
    public static boolean isSpecialCode(String code) {
        return "1112".equals(code) || "1113".equals(code) || "1114".equals(code) ||
                "1115".equals(code) || "1116".equals(code) || "1121".equals(code);
    }

    /**
     * Total (API 16+), available and threshold memory plus the low-memory flag, comma separated.
     */
    public static String getMemoryInfoString(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(mi);

        StringBuilder sb = new StringBuilder();
        // totalMem exists only from API 16, so older devices get three fields instead of four, for
        // example "512.00M,64.00M,false" rather than "1.80G,512.00M,64.00M,false".
        if (Build.VERSION.SDK_INT >= 16) {
            sb.append(formatFileSize(mi.totalMem));
            sb.append(",");
        }
        sb.append(formatFileSize(mi.availMem)).append(",")
                .append(formatFileSize(mi.threshold)).append(",")
                .append(mi.lowMemory);
        return sb.toString();
    }

    public static String readFileToString(String path) throws IOException {
        StringBuilder sb = new StringBuilder(1000);
        BufferedReader reader = null;
        char[] buf = new char[1024];
        int numRead;
        try {
            // FileReader decodes with the platform default charset.
            reader = new BufferedReader(new FileReader(path));
            while ((numRead = reader.read(buf)) != -1) {
                // Only numRead chars are appended, so leftovers from an earlier, longer read in
                // buf are never copied.
                sb.append(String.valueOf(buf, 0, numRead));
            }
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return sb.toString();
    }

    public static boolean isAppInForeground(Context context) {
        String packageName = context.getPackageName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        boolean isRunningforeground;
        // Asks for at most one task, the most recent; on newer Android versions the list may
        // include only the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        String runningActivity = null;
        if (taskList != null && !taskList.isEmpty()) {
            runningActivity = taskList.get(0).topActivity.getClassName();
        }

        // A prefix test on the top activity's class name: with package a.b, an activity class
        // a.b.ui.Main counts as foreground.
        isRunningforeground = packageName != null && runningActivity != null && runningActivity.startsWith(packageName);
        return isRunningforeground;
    }

    public static boolean isDefaultLauncher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // When no default home app is chosen, this resolves to the system chooser, whose package
        // differs, so the result is false.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return context.getPackageName().equals(info.activityInfo.packageName);
    }
}
