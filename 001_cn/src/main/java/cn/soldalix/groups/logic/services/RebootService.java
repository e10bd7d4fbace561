/*
 * Asks for a device reboot once a day in an early-morning window. A plain start computes the next
 * 01:00 or 05:00 target and arms two triggers for it: an alarm that starts this service with the
 * REBOOT extra, and a handler message due 3 seconds later as a backup. Whichever fires runs
 * reboot, which defers to the next window while live recording, remote playing or pushing is
 * active. The static handler exists only after onCreate, so scheduleReboot needs the service
 * created first.
 */
package cn.soldalix.groups.logic.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import app.vlive.server.LiveServer;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.utils.AlarmHelper;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.vscreen.api.SystemBroadcasts;

import java.util.Calendar;

/**
 * 定期重启服务
 *
 */

public class RebootService extends Service implements Handler.Callback {
    /**
     * Static so the static reboot path can reach them; both are set in onCreate.
     */
    private static HandlerThread rebootThread;
    private static Handler rebootHandler;

    /**
     * Records for the log which path triggered the reboot: 2 for the alarm start, 3 for the
     * handler backup.
     */
    private static int rebootWhat = 1;

    /**
     * FLAG_NO_CREATE returns an existing matching broadcast PendingIntent or null, so nothing new
     * is created just to be cancelled.
     */
    private void cancelPing(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        Intent intent = new Intent(context, RebootService.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            AppLogger.writeInfo("RebootService", "cancelPing");
            pi.cancel();
        }
    }

    /**
     * force skips the busy check. Otherwise a busy live server reschedules the reboot instead. The
     * reboot is requested with a broadcast whose form depends on the device, and the request time,
     * to the minute, is then saved to preferences.
     */
    public static void reboot(Context context, boolean force) {
        if (!force) {
            VLiveWorkerService workerService = MGApp.getInstance().vLiveWorkerService;
            if (workerService != null) {
                LiveServer liveServer = workerService.getProcessHelper();

                // Recording or remote streaming pushes the reboot to the next window rather than
                // cutting it off.
                if (liveServer.isRecording() || liveServer.isRemotePlaying() || liveServer.isRemotePushing()) {
                    AppLogger.writeInfo("RebootService", "break reboot");
                    scheduleReboot(context);
                    return;
                }
            }
        }
        Intent reboot;
        AppLogger.writeInfo("RebootService", "reboot   what=" + rebootWhat);
        if (MGApp.usesSystemRebootAction()) {
            reboot = new Intent("cn.soldalix.action.SYSTEM_REBOOT");
            context.sendBroadcast(reboot);
        } else if (MGApp.usesYfRebootAction()) {
            reboot = new Intent("com.android.yf_reboot");
            context.sendBroadcast(reboot);
        } else if (SystemBroadcasts.isVx3288kDevice()) {
            SystemBroadcasts.sendRebootBroadcast(context);
        } else {
            reboot = new Intent("tchip.intent.ACTION_REBOOT");
            context.sendBroadcast(reboot);
        }
        AppPreferences.setLastRebootTime(context, DateUtil.formatMinute(System.currentTimeMillis()));
    }

    /**
     * The target is 05:00 when the hour is 1 to 4, otherwise 01:00, and a target already past
     * moves to the next day. Example: at 03:20 it is 05:00 today; at 14:00, 01:00 today has
     * passed, so it becomes 01:00 tomorrow; at 00:30 it is 01:00 today.
     */
    private static void scheduleReboot(Context context) {
        long nowTime = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();

        int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        boolean isBeforeFive = false;
        if (hourOfDay >= 1 && hourOfDay < 5) {
            isBeforeFive = true;
        }

        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, isBeforeFive ? 5 : 1);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        if (nowTime > c.getTimeInMillis()) {
            c.add(Calendar.DATE, 1);
        }

        long now = System.currentTimeMillis();
        long rebootTime = c.getTimeInMillis();


        Intent intent = new Intent(context, RebootService.class);
        intent.putExtra("REBOOT", true);
        long timeDelay = rebootTime - now;
        // Replaces any earlier backup, so only one reboot message is ever pending.
        if (rebootHandler.hasMessages(495)) {
            rebootHandler.removeMessages(495);
        }
        // The backup is due 3000 ms after the alarm time, so normally the alarm arrives first and
        // onStartCommand removes this message.
        rebootHandler.sendEmptyMessageDelayed(495, 3000 + timeDelay);
        // FLAG_CANCEL_CURRENT drops the previous PendingIntent, so only the latest target stays
        // armed.
        AlarmHelper.scheduleAlarm(context, rebootTime - now,
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        AppLogger.writeInfo("RebootService", String.format("currentTime is %1$s,will reboot at %2$s === %3$s Millis after", DateUtil.formatMinute(now), DateUtil.formatMinute(rebootTime), timeDelay));
    }


    /**
     * Backup path: cancels the matching PendingIntent, then runs the non-forced reboot.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 495:
                cancelPing(getApplicationContext());
                rebootWhat = 3;
                reboot(getApplicationContext(), false);
                break;
        }

        return false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        rebootThread = new HandlerThread("RebootThread");
        rebootThread.start();
        rebootHandler = new Handler(rebootThread.getLooper(), this);
    }

    /**
     * A null intent is a sticky restart and arms nothing. The REBOOT extra means the alarm fired.
     * Any other start schedules the next target.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_STICKY;
        }
        if (intent.getBooleanExtra("REBOOT", false)) {
            // Removes the backup so one target cannot trigger reboot twice.
            if (rebootHandler.hasMessages(495)) {
                rebootHandler.removeMessages(495);
            }
            rebootWhat = 2;
            reboot(getApplicationContext(), false);
            return START_STICKY;
        }
        scheduleReboot(getApplicationContext());
        return START_STICKY;
    }
}
