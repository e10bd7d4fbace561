/*
 * Checks the nightly reboot by finding, among the alarms Robolectric's AlarmManager holds, the one
 * whose PendingIntent targets RebootService. It then runs the clock up to that alarm's trigger
 * time. rebootAlarm is looked up afresh on every call, because a deferral replaces the alarm with
 * a later one. The default model expects the broadcast. The V-screen model sets its live worker to
 * recording and expects no broadcast and a later alarm.
 */
package cn.soldalix.vbox.maintenance;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.services.RebootService;
import cn.soldalix.vbox.host.ModelRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The nightly reboot that MGApp's start of RebootService schedules: at 01:00 (05:00 when started
 * between 01:00 and 05:00) the reboot broadcast of the device kind goes out, unless the live server
 * records or pushes, which defers it to the next night.
 */
@RunWith(ModelRunner.class)
public class NightlyRebootTest {
    private Upkeep box;

    @Before
    public void setUp() throws Exception {
        box = new Upkeep();
        // With Duration.ZERO the clock moves only 50 ms per pass, and the wait fails after 10 s of
        // real time.
        box.until("the reboot alarm", Duration.ZERO, () -> rebootAlarm() != null);
    }

    private static ShadowAlarmManager.ScheduledAlarm rebootAlarm() {
        AlarmManager am = (AlarmManager) Upkeep.app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // getSavedIntent gives the intent inside the alarm's PendingIntent; intents without a
            // component are skipped.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && RebootService.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Runs the clock to the reboot alarm and hands it on. */
    private void untilTheRebootTime() throws InterruptedException {
        // triggerAtTime is in elapsed realtime, so its gap from now is the delay; idling moves the
        // clock there, then advance fires the now-due alarm and hands on the RebootService start.
        long delay = rebootAlarm().triggerAtTime - SystemClock.elapsedRealtime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        box.advance(Duration.ofSeconds(1));
    }

    /** The hour the reboot was set for, by the wall clock. */
    private static int rebootHour() {
        Calendar at = Calendar.getInstance();
        // Adds the delay until the alarm to the wall clock: e.g. at 22:00 with a trigger 3 h away,
        // the hour is 1.
        at.setTimeInMillis(System.currentTimeMillis() + rebootAlarm().triggerAtTime - SystemClock.elapsedRealtime());
        return at.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void atOneInTheMorningTheRebootBroadcastGoesOut() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // E.g. run at 03:00 the reboot is expected at 5, run at 14:00 at 1.
        assertEquals(hour >= 1 && hour < 5 ? 5 : 1, rebootHour());

        untilTheRebootTime();

        // the device kind of Robolectric's model
        assertEquals(1, Upkeep.broadcasts("tchip.intent.ACTION_REBOOT").size());
    }

    @Test
    @ModelRunner.Model("LIANGZUAN.VSCREEN")
    public void whileTheLiveServerRecordsTheRebootWaitsForTheNextNight() throws Exception {
        // the live worker that MGApp starts on a V-screen box, recording: set here, as no command
        // of a live client reaches the live server's recording (its marker line is a blank string)
        box.until("the live worker", Duration.ZERO, () -> MGApp.getInstance().vLiveWorkerService != null);
        // Sets the private recording flag of the live worker's process helper by reflection.
        ReflectionHelpers.setField(MGApp.getInstance().vLiveWorkerService.getProcessHelper(), "recording", true);
        // Kept to show that the deferral moved the alarm later.
        long firstAlarm = rebootAlarm().triggerAtTime;

        untilTheRebootTime();

        assertTrue(Upkeep.broadcasts("tchip.intent.ACTION_REBOOT").isEmpty());
        assertNotNull(rebootAlarm());
        // set again for the next 01:00 of the wall clock (which Robolectric's alarm clock does not move)
        assertTrue(rebootAlarm().triggerAtTime > firstAlarm);
    }
}
