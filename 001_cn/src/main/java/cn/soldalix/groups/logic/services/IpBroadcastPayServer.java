/*
 * Plays scheduled audio broadcasts and reports play results to the server. The broadcast list
 * comes from a server response or the local cache, and handleBroadcastList filters it into
 * payList, the shared queue that checkAndPlay scans. Each onStartCommand re-arms an alarm aimed at
 * this same service and posts checkAndPlay to the worker thread, so checks repeat while the
 * service runs. checkAndPlay starts at most one task per pass. playNextFile then steps through
 * that task's file ids, and the AudioPlayer callbacks advance it and post a status for each file.
 * A non-null audioPlayCtrl marks a task as playing, and checks skip new starts until it is
 * cleared.
 */
package cn.soldalix.groups.logic.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.VBoxManager;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message2;
import cn.soldalix.groups.logic.transport.data.TerminalCommand;
import cn.soldalix.groups.logic.transport.data.TimingTask;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.view.AudioPlayer;
import cn.soldalix.groups.utils.AlarmHelper;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 广播推送相关逻辑
 */

public class IpBroadcastPayServer extends Service implements AudioPlayer.PlaybackListener, Response.ResponseListener, Handler.Callback {


    /**
     * Returned from onBind so a client in the same process can reach this instance through
     * LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Non-null while a task's files are being fetched or played; checkAndPlay treats it as the
     * busy flag, and playNextFile clears it when the task's files run out.
     */
    protected AudioPlayer audioPlayCtrl;
    /**
     * Task now playing; its count drops once per pass, and it leaves payList after a pass that
     * finds the count used up.
     */
    private TimingTask currentPayMessage;
    /**
     * Full file id list of the current task, kept so playNextFile can refill pendingFileIds for
     * another pass.
     */
    private List<String> playMessageIds;
    /**
     * Files still to play in the current pass; playNextFile takes them from the head, so it must
     * be a separate list object from playMessageIds.
     */
    private List<String> pendingFileIds;
    /**
     * Tasks eligible for playback: rebuilt by handleBroadcastList, appended by setPayMessage,
     * trimmed by checkAndPlay and playNextFile.
     */
    private List<TimingTask> payList;
    /**
     * Decimal id of the current task, parsed back to a long for every status report.
     */
    private String currentMsgId;
    private HandlerThread workerThread;
    /**
     * Bound to workerThread with this as callback, so its messages reach handleMessage and posted
     * runnables run on the worker.
     */
    private Handler workerHandler;


    /**
     * Wraps the play info in a TerminalCommand and sends it through VBoxManager; the reply comes
     * back through onResponse.
     */
    private void sendBroadcastStatus(TerminalCommand.PlayInfo playInfo) {

        TerminalCommand command = new TerminalCommand();
        command.setPlay(playInfo);
        getBroadcastService().playBroadcast(command, new WeakRefResponseListener(this));
    }

