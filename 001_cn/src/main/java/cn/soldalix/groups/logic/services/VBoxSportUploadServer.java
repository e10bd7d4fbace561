/*
 * Uploads step and heart-rate readings from nearby BLE devices whose MAC addresses match the card
 * list cached for a group, and re-arms itself with an alarm after every start. Each onStartCommand
 * reads group_number, snapshots the BLE service's device list and loads the cached TerminalCommand
 * card list. It pairs cards with devices in buildSportInfos and posts the result through
 * submitSportInfo; the server's reply is only logged in onResponse. handleSportCommand switches
 * between a fast upload interval and the normal one. intervalTime and groupNumber are shared state
 * read by scheduleAlarm, so they must be set before the alarm is re-armed.
 */
package cn.soldalix.groups.logic.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.VBoxConfig;
import cn.soldalix.groups.logic.VBoxManager;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.BleDevice;
import cn.soldalix.groups.logic.transport.data.LoginResponse;
import cn.soldalix.groups.logic.transport.data.Message2;
import cn.soldalix.groups.logic.transport.data.TerminalCommand;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.AlarmHelper;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.qrcode.TaskScheduler;
import cn.soldalix.groups.utils.task.callback.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VBoxSportUploadServer extends Service implements Response.ResponseListener {

    /**
     * Alarm period in milliseconds; the default 3 * 60 * 1000 is 180000 ms, or 3 minutes.
     * handleSportCommand overrides it with a server-supplied number of seconds times 1000, and
     * resetUploadSchedule restores the default.
     */
    public int intervalTime = 3 * 60 * 1000;
    private IBinder binder;
    /**
     * Put back into the alarm intent by scheduleAlarm, so the next alarm-driven start uploads for
     * the same group.
     */
    private String groupNumber;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // Created lazily and then reused, so every bind gets the same LocalBinder instance.
        if (binder == null) {
            binder = new LocalBinder();
        }

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug("VBoxSportUploadServer", "onStartCommand");
        if (intent != null) {
            // Overwritten on every start; when the extra is missing it becomes null, nothing is
            // uploaded, and the alarm below is still armed with a null extra.
            groupNumber = intent.getStringExtra("group_number");
            BLEServices services = MGApp.getInstance().bleService;
            if (services != null) {
                List<BleDevice> devices = services.getDeviceList();
                if (devices != null && !devices.isEmpty()) {
                    // Iterating a copy of the list keeps later changes to the service's own list
                    // out of this pass; the BleDevice objects themselves are still shared.
                    ArrayList<BleDevice> deviceArrayList = new ArrayList<>(devices);
                    if (!StringUtils.isEmpty(groupNumber)) {
                        String cardListCacheFile = VBoxManager.getVboxCardListFileName(groupNumber);
                        TerminalCommand command = Utility.readJsonFromCache(getApplicationContext(), groupNumber, cardListCacheFile, TerminalCommand.class);
                        // Only a cached card list whose code is BaseResponse.OK is used; a missing
                        // or failed cache skips the upload for this round.
                        if (command != null && command.getCode() == BaseResponse.OK) {
                            List<TerminalCommand.CardRecord> cardRecords = command.getCards();
                            if (cardRecords != null && !cardRecords.isEmpty()) {
                                ArrayList<TerminalCommand.SportData> infos = buildSportInfos(deviceArrayList, cardRecords);
                                if (infos != null && !infos.isEmpty()) {
                                    submitSportInfo(infos);
                                }
                            }
                        }
                    }
                }
            }

        }
        // Re-armed on every start, even for a null intent or when there was nothing to send, which
        // keeps the periodic chain alive.
        scheduleAlarm(getApplicationContext());
        return START_STICKY;
    }

    /**
     * Nested loop over cards and devices that emits one SportData for each card whose MAC equals a
     * device's MAC. Cards with no MAC, devices with empty data and data shorter than 8 hex
     * characters are skipped. Two devices with the same MAC therefore give two entries for one
     * card.
     */
    private ArrayList<TerminalCommand.SportData> buildSportInfos(@NonNull List<BleDevice> dataList, @NonNull List<TerminalCommand.CardRecord> cardRecords) {

        AppLogger.writeInfo("VBoxSportUploadServer", "devices size:" + dataList.size() + " infos size :" + cardRecords.size());
        ArrayList<TerminalCommand.SportData> sportDatas = new ArrayList<>();
        for (TerminalCommand.CardRecord cardRecord : cardRecords) {
            if (StringUtils.isEmpty(cardRecord.getMacAddress())) continue;
            for (BleDevice device : dataList) {
                if (StringUtils.isEmpty(device.data)) {
                    AppLogger.logWarning("VBoxSportUploadServer", "compareInfos: continue");
                    continue;
                }
                if (StringUtils.isEqual(cardRecord.getMacAddress(), device.mac)) {
                    TerminalCommand.SportData sportData = new TerminalCommand.SportData();
                    sportData.setUserId(cardRecord.getUserId());
                    sportData.setMacAddress(device.mac);
                    String dataMIphone = device.data;
                    if (dataMIphone.length() >= 8) {
                        // hex chars 4..8 hold the step count as a little-endian 16-bit value
                        String stepLittle = dataMIphone.substring(4, 8);
                        // The two bytes are swapped before parsing: data "0000E803..." gives
                        // "E803", which becomes "03E8", or 1000 steps.
                        int step = Integer.parseInt(stepLittle.substring(2, 4) + stepLittle.substring(0, 2), 16);
                        sportData.setStep(step);
                        if (!StringUtils.isEqual(device.recentHeartRateData, device.lastRecentHeartRateData)) {
                            if (device.heartRateData != null && device.heartRateData.length() == 20) {
                                // The last two hex characters of a 20-character string hold the
                                // rate; "...48" gives 72. Values of 0 or 1 are dropped, and
                                // non-hex text makes parseInt throw.
                                String subString = device.heartRateData.substring(device.heartRateData.length() - 2);
                                int heartRate = Integer.parseInt(subString, 16);
                                if (heartRate > 1) {
                                    sportData.setHeartRate(String.valueOf(heartRate));
                                }
                            }
                            device.lastRecentHeartRateData = device.recentHeartRateData;
                        }

                        sportDatas.add(sportData);
                    } else {
                        AppLogger.logWarning("VBoxSportUploadServer", "compareInfos: continue");
                    }
                }

            }
        }
        return sportDatas;
    }

    /**
     * Restores the 3-minute period and re-arms the alarm. The cancel comes first so the new
     * interval takes effect right away instead of after the pending alarm.
     */
    private void resetUploadSchedule() {
        intervalTime = 3 * 60 * 1000;
        cancelAlarm(getApplicationContext());
        scheduleAlarm(getApplicationContext());
    }

    @Override
    public void onResponse(Response response) {

        Request request = response.getRequestInfo();

        // 15364 is the request id this code expects for a sport-data submission, and business code
        // 1 means success. Only success is logged, and nothing is retried on failure.
        if (request.getRequestId() == 15364 && response.getData() != null
                && response.getBusinessCode() == 1) {
            FileLogger.writeLog("sport_data", "RequestId=" + request.getRequestId() + " 提交运动数据成功");
        }
    }

    /**
     * Wraps the readings as the details of a new TerminalCommand and logs its JSON both to the app
     * log and to the sport_data file log before sending. The reply comes back to onResponse.
     */
    private void submitSportInfo(ArrayList<TerminalCommand.SportData> sportInfos) {

        AppLogger.writeInfo("VBoxSportUploadServer", "submitSportInfo "+ sportInfos.size());
        TerminalCommand command = new TerminalCommand();
        command.setDetails(sportInfos);
        AppLogger.writeDetail("VBoxSportUploadServer", "submitSportInfo "+ command.toJson());
        FileLogger.writeLog("sport_data", "提交运动数据: " + command.toJson());
        VBoxManager.getInstance(getApplicationContext()).submitSportData(command, new WeakRefResponseListener(this));
    }

    public void handleSportCommand(Message2 msg) {
        // Drops any earlier pending end-time reset, so only the latest command's end time applies.
        TaskScheduler.getInstance().cancel("VBoxSportUploadServer");
        Long startTime = msg.getStartTime();
        Long endTime = msg.getEndTime();
        String extension = msg.getExtensionType();
        String extensionType = msg.getExtension();
        AppLogger.debug("VBoxSportUploadServer", String.format("start=%s,end=%s,interval=%s,status=%s", startTime, endTime, extension, extensionType));
        int interval = 0;
        // The interval in seconds comes from the getExtensionType value, and the mode from
        // getExtension. Non-numeric text makes Integer.valueOf throw NumberFormatException.
        if (StringUtils.isNotEmpty(extension)) {
            interval = Integer.valueOf(extension);
        }
        // Mode "2" starts fast uploading. An interval of 3 seconds or less returns here, before
        // the end-time handling below. "10" gives an intervalTime of 10000 ms.
        if ("2".equals(extensionType)) {
            if (interval <= 3) {
                return;
            }
            LoginResponse.VboxInfo vboxInfo = VBoxConfig.INSTANCE.getVbox();
            if (vboxInfo != null) {
                if (MGApp.getInstance().bleService != null) {
                    MGApp.getInstance().bleService.clearDeviceList(true);
                }
                intervalTime = interval * 1000;
                // The old alarm is cancelled, and startService then runs onStartCommand with the
                // group from the current vbox config; that call uploads at once and arms the alarm
                // with the new interval.
                cancelAlarm(getApplicationContext());
                groupNumber = vboxInfo.getGroupId();
                Intent intent = new Intent(this, VBoxSportUploadServer.class);
                intent.putExtra("group_number", groupNumber);
                MGApp.getInstance().startService(intent);
                AppLogger.writeInfo("VBoxSportUploadServer", "starting upload sport measure intervalTime= " + extension);
            }
        } else if ("3".equals(extensionType)) {
            AppLogger.writeInfo("VBoxSportUploadServer", "stop upload sport measure");
            resetUploadSchedule();
        }
        if (endTime != null) {
            // endTime is an absolute epoch time in milliseconds; when it has already passed,
            // delayTime is zero or negative and no reset job is built.
            long delayTime = endTime - System.currentTimeMillis();
            AppLogger.writeInfo("VBoxSportUploadServer", "reset normal upload time wait " + delayTime);
            if (delayTime > 0) {
                // Builds a main-thread job tagged VBoxSportUploadServer, the tag cancelled at the
                // top of this method, whose action is resetUploadSchedule after delayTime.
                TaskScheduler.Job job = TaskScheduler.getInstance().newJob();
                job.setTag("VBoxSportUploadServer");
                job.onMainThread();
                job.setDelay(delayTime, TimeUnit.MILLISECONDS);
                job.setAction(new Action() {
                    @Override
                    public void run() {
                        AppLogger.writeInfo("VBoxSportUploadServer", "reset normal upload time");
                        resetUploadSchedule();
                    }
                });
            }
        }

    }

    private void cancelAlarm(Context context) {

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) {
            return;
        }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, in which case nothing
        // is cancelled.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                new Intent(context, VBoxSportUploadServer.class),
                PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            AppLogger.writeInfo("VBoxSportUploadServer", "cancelPing");
            pi.cancel();
        }
    }

    public void scheduleAlarm(Context context) {
        Intent intent = new Intent(context, VBoxSportUploadServer.class);
        intent.putExtra("group_number", groupNumber);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this
        // service and replaces its extras, so the latest groupNumber is carried.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmHelper.scheduleAlarm(context, intervalTime, pendingIntent);
    }

    /**
     * Lets clients in the same process get the service instance directly, for example to call
     * handleSportCommand.
     */
    public class LocalBinder extends Binder {

        public VBoxSportUploadServer getService() {
            return VBoxSportUploadServer.this;
        }
    }
}
