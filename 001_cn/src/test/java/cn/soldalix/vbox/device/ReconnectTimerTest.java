/*
 * Drives the reconnect alarm under Robolectric. The test binds through CommandLink and finds the
 * alarm whose PendingIntent carries action_connect_server. It fires that alarm by moving the main
 * looper's clock to its trigger time. Each firing must start BLEServices again and schedule the
 * next alarm. After a type 7 command, the delay of the next alarm must shrink from 7000 ms to 3000
 * ms. The queue of started services is drained before each check, so a check only sees the starts
 * made since the previous one.
 */
package cn.soldalix.vbox.device;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.Collections;

import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.vbox.host.BoxRunner;
import cn.solbetor.bluetooth.DeviceController;
import com.ftdi.j2xx.d2xx.a_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reconnect timer that BLEServices starts once bound: it restarts BLEServices every 7 s, and a
 * type 7 command changes the interval (then goes on as type 8).
 */
@RunWith(BoxRunner.class)
public class ReconnectTimerTest {
    /**
     * Both fields are set by the test and used by end(), so a test must assign them before it can
     * fail, or end() throws on a null link.
     */
    private DeviceController controller;
    private CommandLink link;

    @After
    public void end() throws Exception {
        link.close();
        CommandLink.endController(controller);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns the first scheduled alarm whose saved intent has the action action_connect_server,
     * or null when none is scheduled at the moment.
     */
    private static ScheduledAlarm reconnectAlarm() {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if ("action_connect_server".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Lets the alarm come due and go off; gives the alarm the timer sets next. */
    private static ScheduledAlarm fire(ScheduledAlarm alarm) throws InterruptedException {
        // Moves the clock by exactly the time left (7000 ms for the first alarm), so the alarm is
        // due when fireAlarm runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime()));
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The next alarm may be set after the firing returns, so this polls for up to 100 × 20 ms
        // = 2 s; if none appears, null is returned.
        for (int i = 0; i < 100 && reconnectAlarm() == null; i++) {
            Thread.sleep(20);
        }
        return reconnectAlarm();
    }

    /**
     * Consumes the queue of started-service intents and reports whether any of them named
     * BLEServices; because the queue is emptied, a second call right after returns false.
     */
    private static boolean bleServicesRestarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start;
        boolean restarted = false;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            restarted |= BLEServices.class.getName().equals(start.getComponent().getClassName());
        }
        return restarted;
    }

    @Test
    public void restartsBleServicesAtTheIntervalThatType7Sets() throws Exception {
        controller = CommandLink.freshController(true);
        link = new CommandLink(controller);
        shadowOf(Looper.getMainLooper()).idle();
        // Called only to empty the queue of starts made while binding, so the later checks count
        // only the restarts that the alarm causes.
        bleServicesRestarted();

        ScheduledAlarm first = reconnectAlarm();
        assertEquals(7000, first.triggerAtTime - SystemClock.elapsedRealtime());
        ScheduledAlarm second = fire(first);
        assertTrue(bleServicesRestarted());
        assertEquals(7000, second.triggerAtTime - SystemClock.elapsedRealtime());

        // Type 7 (no reply) changes the interval to 3 s and carries on as type 8.
        link.send("{\"obj\":[{\"type\":7,\"time\":3,\"info\":{\"ac_num\":3,\"btn_switch\":0}}]}");
        // A type 7 command sends no reply, so nothing may arrive within the 500 wait.
        assertNull(link.reply(500));
        assertEquals(Collections.singletonList("00 03 AB"), a_2.b(RuntimeEnvironment.getApplication()).getWrittenFrames());

        // The alarm scheduled before the type 7 command still came at 7 s; only the alarm set when
        // it fires uses the new 3 s interval.
        ScheduledAlarm third = fire(second);
        assertTrue(bleServicesRestarted());
        assertEquals(3000, third.triggerAtTime - SystemClock.elapsedRealtime());
    }
}