    /**
     * Replaces payList with the enabled tasks from a broadcast list, after writing the list to the
     * per-school cache that initPayMessage reads. A null or non-OK response returns before payList
     * is touched, so the previous tasks stay.
     */
    private void handleBroadcastList(TerminalCommand response) {


        if (response == null || response.getCode() != BaseResponse.OK) {
            return;
        }
        AppLogger.logInfo("BROADCAST_EVENT", "broadcast list: " + response.toJson());
        // Without a school id the list is still applied, but it is not cached.
        String schoolId = cn.soldalix.groups.logic.AppPreferences.getVboxSchoolId(this);

        if (cn.soldalix.groups.utils.StringUtils.isNotEmpty(schoolId)) {
            Utility.writeJsonToCache(this, schoolId, VBoxManager.getBroadcastListFileName(schoolId), response);
        }
        ArrayList<TimingTask> broadcasts = response.getBroadcasts();
        // An empty broadcast list returns after the clear below, so payList is left empty.
        if (payList == null) {
            payList = new ArrayList<>();
        }
        payList.clear();
        if (!Utility.isCollectionNotEmpty(broadcasts)) return;

        for (TimingTask msg : broadcasts) {
            // A task whose status is not "1" is skipped; tasks after it are still added.
            if (!"1".equals(msg.getStatus()))
                continue;

            String daysString = msg.getDays();
            if (cn.soldalix.groups.utils.StringUtils.isEmpty(daysString)) {
                AppLogger.logInfo("BROADCAST_EVENT", "days is null");
                continue;
            } else {


                List<Integer> weekDaysList = new ArrayList<>();
                try {
                    // Days is a JSON array string; entries that are not ints read as -1 through
                    // optInt and are dropped.
                    JSONArray daysArray = new JSONArray(daysString);
                    for (int i = 0; i < daysArray.length(); i++) {
                        int day = daysArray.optInt(i, -1);
                        if (day == -1) continue;

                        // Remaps days onto Calendar.DAY_OF_WEEK values, where Sunday is 1 and
                        // Saturday is 7: 1 becomes 2, 6 becomes 7, 7 becomes 1 and 0 becomes 1. A
                        // value that lands outside 1..7, such as 8 becoming 9, fails the range
                        // check and is dropped.
                        if (day == 6)
                            day = 7;
                        else if (day == 7)
                            day = 1;
                        else
                            day = day + 1;
                        //1-7
                        if (day >= 1 && day <= 7) {
                            weekDaysList.add(day);
                        }

                    }
                    Collections.sort(weekDaysList);
                } catch (JSONException e) {

                    // Only the JSONArray constructor can throw here, so a malformed days string
                    // leaves weekDaysList empty and the check below skips the task.
                    e.printStackTrace();
                }
                if (Utility.isCollectionEmpty(weekDaysList))
                    continue;
                msg.setWeekDaysList(weekDaysList);

                String startTime = msg.getDayStartTime();
                String dayEndTime = msg.getDayEndTime();

                AppLogger.writeInfo("IpBroadcastPayServer", "startTime is:" + startTime);
                AppLogger.writeInfo("IpBroadcastPayServer", "dayEndTime is:" + dayEndTime);
                // Start and end are hour-minute strings. A task whose start or end fails to parse
                // is dropped, so every week task in payList has both dates set for checkAndPlay.
                Date startDate = DateUtil.parseHourMinute(startTime);
                if (startDate == null) {
                    AppLogger.writeInfo("IpBroadcastPayServer", "startDate is null");
                    continue;
                }

                Date endDate = DateUtil.parseHourMinute(dayEndTime);
                if (endDate == null) {
                    AppLogger.writeInfo("IpBroadcastPayServer", "endDate is null");
                    continue;
                }
                msg.setDayStartDate(startDate);
                msg.setDayEndDate(endDate);
            }
            // Reached only for tasks with status "1", at least one valid weekday and both times
            // parsed.
            payList.add(msg);
        }
    }

    private VBoxManager getBroadcastService() {
        return VBoxManager.getInstance(getApplicationContext());
    }

    /**
     * The request is asynchronous; the list comes back through onResponse, which passes it to
     * handleBroadcastList.
     */
    public void requestBroadcastList() {
        getBroadcastService().getVBoxBroadcast(new WeakRefResponseListener(this));
    }

    /**
     * parse with a ParsePosition returns null instead of throwing when the text does not match
     * "yyyy-MM-dd HH:mm:ss", and setPayMessage relies on that null.
     */
    public static Date parseDateTime(String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.parse(time, new ParsePosition(0));
    }


