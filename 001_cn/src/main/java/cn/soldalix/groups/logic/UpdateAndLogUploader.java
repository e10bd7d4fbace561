/*
 * Runs the app's support uploads and the version check. Log files are zipped on a fresh thread and
 * sent through FileTransferManager. Device and client details are written to a private file and
 * uploaded the same way. Crash logs and the version check are tagged with request ids, and replies
 * come back through onResponse, which switches on that id. The HTTP engine is fetched once in the
 * constructor and may stay null, so the network calls check it before use.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.api.CommonFuncServer;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.CheckVersionUpdateResp;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.CrashHandler;
import cn.soldalix.groups.utils.IoUtils;
import cn.soldalix.groups.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateAndLogUploader extends ContextHolder implements Response.ResponseListener {

    /**
     * The three request ids must stay distinct, because onResponse uses them to tell which request
     * a reply belongs to.
     */
    private static final int CHECK_VERSION_UPDATE = 512;
    private static final int CRASH_LOG = 513;
    private static final int RATING = 516;

    /**
     * Stays null when MGApp returns no engine; checkVersionUpdate then returns without sending
     * anything.
     */
    private IRetrofitEngineProxy engineProxy;

    public UpdateAndLogUploader(Context context) {
        super(context);
        IRetrofitEngineProxy createProxy = MGApp.getRetrofitEngine(getContext());
        if (createProxy != null) {
            engineProxy = createProxy;
        }
    }

    /**
     * Returns null only when engineProxy is null, so callers must check the proxy first.
     */
    private CommonFuncServer createFuncServer(){
        return engineProxy != null ? engineProxy.createHttpServer(ServerUris.getBaseUrl(),
                MGApp.getRequestHeaders(getContext()), CommonFuncServer.class): null;
    }

    /**
     * 上传日志文件
     * @param logType 日志类型
     */
    public void uploadLogFile(int logType) {
        // Each call starts its own thread, so the zipping and uploading never block the caller.
        new Thread(new UpdateAndLogUploader.LogZipUploadTask(logType)).start();
    }

    /**
     * Zips a single log file into a fixed archive in the vbox storage directory and then hands
     * that archive to the default uploader.
     */
    class LogZipUploadTask implements Runnable {

        private int logType;

        public LogZipUploadTask(int logType) {
            this.logType = logType;
        }

        @Override
        public void run() {
            // A missing or empty log means there is nothing worth sending, so the task ends
            // quietly.
            if (!IoUtils.isExternalStorageReady()) {
                return;
            }
            File file = AppLogger.getLogFile(logType);
            if (!file.exists() || file.length() < 1L) {
                return;
            }
            // The archive path is the same on every run. FileOutputStream truncates it, so each
            // upload replaces the previous archive, and a failed createNewFile is ignored.
            File zipFile = new File(MGApp.getVboxStorageDir(), "logUpload");
            if (!zipFile.exists()) {
                try {
                    zipFile.createNewFile();
                } catch (IOException e) {
                }
            }
            InputStream iis = null;
            ZipOutputStream oos = null;
            try {
                iis = new FileInputStream(file);
                oos = new ZipOutputStream(new FileOutputStream(zipFile));
                oos.setLevel(Deflater.BEST_COMPRESSION);
                // The entry name is the log file's name, encoded to ISO-8859-1 bytes and decoded
                // again as GB2312.
                ZipEntry ze = new ZipEntry(new String(file.getName().getBytes("8859_1"), "GB2312"));
                oos.putNextEntry(ze);

                byte[] buffer = new byte[16 * 1024];
                int nRead = 0;
                while ((nRead = iis.read(buffer, 0, buffer.length)) != -1) {
                    oos.write(buffer, 0, nRead);
                }
                // The input stream is closed early and nulled, so the finally block does not close
                // it a second time.
                iis.close();
                iis = null;
                oos.flush();
            } catch (Exception e) {
                AppLogger.logError("CommonFuncManager", "uploadLogFile error", e);
                // If zipping fails, the upload is skipped. The finally block still closes both
                // streams.
                return;
            } finally {
                IoUtils.closeQuietly(iis);
                if (oos != null) {
                    try {
                        // The entry must be closed before the ZipOutputStream so the archive is
                        // complete.
                        oos.closeEntry();
                    } catch (Exception ex) {
                    }
                }
                IoUtils.closeQuietly(oos);

            }
            UserInfo userInfo = UserInfo.getInstance();
            // The remote name is built from the user id and user name; for example, id 42 and name
            // "user" give "42_user.log.zip".
            FileTransferManager.getInstance(getContext()).uploadFileDefault(zipFile.getPath(), String.format("%s_%s.log.zip", userInfo.getUserId(), userInfo.getUserName()), null, null, null);
        }

    }

    /**
     * The caller's listener and this object both go to enqueue, so onResponse can store the
     * version result under CHECK_VERSION_UPDATE.
     */
    public void checkVersionUpdate(Response.ResponseListener listener){
        if (engineProxy == null) {
            return;
        }
        Request request = new Request();
        request.setRequestId(CHECK_VERSION_UPDATE);
        engineProxy.enqueue(createFuncServer().checkVersionUpdate(), getContext(), request, listener, this);
    }
    /**
     * 上传崩溃日志
     * @param file 崩溃日志文件
     */
    public void uploadCrashLog(File file) {
        // Missing or empty crash files are not sent. The CRASH_LOG id plus this listener lets
        // onResponse delete the file once the server accepts it.
        if(file.exists() && file.length() >= 1L){
            FileTransferManager.getInstance(getContext()).uploadFile(file.getPath(), String.format("android[%s]-crash.log", MGApp.getClientId(getContext())), null, CRASH_LOG, null, this);
        }
    }

    /**
     * 上传客户端信息
     */
    public void uploadClientInfo() {
        new Thread(new UpdateAndLogUploader.ClientInfoUploadTask(getContext())).start();
    }

    /**
     * 上传客户端信息
     */
    class ClientInfoUploadTask implements Runnable {

        private Context context;

        public ClientInfoUploadTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            FileOutputStream fos = null;
            try {
                Context context = this.context;
                StringBuilder builder_info = new StringBuilder();
                CrashHandler.appendDeviceInfo(context, builder_info, "\n");
                builder_info.append("\n");
                CrashHandler.appendDeviceIds(context, builder_info, "\n");
                builder_info.append("\n");
                CrashHandler.appendStorageInfo(context, builder_info, "\n");

                // Failing to read the locale only leaves the language line out of the report.
                try {
                    Locale locale = Locale.getDefault();
                    if (locale != null) {
                        builder_info.append("\n");
                        builder_info.append("Lang: ");
                        builder_info.append(locale.getLanguage());
                    }
                } catch (Exception e) {
                }

                // If the package cannot be found, the version line is left out and the upload
                // still goes ahead.
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                    builder_info.append("\n");
                    builder_info.append("AppVersion=");
                    builder_info.append(pi.versionName);
                    builder_info.append("_");
                    builder_info.append(pi.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                }

                fos = context.openFileOutput("clientinfo", Context.MODE_PRIVATE);
                byte[] buffer2 = builder_info.toString().getBytes("UTF-8");
                fos.write(buffer2, 0, buffer2.length);
                File clientInfoFile = new File(context.getFilesDir(), "clientinfo");
                if (!clientInfoFile.exists() || clientInfoFile.length() < 1L) {
                    return;
                }
                // The remote name puts the user name before the user id, the opposite order to the
                // log zip; for example, "user_clientinfo_42.log".
                FileTransferManager.getInstance(getContext()).uploadFileDefault(clientInfoFile.getPath(), String.format("%s_clientinfo_%s.log", UserInfo.getInstance().getUserName(), UserInfo.getInstance().getUserId()), null, null, null);
            } catch (Exception e) {
                AppLogger.logError("CommonFuncManager", "uploadClientInfo error", e);
                return;
            } finally {
                IoUtils.closeQuietly(fos);

            }
        }

    }


    @Override
    public void onResponse(Response response) {
        Request request = response.getRequestInfo();
        switch (request.getRequestId()) {
            // If the server reply is not OK, nothing is stored. An OK reply with a download URI
            // saves the version info; otherwise only the check time is recorded.
            case CHECK_VERSION_UPDATE: {
                CheckVersionUpdateResp data = (CheckVersionUpdateResp) response.getData();
                if (data != null && data.getCode() == BaseResponse.OK) {
                    CheckVersionUpdateResp.VersionInfo versionInfo = data.getVersion();
                    if (versionInfo != null && !StringUtils.isEmpty(versionInfo.getDownloadUri())) {
                        AppPreferences.saveVersionInfo(getContext(), versionInfo);
                        // Business code 1 marks a response where a downloadable version was found
                        // and saved.
                        response.setBusinessCode(1);
                    } else {
                        AppPreferences.setVersionLastCheckTime(getContext(), new Date());
                    }
                }
            }
            break;
            case CRASH_LOG: {
                FileResponse data = (FileResponse) response.getData();
                if (data != null && data.getCode() == BaseResponse.OK) {
                    try {
                        // This assumes the upload request carries its UploadParams as data. Any
                        // cast or file error is swallowed, so the crash file just stays in place.
                        FileTransferManager.UploadParams uploadParams = (FileTransferManager.UploadParams) request.getData();
                        File file = new File(uploadParams.getFilePath());
                        if (file.exists()) {
                            if (!file.delete()) {
                                // If the file cannot be deleted now, it is marked for removal when
                                // the JVM exits.
                                file.deleteOnExit();
                            }
                        }
                    } catch (Exception ex){}
                }
            }
            break;

            case RATING: {
                BaseResponse data = (BaseResponse) response.getData();
                if (data != null) {
                    // Any non-null reply records the rating check time, whatever its result code.
                    AppPreferences.setRatingLastCheckTime(getContext(), new Date());
                }
            }
            break;

        }
    }
}
