/*
 * Schedules timed push-streaming of the main camera feed on one shared background handler.
 * scheduleCells and scheduleSingleRecord parse GMT start and end times, turn them into millisecond
 * delays from now, and post one start and one stop message per accepted time cell. On a start tick
 * the callback either pushes at once (the id -100 cell built by scheduleSingleRecord) or asks
 * VBoxManager for a recording path. On a stop tick it stops the stream recorded in pushUrls and
 * pushAddress and, for ordinary cells, commits the recording. Each scheduling call first cancels
 * pending ticks, clears pushUrls and releases the player if anything was pushing, so only the
 * newest schedule stays active.
 */
package app.autorecord;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.util.LongSparseArray;

import app.vlive.server.LiveServer;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.VBoxConfig;
import cn.soldalix.groups.logic.VBoxManager;
import cn.soldalix.groups.logic.services.VLiveWorkerService;
import cn.soldalix.groups.logic.transport.data.CellParams;
import cn.soldalix.groups.logic.transport.data.TimeTableData;
import cn.soldalix.groups.logic.transport.data.VisionPlaceResponse;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.NetUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.handler.BackgroundHandler;
import cn.soldalix.vlive.provider.SydaVikRemoteService;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AutoRecordScheduler {
    // 系统时间不晚于此值时认为时间尚未同步
    private static final long MIN_VALID_TIME_MS = 1575364192207L;

    private static final String HANDLER_AUTO_RECORD_VIDEO = "AUTO_RECORD_VIDEO_HANDLER";
    private static final String HANDLER_AUTO_RECORD_VIDEO_EVENT = "AUTO_RECORD_VIDEO_EVENT";
    private static final int MSG_AUTO_RECORD_VIDEO = 1;
    /**
     * Values carried in Message.arg1 that tell the callback whether a message is a cell's start or
     * stop tick; both kinds share the what code MSG_AUTO_RECORD_VIDEO, so one cancelMessage call
     * removes every pending tick together.
     */
    private static final int AUTO_RECORD_VIDEO_START_TICK = 1;
    private static final int AUTO_RECORD_VIDEO_STOP_TICK = 2;

    /**
     * Created lazily by getScheduler and shared by every scheduling call, so all ticks run on the
     * same handler and can be cancelled as one group.
     */
    private static BackgroundHandler scheduler;

    /**
     * Returns true only when the single-record cell's start or stop has been handled; every other
     * path returns false, so the Handler also runs its own handleMessage afterwards.
     */
    private static final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_AUTO_RECORD_VIDEO) {
                int action = msg.arg1;

                VBoxManager vManager = VBoxManager.getInstance(MGApp.getInstance());

                final TimeTableData.TimeCell timeCell = (TimeTableData.TimeCell) msg.obj;
                // id -100 marks the one-off cell built by scheduleSingleRecord: it is pushed
                // directly on start and is never committed on stop.
                boolean isTest = timeCell.id == -100L;

                if (action == AUTO_RECORD_VIDEO_START_TICK) {
                    AppLogger.debug(HANDLER_AUTO_RECORD_VIDEO,
                            "handle " + timeCell.id + ", " + timeCell.startTime + " start tick");

                    if (isTest) {
                        // 测试直接开始推流
                        startPush(timeCell);
                        return true;
                    }
                    // Ordinary cells do not start pushing here; the start tick only requests the
                    // cell's recording path from VBoxManager.
                    vManager.getRecordingPath(timeCell, new WeakRefResponseListener(null));
                } else if (action == AUTO_RECORD_VIDEO_STOP_TICK) {
                    AppLogger.debug(HANDLER_AUTO_RECORD_VIDEO,
                            "handle " + timeCell.id + ", " + timeCell.endTime + " stop tick");

                    // The stop tick acts only if startPush stored a URL for this cell id. A start
                    // that returned early (no service, no device, failed ping) leaves no entry, so
                    // its stop tick does nothing.
                    String pushUrl = pushUrls.get(timeCell.id);

                    if (StringUtils.isNotEmpty(pushUrl)) {
                        SydaVikRemoteService remoteService = getRemoteService();
                        if (remoteService == null) {
                            return false;
                        }
                        // Stopping needs both the source URL saved by the last successful
                        // startPush and this cell's push target; a RemoteException is only
                        // printed, and the commit still follows.
                        if (pushAddress != null) {
                            try {
                                remoteService.stopPushStream(pushAddress, pushUrl);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            if (isTest) {
                                AppLogger.writeInfo(HANDLER_AUTO_RECORD_VIDEO_EVENT, "push over");
                                return true;
                            }
                            CellParams params = new CellParams();
                            params.cellId = timeCell.id;
                            params.code = String.valueOf(1);
                            AppLogger.writeInfo(HANDLER_AUTO_RECORD_VIDEO_EVENT, "commitRecording:" + params.cellId);
                            vManager.commitRecording(params, new WeakRefResponseListener(null));
                        }
                    }
                }
            }
            return false;
        }
    };
    /**
     * Maps cell id to the push target URL. startPush fills it, the stop tick reads it, and each
     * scheduling call clears it. A non-empty map is taken to mean a stream may be running and the
     * player must be released.
     */
    public static final LongSparseArray<String> pushUrls = new LongSparseArray<>();

    /**
     * Synchronized so that concurrent first callers share one BackgroundHandler instead of each
     * creating its own.
     */
    private static synchronized BackgroundHandler getScheduler() {
        if (scheduler == null) {
            scheduler = new BackgroundHandler(messageCallback);
        }

        return scheduler;
    }

    /**
     * Builds the camera source URL from protocolType and returns null when the device or its
     * localAddress is missing. Example: protocol "2", account "u", password "p", host "cam", no
     * channel gives "u:p@cam:554/cam/realmonitor?channel=1&subtype=0".
     */
    public static String buildStreamUrl(VisionPlaceResponse.DeviceInfo visionDevice) {
        if (visionDevice == null) {
            return null;
        }
        if (StringUtils.isEmpty(visionDevice.localAddress)) {
            return null;
        }
        String protocolType = visionDevice.protocolType;
        String account = StringUtils.nullToEmpty(visionDevice.accountName);
        String password = StringUtils.nullToEmpty(visionDevice.password);

        StringBuilder builder = new StringBuilder();
        builder.append("");

        if ("1".equals(protocolType)) {
            builder.append(visionDevice.localAddress).append("/2");
        } else if ("2".equals(protocolType)) {
            String channel = "1";
            if (!StringUtils.isEmpty(visionDevice.channel)) {
                channel = visionDevice.channel;
            }
            builder.append(account).append(":").append(password).append("@");
            builder.append(visionDevice.localAddress)
                    .append(":554/cam/realmonitor?channel=").append(channel).append("&subtype=0");
        } else if ("3".equals(protocolType)) {
            // Protocol "3" falls back to the account "admin" when none is configured.
            if (StringUtils.isEmpty(account)) {
                account = "admin";
            }
            if (StringUtils.isEmpty(password)) {
                password = "";
            }
            builder.append(account).append(":").append(password).append("@");
            builder.append(visionDevice.localAddress).append(":554/h264/ch1/main/av_stream");
        } else {
            builder.append(visionDevice.localAddress);
        }
        return builder.toString();
    }

    /**
     * timerStart and timerEnd are delays in milliseconds from the moment of posting, not absolute
     * times; both messages carry the same TimeCell object.
     */
    private static void scheduleRecording(final TimeTableData.TimeCell timeCell, final long timerStart, final long timerEnd) {
        Message msgStart = Message.obtain();
        msgStart.what = MSG_AUTO_RECORD_VIDEO;
        msgStart.arg1 = AUTO_RECORD_VIDEO_START_TICK;
        msgStart.obj = timeCell;
        getScheduler().getHandler().sendMessageDelayed(msgStart, timerStart);
        AppLogger.debug(HANDLER_AUTO_RECORD_VIDEO, "start record at "
                + timeCell.id + ", " + timeCell.startTime + " tick in timer seconds " + timerStart);

        Message msgStop = Message.obtain();
        msgStop.what = MSG_AUTO_RECORD_VIDEO;
        msgStop.arg1 = AUTO_RECORD_VIDEO_STOP_TICK;
        msgStop.obj = timeCell;
        getScheduler().getHandler().sendMessageDelayed(msgStop, timerEnd);
        AppLogger.debug(HANDLER_AUTO_RECORD_VIDEO, "stop record at "
                + timeCell.id + ", " + timeCell.endTime + " tick in timer seconds " + timerEnd);
    }

    /**
     * Schedules one push from the given URLs and replaces any existing schedule. If pushUrl,
     * startTime or endTime is empty, nothing is changed and the current schedule keeps running.
     */
    public static void scheduleSingleRecord(String pushUrl, String playUrl, String startTime, String endTime) {
        if (StringUtils.isNotEmpty(pushUrl)
                && StringUtils.isNotEmpty(startTime)
                && StringUtils.isNotEmpty(endTime)) {
            long now = new Date().getTime();

            Date start;
            Date end;

            // Uses the same unsynchronised-clock threshold as scheduleCells, because delays
            // computed from that clock would be wrong.
            if (now <= MIN_VALID_TIME_MS) {
                AppLogger.reportError(HANDLER_AUTO_RECORD_VIDEO, "time is pass");
                return;
            }

            start = DateUtil.parseGmt(null, startTime);
            end = DateUtil.parseGmt(null, endTime);

            if (start == null || end == null) {
                return;
            }

            if (start.equals(end) || start.after(end)) {
                AppLogger.logWarning(HANDLER_AUTO_RECORD_VIDEO, "pushVideo#" + startTime);
                return;
            }

            long startTimeMs = start.getTime();
            long endTimeMs = end.getTime();
            long timeLeft = endTimeMs - now;

            // Skips a range whose end has passed or is within the next minute. At this point now
            // is below endTimeMs, so timeLeft is positive and abs leaves it unchanged. Example: an
            // end 30 s away gives 30000 <= 60000, so it is rejected.
            if (now >= endTimeMs || Math.abs(timeLeft) <= 60 * 1000L) {
                AppLogger.logWarning(HANDLER_AUTO_RECORD_VIDEO, "invalid#" + endTimeMs);
                return;
            }

            // Pending ticks are cancelled and pushUrls is cleared before the service check. If the
            // service is unavailable, the old schedule is therefore gone and no new one is posted.
            BackgroundHandler handler = getScheduler();
            handler.cancelMessage(MSG_AUTO_RECORD_VIDEO);

            boolean needRelease = pushUrls.size() > 0;
            pushUrls.clear();

            SydaVikRemoteService remoteService = getRemoteService();
            if (remoteService == null) {
                return;
            }

            if (needRelease) {
                // 切焦点要停了正在推流焦点的源
                try {
                    remoteService.releasePlayer();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                AppLogger.logWarning(HANDLER_AUTO_RECORD_VIDEO, "focus release");
            }

            AppLogger.writeInfo(HANDLER_AUTO_RECORD_VIDEO,
                    "handleSingle#" + pushUrl + "#" + playUrl + "#" + startTime + "#" + endTime);

            // The start waits at least 3 s, so a start already in the past begins 3 s from now.
            // Example: a start 10 s ago and an end 5 min ahead give timeStart 3000 and timeEnd
            // 300000.
            final long timeStart = Math.max(startTimeMs - now, TimeUnit.SECONDS.toMillis(3));
            final long timeEnd = Math.abs(timeLeft);
            // The -100 id routes this cell to the direct-push and no-commit paths in the callback.
            TimeTableData.TimeCell timeCell = new TimeTableData.TimeCell();
            timeCell.id = -100L;
            timeCell.startTime = startTime;
            timeCell.endTime = endTime;
            timeCell.pushUrl = pushUrl;
            timeCell.watchUrl = playUrl;

            scheduleRecording(timeCell, timeStart, timeEnd);
        }
    }

    /**
     * Replaces all pending ticks with ticks for the given cells. A null or empty list only stops
     * the current schedule, and an unavailable service returns before the list is even examined.
     */
    public static void scheduleCells(List<TimeTableData.TimeCell> cells) {
        BackgroundHandler handler = getScheduler();
        handler.cancelMessage(MSG_AUTO_RECORD_VIDEO);

        boolean needRelease = pushUrls.size() > 0;
        pushUrls.clear();

        SydaVikRemoteService remoteService = getRemoteService();
        if (remoteService == null) {
            return;
        }

        if (needRelease) {
            // 切焦点要停了正在推流焦点的源
            try {
                remoteService.releasePlayer();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (Utility.isCollectionEmpty(cells)) {
            AppLogger.logWarning(HANDLER_AUTO_RECORD_VIDEO, "cells is null");
            return;
        }

        long now = new Date().getTime();

        if (now <= MIN_VALID_TIME_MS) {
            AppLogger.reportError(HANDLER_AUTO_RECORD_VIDEO, "time is pass");
            return;
        }

        // Sorts the caller's list in place by the cells' natural order. The sort must come before
        // de-duplication, so that the earliest cell in that order wins a shared start delay.
        Collections.sort(cells);

        // Holds the start delays already scheduled, so cells with an equal delay are skipped.
        // Every cell already in progress is clamped to 5000 ms, which means only the first such
        // cell in sorted order gets ticks.
        Set<Long> startTimeSet = new LinkedHashSet<>();

        for (final TimeTableData.TimeCell timeCell : cells) {
            if (timeCell == null
                    || StringUtils.isEmpty(timeCell.startTime)
                    || StringUtils.isEmpty(timeCell.endTime)) {
                continue;
            }

            Date start;
            Date end;

            start = DateUtil.parseGmt(null, timeCell.startTime);
            end = DateUtil.parseGmt(null, timeCell.endTime);

            if (start == null || end == null) {
                continue;
            }

            if (start.equals(end) || start.after(end)) {
                AppLogger.logWarning(HANDLER_AUTO_RECORD_VIDEO, "cell#" + timeCell);
                continue;
            }

            long startTime = start.getTime();
            long endTime = end.getTime();
            long timeLeft = endTime - now;

            if (now >= endTime || Math.abs(timeLeft) <= 60 * 1000L) {
                AppLogger.logWarning(HANDLER_AUTO_RECORD_VIDEO, "invalid#" + timeCell);
                continue;
            }

            // The minimum delay is 5 s here, against 3 s for a single record.
            final long timeStart = Math.max(startTime - now, TimeUnit.SECONDS.toMillis(5));
            final long timeEnd = Math.abs(timeLeft);

            if (startTimeSet.add(timeStart)) {
                scheduleRecording(timeCell, timeStart, timeEnd);
            }
        }
    }

    /**
     * Looked up again on every call and not cached. Returns null unless the worker service exists
     * and ensurePlayer succeeds.
     */
    public static SydaVikRemoteService getRemoteService() {
        VLiveWorkerService service = MGApp.getInstance().vLiveWorkerService;
        if (service != null) {
            LiveServer live = service.getProcessHelper();
            if (live.ensurePlayer()) {
                return live.getPlayerService();
            }
        }
        return null;
    }

    /**
     * Source URL of the most recent successful push. It is shared by all cells, so any stop tick
     * stops the latest source, whichever cell started it.
     */
    public static String pushAddress;

    /**
     * Pushes only after the main device yields a source URL and answers a ping; any failure
     * returns without touching pushAddress or pushUrls.
     */
    private static void startPush(TimeTableData.TimeCell timeCell) {

        SydaVikRemoteService remoteService = getRemoteService();
        if (remoteService == null) {
            return;
        }

        VisionPlaceResponse.DeviceInfo visionDevice = VBoxConfig.get().getMainVVisionDevice();
        if (visionDevice == null) {
            AppLogger.reportError(HANDLER_AUTO_RECORD_VIDEO, "visionDevice null");
            return;
        }

        String playWatchUrl = buildStreamUrl(visionDevice);
        if (StringUtils.isEmpty(playWatchUrl)) {
            return;
        }

        if (!NetUtils.ping(visionDevice.localAddress, 2, 1)) {
            AppLogger.logWarning(HANDLER_AUTO_RECORD_VIDEO_EVENT, "ping 『" + visionDevice.localAddress + "』fail");
            return;
        }

        try {
            // If this cell is already recorded as pushing, its stream is stopped first, so
            // starting again does not run two pushes to the same target.
            if (StringUtils.isNotEmpty(pushUrls.get(timeCell.id))) {
                remoteService.stopPushStream(playWatchUrl, timeCell.pushUrl);
            }

            int start = remoteService.startPushStream(playWatchUrl, timeCell.pushUrl);
            AppLogger.writeInfo(HANDLER_AUTO_RECORD_VIDEO_EVENT,
                    String.format("", start, playWatchUrl, timeCell.pushUrl, timeCell.watchUrl));
            // The result code from startPushStream is only logged. The state is recorded whenever
            // the call returns without a RemoteException, which lets the stop tick find the
            // stream.
            pushAddress = playWatchUrl;
            pushUrls.put(timeCell.id, timeCell.pushUrl);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