    /**
     * Passes 5000 ms and a PendingIntent that starts this service to AlarmHelper. Request code 0
     * with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls instead of stacking new ones.
     * When the alarm fires, onStartCommand runs again and arms the next alarm.
     */
    public void scheduleAlarm(Context context) {
        PendingIntent pendingIntent = PendingIntent
                .getService(context, 0, new Intent(context, IpBroadcastPayServer.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
        long triggerAtMillis = TimeUnit.SECONDS.toMillis(5);
        AlarmHelper.scheduleAlarm(context, triggerAtMillis, pendingIntent);
    }

    /**
     * A "week" extension triggers a fresh list fetch on the worker. Any other extension carries
     * one TimingTask as JSON; it joins payList only if its start time parses and its status is
     * "1".
     */
    public void setPayMessage(Message2 msg, String clientId) {
        AppLogger.logInfo("BROADCAST_EVENT", "setPayMessage " + clientId);
        String extensionType = msg.getExtensionType();

        if ("week".equals(extensionType)) {
            // Drops any pending fetch, including the delayed one from onCreate, so a burst of
            // pushes leads to one immediate request.
            if (workerHandler.hasMessages(1)) {
                workerHandler.removeMessages(1);
            }
            workerHandler.sendEmptyMessage(1);

        } else {
            if (payList == null) {
                payList = new ArrayList<>();
            }
            String fileId = msg.getMsgJson();
            if (cn.soldalix.groups.utils.StringUtils.isEmpty(fileId)) return;

            TimingTask timeTask = TimingTask.fromJson(fileId);
            if (timeTask == null) return;

            String status = timeTask.getStatus();
            String time = timeTask.getStartTime();
            AppLogger.logInfo("BROADCAST_EVENT", "time is:" + time);

            Date date = parseDateTime(time);

            if (date == null) {
                AppLogger.logInfo("BROADCAST_EVENT", "date is null");
                return;
            }
            Date nowDate = new Date();

            AppLogger.logInfo("BROADCAST_EVENT", "date is :" + DateUtil.formatMinute(date.getTime()));
            AppLogger.logInfo("BROADCAST_EVENT", "nowDate is :" + DateUtil.formatMinute(nowDate.getTime()));


            // One-off tasks keep this full date-time start, which checkAndPlay compares against
            // the clock instead of weekdays.
            timeTask.setDate(date);
            if (!"1".equals(status)) {
                return;
            }
            payList.add(timeTask);
        }
    }

    /**
     * Moves to the next file and reports status "3". The report goes out after playNextFile, which
     * may already have started the next file; currentMsgId is unchanged by that call, so the id is
     * still the failed task's.
     */
    @Override
    public void onPlayError(AudioPlayer audioPlayer, String clientId) {
        AppLogger.logInfo("BROADCAST_EVENT", "onError");
        playNextFile(pendingFileIds, currentMsgId);

        TerminalCommand.PlayInfo playInfo = new TerminalCommand.PlayInfo();
        playInfo.setBroadcastId(Long.parseLong(currentMsgId));
        playInfo.setStatus("3");
        sendBroadcastStatus(playInfo);
    }

    /**
     * A failed download is handled the same way as a playback error: next file, then status "3".
     */
    @Override
    public void onRequestFailure(AudioPlayer audioPlayer, String clientId, String error) {

        AppLogger.logInfo("BROADCAST_EVENT", "onAudioDownloadFailed");
        playNextFile(pendingFileIds, currentMsgId);

        TerminalCommand.PlayInfo playInfo = new TerminalCommand.PlayInfo();
        playInfo.setBroadcastId(Long.parseLong(currentMsgId));
        playInfo.setStatus("3");
        sendBroadcastStatus(playInfo);
    }

    /**
     * The download finished, so the local path is played under the current task id. If
     * checkAndPlay cleared audioPlayCtrl meanwhile to stop the task, the file is not played.
     */
    @Override
    public void onRequestSuccess(AudioPlayer audioPlayer, String clientId, String rawUri, String path) {
        AppLogger.logInfo("BROADCAST_EVENT", "onAudioDownloaded");
        if (audioPlayCtrl != null) {
            audioPlayCtrl.play(path, null, currentMsgId, null);
        }
    }

    /**
     * Advances the current task. With files left, it removes the first id and asks the player to
     * play it, creating the player on first use. With none left, a pass has ended: if the count is
     * still above zero, it decrements it, refills pendingFileIds from playMessageIds and recurses
     * to play the first file again; otherwise it removes the task. Example: a task picked with
     * count 2 drops to 1 in checkAndPlay and plays; after that pass it drops to 0 and plays again;
     * after the second pass it is removed, so count 2 gives two passes.
     */
    public void playNextFile(final List<String> fileIds, String clientId) {
        AppLogger.writeInfo("IpBroadcastPayServer", " pay fileids size:" + (fileIds == null ? 0 : fileIds.size()));
        if (fileIds == null || fileIds.isEmpty()) {
            if (audioPlayCtrl != null) {
                // Clearing the reference marks the service as idle so the next check can start a
                // task.
                audioPlayCtrl = null;
            }
            if (currentPayMessage.getCount() <= 0) {
                payList.remove(currentPayMessage);
            } else {
                currentPayMessage.setCount(currentPayMessage.getCount() - 1);

                if (pendingFileIds == null) {
                    pendingFileIds = new ArrayList<>();
                }
                pendingFileIds.clear();

                // A task with no file list to repeat is removed instead of looping.
                if (playMessageIds == null || playMessageIds.isEmpty()) {
                    payList.remove(currentPayMessage);
                    return;
                }

                pendingFileIds.addAll(playMessageIds);
                playNextFile(pendingFileIds, clientId);
            }
            return;
        }


        AppLogger.writeInfo("IpBroadcastPayServer", " fileIds size:" + fileIds.size());
        if (fileIds.size() > 0) {
            // remove(0) changes the list passed in, and the callbacks pass the same pendingFileIds
            // back, so each callback moves one file forward.
            String fileId = fileIds.remove(0);
            AppLogger.writeInfo("IpBroadcastPayServer", "fileIds size:" + fileIds.size());
            if (audioPlayCtrl == null) {
                audioPlayCtrl = new AudioPlayer(getApplicationContext(), this);
            }
            audioPlayCtrl.play(null, fileId, clientId, null);
        } else {
            if (currentPayMessage != null) {
                payList.remove(currentPayMessage);
            }
            audioPlayCtrl = null;
        }

    }

    /**
     * Creates payList at once, so a check that runs before the load sees an empty list. Then it
     * loads the cached list for the current school on the worker. Without a school id nothing is
     * loaded.
     */
    public void initPayMessage() {
        if (payList == null) {
            payList = new ArrayList<>();
        }

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                String schoolId = AppPreferences.getVboxSchoolId(MGApp.getInstance());
                if (cn.soldalix.groups.utils.StringUtils.isNotEmpty(schoolId)) {
                    String fileName = VBoxManager.getBroadcastListFileName(schoolId);
                    TerminalCommand response = Utility.readJsonFromCache(IpBroadcastPayServer.this.getApplicationContext(), schoolId, fileName, TerminalCommand.class);
                    handleBroadcastList(response);
                    AppLogger.logInfo("BROADCAST_EVENT", "initPayMessage local");
                }
            }
        });

    }

    /**
     * Reports status "2" after moving on, so one report is sent per finished file, not per task.
     */
    @Override
    public void onPlaybackCompleted(AudioPlayer audioPlayer, String clientId) {
        AppLogger.logInfo("BROADCAST_EVENT", "onCompletion");
        playNextFile(pendingFileIds, currentMsgId);

        TerminalCommand.PlayInfo playInfo = new TerminalCommand.PlayInfo();
        playInfo.setBroadcastId(Long.parseLong(currentMsgId));
        playInfo.setStatus("2");
        sendBroadcastStatus(playInfo);
    }

    /**
     * Scans payList once and starts at most one task. "week" tasks play on their listed weekdays
     * within the day's start-to-end window; other tasks play once near their full start date. Runs
     * on the worker thread, where onStartCommand posts it.
     */
    public void checkAndPlay() {
        AppLogger.writeInfo("IpBroadcastPayServer", "pay");

        if (payList == null || payList.isEmpty()) {
            AppLogger.writeInfo("IpBroadcastPayServer", "messages is null");
            return;
        }


        Calendar calendar = Calendar.getInstance();
        // Same 1 (Sunday) to 7 (Saturday) scale that handleBroadcastList converted each task's
        // days to.
        Integer dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        AppLogger.writeInfo("IpBroadcastPayServer", "dayOfWeek=" + dayOfWeek);
        for (Iterator<TimingTask> iterator = payList.iterator(); iterator.hasNext(); ) {
            TimingTask msg = iterator.next();
            if ("week".equals(msg.getType())) {
                List<Integer> weekDaysList = msg.getWeekDaysList();

                if (Utility.isCollectionEmpty(weekDaysList)) {
                    iterator.remove();
                    continue;
                }
                AppLogger.writeInfo("IpBroadcastPayServer", "weekDaysList" + weekDaysList.toString());

                if (!weekDaysList.contains(dayOfWeek)) {
                    continue;
                }

                Date startDate = msg.getDayStartDate();
                Date endDate = msg.getDayEndDate();
                // Rounds now to the minute and puts it through the same parseHourMinute used for
                // the task's start and end, so the comparisons below use only the time of day.
                Date nowDate = DateUtil.parseHourMinute(DateUtil.formatHourMinute(new Date()));
                AppLogger.writeInfo("IpBroadcastPayServer", "endTimeOffset is :" + (nowDate.getTime() - endDate.getTime()));
                // At or after the end time, playback is released and the play state cleared if
                // this task is the one playing. Either way the task stays in payList for its next
                // weekday.
                if (endDate.before(nowDate) || endDate.equals(nowDate)) {
                    //停止播放

                    if (currentPayMessage != null) {
                        AppLogger.writeInfo("IpBroadcastPayServer", "stop play " + "id: " + currentPayMessage.getId() + " msgId: " + msg.getId());
                        if (msg.getId().equals(currentPayMessage.getId())) {

                            currentPayMessage = null;
                            playMessageIds = null;
                            pendingFileIds = null;
                            if (audioPlayCtrl != null) {
                                audioPlayCtrl.release();
                                audioPlayCtrl = null;
                            }
                        }
                    }
                    continue;
                }
                // Only one task plays at a time, so no week task starts while the player exists.
                if (this.audioPlayCtrl != null) {

                    AppLogger.writeInfo("IpBroadcastPayServer", "mAudioPlayCtrl != null");
                    continue;
                }

                long startTimeOffset = Math.abs(nowDate.getTime() - startDate.getTime());
                AppLogger.writeInfo("IpBroadcastPayServer", "startTimeOffset is :" + startTimeOffset);
                // Starts only when now equals the start minute or is at most 300000 ms (5 minutes)
                // after it. Example: start 08:00 and now 08:03 gives 180000 ms, so it plays; now
                // 08:06 gives 360000 ms and it is skipped; now 07:59 is skipped because the start
                // is not before now.
                if ((!startDate.before(nowDate) || startTimeOffset > 300000) && !startDate.equals(nowDate)) {
                    continue;
                }
                AppLogger.writeInfo("IpBroadcastPayServer", "init play");

                List<Media> medias = msg.getMedias();

                if (medias == null || medias.isEmpty()) {
                    iterator.remove();
                    continue;
                }

                List<String> fileIds = new ArrayList<>();
                for (int i = 0; i < medias.size(); i++) {
                    fileIds.add(medias.get(i).getFileId());
                }

                if (fileIds.isEmpty()) {
                    iterator.remove();
                    continue;
                }
                if (msg.getCount() > 0) {
                    currentPayMessage = msg;
                    currentPayMessage.setCount(currentPayMessage.getCount() - 1);

                    playMessageIds = fileIds;
                    if (pendingFileIds == null) {
                        pendingFileIds = new ArrayList<>();
                    }

                    pendingFileIds.addAll(playMessageIds);
                    currentMsgId = String.valueOf(msg.getId());
                    playNextFile(pendingFileIds, currentMsgId);
                    // Stops the scan, so one call never starts two tasks.
                    break;
                }

            } else {
                if (this.audioPlayCtrl != null) {
                    AppLogger.writeInfo("IpBroadcastPayServer", "mAudioPlayCtrl != null");
                    continue;
                }

                Date date = msg.getDate();
                Date nowDate = new Date();

                // A one-off task plays when its date is up to 5 minutes in the past, or falls in
                // the same formatted minute as now. The second case also accepts a date a few
                // seconds ahead: date 08:00:30 with now 08:00:10 is not before now, but it is the
                // same minute, so it plays.
                long timeOffset = Math.abs(nowDate.getTime() - date.getTime());
                AppLogger.writeInfo("IpBroadcastPayServer", "time is :" + timeOffset);
                if ((!date.before(nowDate) || timeOffset > 300000) && !StringUtils.isEqual(DateUtil.formatMinute(date.getTime()), DateUtil.formatMinute(nowDate.getTime()))) {
                    continue;
                }

                List<String> fileIds = msg.getFileIds();

                // An empty file list removes the task and also ends the scan for this call.
                if (fileIds == null || fileIds.isEmpty()) {
                    iterator.remove();
                    break;
                }

                if (msg.getCount() > 0) {
                    currentPayMessage = msg;
                    currentPayMessage.setCount(currentPayMessage.getCount() - 1);

                    playMessageIds = fileIds;
                    if (pendingFileIds == null) {
                        pendingFileIds = new ArrayList<>();
                    }

                    pendingFileIds.addAll(playMessageIds);
                    currentMsgId = String.valueOf(msg.getId());
                    playNextFile(pendingFileIds, currentMsgId);
                    break;
                } else {
                    // A one-off task with no count left is removed.
                    iterator.remove();
                }
            }

            // Reached only when a task was examined but not started because its count was used up;
            // the shared play state is cleared then.
            currentPayMessage = null;
            playMessageIds = null;
            pendingFileIds = null;
        }
    }

    /**
     * Message 1 fetches the list. onCreate sends it once after 30 minutes, setPayMessage sends it
     * on "week" pushes, and this class re-sends it on no timer.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {
        switch (message.what){
            case 1:
                requestBroadcastList();
                break;
        }

        return false;
    }


    /**
     * Lets a bound client in the same process call methods on the running service.
     */
    public class LocalBinder extends Binder {
        public IpBroadcastPayServer getService() {
            return IpBroadcastPayServer.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Background-priority thread for the cache load, the list fetch and checkAndPlay, which
        // keeps them off the main thread.
        workerThread = new HandlerThread("IpBroadcastPayServer.bg", android.os.Process.THREAD_PRIORITY_BACKGROUND);

        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), this);


        // Until this first fetch runs, tasks come only from the cache through initPayMessage or
        // from pushes.
        workerHandler.sendEmptyMessageDelayed(1, TimeUnit.MINUTES.toMillis(30));
    }

    /**
     * Routes by request id: a reply to 0x3c05 is only logged when its code is OK, and data for
     * 0x3c06 is applied through handleBroadcastList.
     */
    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();

        switch (requestId) {
            case 0x3c05:
                BaseResponse command = (TerminalCommand) response.getData();
                if (command != null && command.getCode() == BaseResponse.OK) {
                    AppLogger.logInfo("BROADCAST_EVENT", "commit play broadcast status ");
                }
                break;
            case 0x3c06:
                TerminalCommand data = (TerminalCommand) response.getData();
                handleBroadcastList(data);
                break;
            default:
                break;
        }
    }
    /**
     * A null intent means the system restarted the sticky service, so only the alarm is re-armed
     * and the next alarm start performs the check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.writeInfo("IpBroadcastPayServer", "onStartCommand");
        if (null == intent) {
            scheduleAlarm(getApplicationContext());
            return START_STICKY;
        }
        scheduleAlarm(getApplicationContext());

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                checkAndPlay();
            }
        });
        return START_STICKY;
    }
}
