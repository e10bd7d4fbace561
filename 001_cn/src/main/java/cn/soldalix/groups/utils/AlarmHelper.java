/*
 * Schedules a one-shot wake-up alarm a given number of milliseconds from now, picking the most
 * exact AlarmManager call the running API level offers.
 */
package cn.soldalix.groups.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

@SuppressWarnings("unused")
public final class AlarmHelper {
    public static void scheduleAlarm(Context context, long interval, PendingIntent operation) {
        if (context == null) {
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (am == null) {
            return;
        }

        // Elapsed realtime counts from boot including sleep, so wall-clock changes do not move the
        // alarm.
        long runAt = SystemClock.elapsedRealtime() + interval;
        // From API 23 the alarm may fire during Doze; on API 19 to 22, setExact is needed because
        // plain set became inexact from API 19.
        if (Build.VERSION.SDK_INT >= 23) {
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, runAt, operation);
        } else if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, runAt, operation);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, runAt, operation);
        }
    }
}
