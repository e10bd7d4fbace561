package cn.soldalix.groups.utils;

/**
 * This reports progress for the transfer keyed by md5. doneBytes counts up toward totalBytes.
 */
public interface TransferListener {
    /**
     * @param totalBytes total bytes
     * @param doneBytes  done bytes
     */
    void onTransfer(String md5, long totalBytes, long doneBytes, long speed);
}
