/*
 * Every three minutes, records nearby BLE devices as attendance for the current class period and
 * submits them. onStartCommand takes the key from the "text" extra and reads the cached time-slot
 * list for it. It then uses findTimeInfoIndex to pick the slot containing the current time. When a
 * slot is found, it builds one card record per scanned device and sends them through VBoxManager.
 * Every start ends with scheduleNextRun, which sets an alarm carrying the same key, so the service
 * keeps restarting itself; onResponse only logs a successful submission.
 */
package cn.soldalix.groups.logic.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.VBoxManager;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.BleDevice;
import cn.soldalix.groups.logic.transport.data.TerminalCommand;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.AlarmHelper;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 班牌考勤信息上传服务
 */

public class VBoxAttandaceUploadServer extends Service implements Response.ResponseListener {

    /**
     * Key from the last start intent; it selects the cached time file and is carried into the next
     * alarm's intent.
     */
    private String extraText;
    /**
     * Section index to time slot, reused across runs and cleared rather than reallocated whenever
     * a run has slots.
     */
    private SparseArrayCompat<TerminalCommand.TimeSlot> timeInfoMap;

    /**
     * Returns the section index of the first slot whose start and end contain the current local
     * time, both ends inclusive to the minute, or 0 when none does. Blank or malformed slots are
     * skipped. At 12:00 a slot 8:00-12:00 matches; at 12:01 it does not, since endHour equals
     * nowHour and endMin 0 is less than 1.
     */
    private int findTimeInfoIndex(List<TerminalCommand.TimeSlot> timeInfoList) {
        int index = 0;
        Date now = new Date();
        int nowHour = now.getHours();
        int nowMin = now.getMinutes();
        AppLogger.writeInfo("VBoxAttandaceUploadServer", "now:" + nowHour + ":"+ nowMin);

        for (TerminalCommand.TimeSlot item: timeInfoList) {
            // 8:00-12:00
            String start = item.getStart();
            String end = item.getEnd();

            if (StringUtils.isBlank(start) || StringUtils.isBlank(end)) {
                continue;
            }

            // Only the first two colon-separated parts are parsed, so "8:00:30" is read as 8:00.
            String[] s1 = start.split(":");
            String[] e1 = end.split(":");
            if (s1.length < 2 || e1.length < 2) {
                continue;
            }

            int startHour = Integer.parseInt(s1[0]);
            int startMin = Integer.parseInt(s1[1]);
            int endHour = Integer.parseInt(e1[0]);
            int endMin = Integer.parseInt(e1[1]);

            AppLogger.writeInfo("VBoxAttandaceUploadServer", "TimeInfoItem=" + startHour + ":"+ startMin + "-" + endHour + ":"+ endMin);

            boolean isFound = true;
            if (endHour < nowHour || (endHour == nowHour && endMin < nowMin)
                    || startHour > nowHour || (startHour == nowHour && startMin > nowMin)) {
                isFound = false;
            }

            if (isFound) {
                index = item.getSectionIndex();
                break;
            }
        }
        return index;
    }

