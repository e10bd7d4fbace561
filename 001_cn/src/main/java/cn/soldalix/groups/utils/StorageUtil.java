/*
 * Reports free external storage in bytes, using the app's storage directory when it exists and the
 * public external directory otherwise. It flags storage as low at or below a fixed threshold.
 */
package cn.soldalix.groups.utils;

import android.os.Environment;
import android.os.StatFs;

import cn.soldalix.groups.MGApp;

import java.io.File;

@SuppressWarnings("unused")
public class StorageUtil {
    /** Available bytes on external storage, or -1 if it is not mounted. */
    public static long getAvailableSpace() {
        long availableSize = -1;
        if (IoUtils.isExternalStorageReady()) {
            File sdcardDir = MGApp.getStorageDir().exists() ? MGApp.getStorageDir() : Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            // Free bytes are free blocks times block size; for example, 1,000 blocks of 4,096
            // bytes give 4,096,000.
            availableSize = availCount * blockSize;
        }
        return availableSize;
    }

    /**
     * 500 × 1024 × 1024 = 524,288,000 bytes, computed in int and below Integer.MAX_VALUE.
     */
    private static final long STORAGE_THRESHOLD = 500 * 1024 * 1024;
    public static synchronized boolean isStorageLow() {
        long leftSpace = getAvailableSpace();
        AppLogger.debug("StorageUtil", "sdcard leftSpace= " + leftSpace);
        // Unmounted storage yields -1, so it also counts as low, as does exactly the threshold.
        return ((leftSpace - STORAGE_THRESHOLD) <= 0);
    }
}
