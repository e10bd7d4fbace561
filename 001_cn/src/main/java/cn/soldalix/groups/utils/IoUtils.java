/*
 * Static helpers that close streams without errors, delete file trees, copy a file with cleanup on
 * failure, hide a directory from the media scanner and check external storage. Errors are logged
 * through AppLogger, not thrown.
 */
package cn.soldalix.groups.utils;

import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and stream helpers.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Closes c, ignoring null and any error.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            // Any Exception from close is swallowed, so this fits finally blocks where a second
            // failure must not replace the first.
            c.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes a file, or a directory with everything in it. Returns whether it is gone.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            // A null or missing file counts as already deleted.
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children are deleted first because File.delete fails on a non-empty
                    // directory. Their results are ignored, but any child left behind makes the
                    // final delete fail, and the method then returns false.
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Copies src to dst, replacing dst and creating its directory. On failure a partial dst is
     * deleted and false is returned.
     */
    public static boolean copyFile(File src, File dst) {
        File dir = dst.getParentFile();
        if (dir != null && !dir.exists()) {
            // The result of mkdirs is not checked. If it fails, opening dst throws and the copy
            // returns false.
            dir.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            AppLogger.logError("IoUtils", "copyFile " + src + " -> " + dst, e);
            closeQuietly(out);
            // The stream is closed and nulled before the delete, so the partial file is released
            // and finally does not close it a second time.
            out = null;
            dst.delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Puts an empty .nomedia file in dir, so the media scanner skips it.
     */
    public static void hideFromMedia(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File marker = new File(dir, ".nomedia");
        // If the marker already exists there is nothing to do; a failed create is only logged.
        if (marker.exists()) {
            return;
        }
        try {
            marker.createNewFile();
        } catch (IOException e) {
            AppLogger.logWarning("IoUtils", "hideFromMedia " + dir + ": " + e);
        }
    }

    /**
     * True when external storage is mounted read-write.
     */
    public static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
