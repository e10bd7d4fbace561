/*
 * Drives the EthernetMonitor singleton's ping loop against a host that answers and one that does
 * not, and checks the restart and reboot broadcasts that follow. The loop runs on a real
 * background thread and sleeps in real time. The tests therefore wait on that thread's stack:
 * loopThread finds it by its doInBackground frame, and checked is true once it sits in safeSleep.
 * startWatchdog ends any old loop and resets the singleton's fields before starting a new one.
 * tearDown ends the loop again and restores vbox.ping.host, a property shared by the whole JVM.
 */
package cn.soldalix.vbox.maintenance;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.BitSet;
import java.util.Map;

import cn.soldalix.groups.utils.EthernetMonitor;
import cn.soldalix.vbox.host.MainLooper;
import cn.soldalix.vbox.host.ModelRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The network watchdog MGApp starts on VX-3288K (and Yonghui) boxes: its reachability pings go to
 * vbox.ping.host through the host's /system/bin/ping. This machine answers them, so the network is
 * left alone; a name that is not this machine gets no answer (the ping stand-in sends no packet),
 * so the network is restarted (the airplane-mode broadcast of VX-3288K) and the box reboots an hour
 * later. Each test watches the first check of a loop started afresh: the loop sleeps 3 s (6 s after
 * a restart) of real time between checks.
 */
@RunWith(ModelRunner.class)
@ModelRunner.Model("VX-3288K")
public class NetworkWatchdogTest {
    private static final String RESTART = "com.soldalix.action.AIRPLANE_MODE";
    private static final String REBOOT = "com.soldalix.action.SYSTEM_REBOOT";

    /**
     * An enum instance shared by every test in the JVM, so its fields carry over from test to test
     * until startWatchdog resets them.
     */
    private final EthernetMonitor monitor = EthernetMonitor.get();
    private String pingHost;

    @Before
    public void setUp() {
        new Upkeep();
        // Saved so that tearDown can put it back.
        pingHost = System.getProperty("vbox.ping.host");
    }

    @After
    public void tearDown() throws InterruptedException {
        endLoop();
        // A property that was unset is cleared, because System.setProperty refuses a null value.
        if (pingHost == null) {
            System.clearProperty("vbox.ping.host");
        } else {
            System.setProperty("vbox.ping.host", pingHost);
        }
    }

    @Test
    public void reachableTheNetworkIsLeftAloneAndTheBoxDoesNotReboot() throws Exception {
        startWatchdog("127.0.0.1");
        // Waits for the loop's first sleep, which only follows a finished check.
        MainLooper.until("the first check", NetworkWatchdogTest::checked);
        assertTrue(monitor.isNetworkEnable());
        assertTrue(Upkeep.broadcasts(RESTART).isEmpty());

        // Sixty-one minutes on the main looper would be enough to fire the hourly reboot, had a
        // failed check queued it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertTrue(Upkeep.broadcasts(REBOOT).isEmpty());
    }

    @Test
    public void unreachableTheNetworkIsRestartedAndAfterAnHourTheBoxReboots() throws Exception {
        startWatchdog("unreachable.invalid");
        MainLooper.until("the first check", NetworkWatchdogTest::checked);
        assertFalse(monitor.isNetworkEnable());
        assertEquals(1, Upkeep.broadcasts(RESTART).size());

        // One second short of the hour: no reboot yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60).minusSeconds(1));
        assertTrue(Upkeep.broadcasts(REBOOT).isEmpty());
        // the hour is up (the reboot waits 3 s on the main thread after its toast)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, Upkeep.broadcasts(REBOOT).size());
    }

    /**
     * Ends the loop MGApp started and starts the watchdog afresh, pinging the given host, on a box
     * up more than 3 minutes (a restart comes at most every 3 minutes of uptime), on Ethernet with
     * its Wi-Fi off, whose server answers the data screen's requests (which stops the HTTP reboot
     * timer MGApp starts, so that a reboot is the ping timer's).
     */
    private void startWatchdog(String host) throws InterruptedException {
        // Ends the loop that MGApp or a previous test started, so only one thread is checking when
        // the new one begins.
        endLoop();
        // what a new process's watchdog holds: the enum outlives an earlier test's app, and the
        // check the end of the loop broke off counts as failed (its reboot timer queued)
        ReflectionHelpers.setField(monitor, "mContext", Upkeep.app());
        // A last-down time of zero, together with the 3 minutes of uptime below, lets the first
        // failed check restart the network at once.
        ReflectionHelpers.setField(monitor, "mLastDownUpTs", 0L);
        // A cleared ping count and a fresh 20-bit record of ping results, as at a process start.
        ReflectionHelpers.setField(monitor, "mPingCount", 0);
        ReflectionHelpers.setField(monitor, "mPacketsBits", new BitSet(20));
        Handler handler = ReflectionHelpers.getField(monitor, "mUiHandler");
        // Removes the check and reboot messages the old loop queued, so only the new loop's reboot
        // timer can fire.
        handler.removeMessages(EthernetMonitor.MSG_CHECK_NETWORK_STATE);
        handler.removeMessages(EthernetMonitor.MSG_REBOOT);
        System.setProperty("vbox.ping.host", host);
        ((WifiManager) Upkeep.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Moves uptime past 3 minutes, so the limit of one restart per 3 minutes lets the first
        // restart through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3).plusSeconds(1));
        // Called with true, as after an answered data request, so that any reboot in these tests
        // comes from the ping timer.
        monitor.startHttpRebootTimer(true);
        // Starts a new loop thread; it must come last, after the fields and the ping host are set.
        monitor.startListen();
    }

    /**
     * Ends the watchdog's loop as a process end would: stopListen cancels it, and its thread is
     * woken from a ping or a sleep until it has seen that (a woken ping is followed by another, and
     * the sleep after a check is not cut short by the first wake).
     */
    private void endLoop() throws InterruptedException {
        monitor.stopListen();
        // Allows 10 s of real time for the thread to vanish; each pass interrupts it and gives it
        // 10 ms.
        long end = System.currentTimeMillis() + 10000;
        for (Thread loop; (loop = loopThread()) != null; ) {
            if (System.currentTimeMillis() > end) {
                fail("the watchdog's loop did not end");
            }
            // Interrupted on every pass, because one interrupt may land in a ping that is followed
            // by another, or may not end the sleep.
            loop.interrupt();
            Thread.sleep(10);
        }
    }

    /** The thread that runs the watchdog's loop, or null. */
    private static Thread loopThread() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // A doInBackground frame of a nested or anonymous class of EthernetMonitor ('$' in
                // the name) marks the loop's thread.
                if (frame.getClassName().startsWith(EthernetMonitor.class.getName() + "$")
                        && "doInBackground".equals(frame.getMethodName())) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    /** Whether the loop has made a check: it sleeps after each. */
    private static boolean checked() {
        Thread loop = loopThread();
        if (loop != null) {
            for (StackTraceElement frame : loop.getStackTrace()) {
                // safeSleep on the stack means the check before it has finished.
                if ("safeSleep".equals(frame.getMethodName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
