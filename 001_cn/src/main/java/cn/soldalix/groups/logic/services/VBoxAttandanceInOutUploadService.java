/*
 * Uploads attendance records that are not yet uploaded and deletes old ones, with all work on one
 * HandlerThread driven by messages. While a school id and class state are set, message 1 sends the
 * unuploaded records every 30 s. onResponse matches the reply by request id and posts message 2
 * with the per-card results. Message 2 applies each result's upload state and then continues into
 * the message 3 cleanup, which deletes records from before today's start and reposts itself every
 * 30 minutes. onCreate also deletes overdue records once on the worker thread.
 */
package cn.soldalix.groups.logic.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.VBoxManager;
import cn.soldalix.groups.logic.transport.data.AttendanceInOutResp;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.CardPunchRecord;
import cn.soldalix.groups.logic.transport.data.TerminalCardsReq;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.AttendanceDataUtil;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtils;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

/**
 * 考勤记录的上传，并定时清理本地的旧记录
 */
public class VBoxAttandanceInOutUploadService extends Service implements Response.ResponseListener {
    /**
     * Application context, assigned in onCreate before the overdue-purge post that reads it.
     */
    private Context context;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private HandlerThread workThread;
    private Handler workHandler;

    /**
     * Runs on workThread, so uploads, result updates and deletions never overlap.
     */
    private class InOutMessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String vboxSchoolId = AppPreferences.getVboxSchoolId(context);
                    String vboxClassId = MGApp.getInstance().getState();
                    if (!StringUtils.isEmpty(vboxSchoolId) && !StringUtils.isEmpty(vboxClassId)) {
                        uploadRecords();
                    }
                    // Reposted whether or not the ids are set, so uploading begins within 30 s of
                    // both ids being set.
                    workHandler.sendEmptyMessageDelayed(1, 30*1000L); //30s
                    break;
                case 2:
                    try{
                        // The cast is unchecked. A wrong type or a null obj throws inside the try
                        // and is only logged, and the cleanup below still runs.
                        List<AttendanceInOutResp.Result> resultList = (List<AttendanceInOutResp.Result>) msg.obj;
                        for (AttendanceInOutResp.Result result : resultList) {
                            AttendanceDataUtil.updateUploadState(context, result);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // fall through: 更新后继续清理

                case 3:
                    //clean 早于今日的数据

                    try{
                        // Deletes records older than the start of the current day. The repost sits
                        // inside the try, so a delete that throws ends the 30-minute chain.
                        long startMillis = DateUtil.getTodayStartMillis();
                        AttendanceDataUtil.deleteRecordsBefore(context, startMillis);
                        workHandler.sendEmptyMessageDelayed(3, 30*60*1000L); //30 minute
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }

            return true;
        }
    }

    /**
     * Sends every unuploaded record in one request, and sends nothing for a null or empty list.
     * The terminal id comes from MGApp.getClientId, and the answer reaches onResponse through a
     * WeakRefResponseListener wrapping this service.
     */
    private void uploadRecords() {
        List<CardPunchRecord> records = loadRecords();
        if (records == null || records.isEmpty()) {
            return;
        }
        TerminalCardsReq terminalCardsReq = new TerminalCardsReq();
        terminalCardsReq.setTerminalId(MGApp.getClientId(MGApp.getInstance()));
        terminalCardsReq.setTerminalType("1000");
        terminalCardsReq.setCards(records);
        AppLogger.writeInfo("VBoxAttandanceInOutUploadService", "In Out attached upload " + terminalCardsReq.toJson());
        FileLogger.writeLog("in_out_attendace", "提交数据: "+ terminalCardsReq.toJson());
        VBoxManager.getInstance(context).addWorkAttendance(terminalCardsReq, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        workThread = new HandlerThread("attendance_inout_upload_thread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper(), new InOutMessageCallback());
        context = getApplicationContext();

        // Posted with no delay, so the overdue purge is queued ahead of the delayed upload and
        // cleanup messages from onStartCommand.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                AttendanceDataUtil.deleteOverdueRecords(context);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
        }

        if (workThread != null) {
            workThread.quit();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing message 1 first keeps a single upload chain across repeated start commands. The
        // first upload runs after 4 s and the first cleanup after 120 s.
        workHandler.removeMessages(1);
        workHandler.sendEmptyMessageDelayed(1, 4*1000L);
        workHandler.sendEmptyMessageDelayed(3, 120*1000L);
        return START_STICKY;
    }

    private List<CardPunchRecord> loadRecords() {
        return AttendanceDataUtil.listUnuploadedRecords(context);
    }

    @Override
    public void onResponse(Response response) {
        // Only responses with request id 15368 are handled. A non-OK code or an empty card list
        // posts nothing, so no upload state is updated for that batch.
        if (response.getRequestInfo().getRequestId() == 15368) {
            AttendanceInOutResp irrResponseData = (AttendanceInOutResp) response.getData();
            if (irrResponseData != null && irrResponseData.getCode() == BaseResponse.OK) {
                FileLogger.writeLog("in_out_attendace", "响应数据: "+ GsonUtils.getGson().toJson(irrResponseData));
                List<AttendanceInOutResp.Result> resultList = irrResponseData.getCards();
                if (resultList != null && !resultList.isEmpty()) {
                    // The results are passed to workHandler, so the database updates run on the
                    // worker thread and not on the thread that delivered the response.
                    Message message = Message.obtain();
                    message.what = 2;
                    message.obj = resultList;
                    workHandler.sendMessage(message);
                }

            }
        }
    }
}