    /**
     * FLAG_UPDATE_CURRENT keeps a single pending intent and replaces its extras, so the next run
     * receives the current extraText.
     */
    public void scheduleNextRun(Context context) {
        long delay = 3 * 60 * 1000;
        Intent intent = new Intent(context, VBoxAttandaceUploadServer.class);
        intent.putExtra("text", extraText);
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmHelper.scheduleAlarm(context, delay, pi);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.writeInfo("VBoxAttandaceUploadServer", "onStartCommand#" + startId);
        BLEServices ble = MGApp.getInstance().bleService;
        // A null intent, as after a sticky restart, or a missing BLE service skips submission, but
        // the next run is still scheduled below.
        if (intent != null && ble != null) {
            extraText = intent.getStringExtra("text");
            if (!StringUtils.isBlank(extraText)) {
                List<BleDevice> list = ble.getDeviceList();
                AppLogger.writeInfo("VBoxAttandaceUploadServer", "scan ble size: " + (list == null ? 0 : list.size()));
                if (Utility.isCollectionEmpty(list)) {
                    AppLogger.logWarning("VBoxAttandaceUploadServer", "ble list null");
                } else {
                    // Copies the device list so the records below use the devices present at this
                    // moment.
                    List<BleDevice> blesList = new ArrayList<>(list);
                    TerminalCommand resp = Utility.readJsonFromCache(this, extraText, VBoxManager.getTimeFileName(extraText), TerminalCommand.class);
                    if (resp== null || resp.getCode() != BaseResponse.OK) {
                        AppLogger.logWarning("VBoxAttandaceUploadServer", "times resp null");
                    } else {
                        List<TerminalCommand.TimeSlot> timeInfoList = resp.getTimes();
                        if (Utility.isCollectionEmpty(timeInfoList)) {
                            AppLogger.writeInfo("VBoxAttandaceUploadServer", "time info list is null");
                        } else {
                            if (timeInfoMap == null) {
                                timeInfoMap = new SparseArrayCompat<>();
                            } else {
                                timeInfoMap.clear();
                            }

                            for (TerminalCommand.TimeSlot ti: timeInfoList) {
                                // The formatted time is the start with colons removed plus "00"
                                // for seconds: "08:00" becomes "080000", while "8:00" becomes
                                // "80000".
                                ti.setFmtStr(ti.getStart().replace(":", "") + "00");
                                final Integer sectionIndex = ti.getSectionIndex();
                                // Only the first slot per section index is kept; later slots with
                                // the same index are ignored.
                                if (timeInfoMap.get(sectionIndex) == null) {
                                    timeInfoMap.put(sectionIndex, ti);
                                }
                            }
                            int sectionIndex = findTimeInfoIndex(timeInfoList);
                            AppLogger.writeInfo("VBoxAttandaceUploadServer", "Now TimeInfo index: " + sectionIndex + "  TimeInfoSize :" + timeInfoList.size());
                            // A result of 0 means no current slot, so nothing is submitted.
                            if (sectionIndex > 0) {
                                // substring(2) drops the first two characters of the formatted
                                // day.
                                String date = DateUtil.formatDay(new Date()).substring(2);
                                TerminalCommand record = new TerminalCommand();
                                record.setTerminalId(MGApp.getClientId(MGApp.getInstance()));
                                record.setTerminalType("1000");

                                ArrayList<TerminalCommand.CardRecord> cards = new ArrayList<>();
                                TerminalCommand.CardRecord cd;
                                TerminalCommand.TimeSlot ti;
                                for (BleDevice mm: blesList) {
                                    cd = new TerminalCommand.CardRecord();
                                    cd.setCardId(mm.mac);
                                    cd.setSection(String.valueOf(sectionIndex));
                                    cd.setPunchType("3");
                                    cd.setDate(date);

                                    // Each card's time is the formatted start of the first slot
                                    // stored for the matched section; with no entry, the time
                                    // stays unset.
                                    ti = timeInfoMap.get(sectionIndex);
                                    if (ti != null) {
                                        cd.setTime(ti.getFmtStr());
                                    }
                                    cards.add(cd);
                                }
                                record.setCards(cards);
                                AppLogger.writeInfo("VBoxAttandaceUploadServer", "class attached upload " + record.toJson());

                                FileLogger.writeLog("class_attendace", "提交数据: " + record.toJson());
                                WeakRefResponseListener listener = new WeakRefResponseListener(this);
                                VBoxManager manager = VBoxManager.getInstance(getApplicationContext());
                                manager.submitVBoxAttendance(record, listener);
                            }
                        }
                    }
                }
            }
        }

        // Rescheduled on every start, whether or not data was submitted.
        scheduleNextRun(getApplicationContext());
        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onResponse(Response response) {
        Request request = response.getRequestInfo();
        // Only request id 15362 is handled: a non-null payload with business code 1 is written to
        // the attendance log, and every other reply is dropped.
        switch (request.getRequestId()) {
            case 15362:
                Object data = response.getData();
                if (data != null) {
                    int code = response.getBusinessCode();
                    if (code == 1) {
                        AppLogger.debug("VBoxAttandaceUploadServer", "Box Submit data Success");
                        TerminalCommand resp = (TerminalCommand) data;
                        FileLogger.writeLog("class_attendace", "RequestId=" + request.getRequestId() +
                                " 响应数据: " + resp.toJson());
                    }
                }
                break;
            default:
                break;
        }
    }

}
