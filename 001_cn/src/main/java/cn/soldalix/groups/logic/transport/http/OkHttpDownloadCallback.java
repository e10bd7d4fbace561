/*
 * Streams an HTTP response body to disk for a file transfer request and records the outcome as an
 * integer code read through getExecCode. onResponse checks the status, picks the write path,
 * checks for cancellation and prepares the directory and file. It then copies the body in 8 KB
 * chunks, reporting progress to the request's listener and appending when the server sent a
 * partial response. A length check and a conditional rename finish the download. onFailure only
 * records a failure code.
 */
package cn.soldalix.groups.logic.transport.http;

import cn.soldalix.groups.logic.Cancellable;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.IoUtils;
import cn.soldalix.groups.utils.SampleListener;
import cn.soldalix.groups.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 下载回调
 */
public class OkHttpDownloadCallback implements Callback {

    public static final String TAG_EVENT = "OkHttpDownload";

    private static final String TAG = "OkHttpDownloadCallback";
    private FileTransferManager.TransferRequest mDownloadData;

    /**
     * Outcome of the last callback run: 2 written, 3 cancelled, -5 for an I/O, length or rename
     * failure, 0 for a parent path that is a file or a runtime error. It stays at 0 when the
     * status check rejects the response.
     */
    private int mExecCode;

    private static final int BUFFER_SIZE = 8 * 1024;

    public OkHttpDownloadCallback(FileTransferManager.TransferRequest downloadData) {
        mDownloadData = downloadData;
    }

    public int getExecCode() {
        return mExecCode;
    }

    @Override
    public void onFailure(Call call, IOException e) {

        // No response exists here, so -1 is logged as the status code, and also as the marker when
        // none is set.
        mExecCode = -5;
        Integer requestMarker = OkHttpUtil.getRequestMarker();
        AppLogger.reportError(TAG_EVENT, String.format("onResponse error(%d), statusCode: %d, uri: %s, %s",
                requestMarker == null ? -1 : requestMarker, -1,
                call.request().url().toString(), e.toString()));
    }

    @Override
    public void onResponse(Call call, Response response) {

        int statusCode = response.code();

        // 检查状态码
        if (!(statusCode >= HttpURLConnection.HTTP_OK && statusCode <= 299) || statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            OkHttpJsonCallback.logErrorStatusCode(TAG_EVENT, response);
            return;
        }

        FileOutputStream output = null;
        InputStream input = null;
        try {

            input = response.body().byteStream();

            // When present, the file hash is the path written to first, and the local path is used
            // only without a hash. If both are empty this throws, and the RuntimeException handler
            // turns that into code 0.
            String savePath = mDownloadData.getFileHash();
            if (StringUtils.isEmpty(savePath)) {
                savePath = mDownloadData.getLocalPath();
                if (StringUtils.isEmpty(savePath)) {
                    throw new IllegalArgumentException("savePath can't be null");
                }
            }

            final String uri = response.request().url().toString();

            Cancellable task = mDownloadData.getTask();
            if (task != null && task.isCancelled()) {
                AppLogger.logWarning(TAG_EVENT, String.format("Cancelled, uri: %s, savePath: %s", uri, savePath));
                mExecCode = 3;
                return;
            }

            File f = new File(savePath);

            File dir = f.getParentFile();
            if (dir.exists() && !dir.isDirectory()) {
                AppLogger.logWarning(TAG_EVENT, String.format("same name file existed should be dir error, uri: %s, path: %s",
                        uri, dir.getPath()));
                mExecCode = 0;
                return;
            }

            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    AppLogger.logWarning(TAG_EVENT, String.format("mkdirs error, uri: %s, path: %s",
                            uri, dir.getPath()));
                    mExecCode = -5;
                    return;
                }
            }

            if (!f.exists()) {
                if (!f.createNewFile()) {
                    AppLogger.logWarning(TAG_EVENT, String.format("createNewFile error, uri: %s, path: %s",
                            uri, f.getPath()));
                    mExecCode = -5;
                    return;
                }
            }

            // 长度
            long contentLength = response.body().contentLength();
            // An unknown body length (OkHttp reports -1) falls back to the size stored on the
            // request.
            if (contentLength < 1) {
                contentLength = mDownloadData.getSize();
            }

            // 已经接收的总长度
            long received = 0;

            boolean isAppend = false;
            // 分段, 已经存在，是否以追加方式写
            if (statusCode == HttpURLConnection.HTTP_PARTIAL && f.exists()) {
                received += f.length();
                contentLength += received;
                isAppend = true;
                AppLogger.writeInfo(TAG_EVENT, String.format("Append file: %s, uri: %s", savePath, uri));
                // 更新采样进度
                SampleListener listener = mDownloadData.getListener();
                if (listener != null && (task == null || !task.isCancelled())) {
                    listener.onSample(received, 0, contentLength);
                }
            }

            output = new FileOutputStream(f, isAppend);
            byte[] chunks = new byte[BUFFER_SIZE];
            int read;

            // Stops at end of stream or as soon as the task is cancelled. The listener is fetched
            // on each pass and given the running total, the chunk size and the expected total.
            while ((read = input.read(chunks)) > -1 && (task == null || !task.isCancelled())) {
                output.write(chunks, 0, read);
                received += read;
                SampleListener listener = mDownloadData.getListener();
                if (listener != null && (task == null || !task.isCancelled())) {
                    listener.onSample(received, read, contentLength);
                }
            }

            if (task != null && task.isCancelled()) {
                AppLogger.logWarning(TAG_EVENT, String.format("Cancelled, uri: %s, savePath: %s, filesize: %d",
                        uri, savePath, f.exists() ? f.length() : 0));
                mExecCode = 3;
                return;
            }

            output.flush();

            // A known total must equal the bytes received, so 10000 against 10000 passes. A total
            // of 0 or less skips this check.
            if (contentLength > 0L && contentLength != received) {
                AppLogger.logWarning(TAG_EVENT, String.format("R-len is not equals to C-Len, R-len: %d, C-len: %d, uri: %s",
                        received, contentLength, uri));
                mExecCode = -5;
                return;
            }

            String oh = mDownloadData.getFileHash();
            String key = mDownloadData.getLocalPath();
            // Short-circuit: the rename to the local path runs only when both the hash and the
            // local path are set, that is, when the body went to the hash path. Otherwise the file
            // already sits at its final path.
            if (StringUtils.isEmpty(oh) || StringUtils.isEmpty(key) || f.renameTo(new File(key))) {
                mExecCode = 2;
                AppLogger.writeInfo(TAG, String.format("%s wrote OK.", uri));
            } else {
                AppLogger.logWarning(TAG_EVENT, String.format("renameTo failed, uri: %s, savePath: %s", uri, key));
                mExecCode = -5;
            }

        } catch (IOException e) {
            OkHttpJsonCallback.logError(TAG_EVENT, e, response);
            mExecCode = -5;
        } catch (RuntimeException e) {
            OkHttpJsonCallback.logError(TAG_EVENT, e, response);
            mExecCode = 0;
        } finally {
            IoUtils.closeQuietly(output);
            IoUtils.closeQuietly(input);
        }
    }
}
