package cn.soldalix.vbox.maintenance;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.BitSet;

import cn.soldalix.groups.utils.EthernetMonitor;
import cn.soldalix.vbox.host.ModelRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The network watchdog MGApp starts on VX-3288K (and Yonghui) boxes: its reachability pings (to
 * vbox.ping.host, this machine) get no answer here, since the host has no /system/bin/ping, so it
 * restarts the network at once (the airplane-mode broadcast of VX-3288K) and reboots after an hour
 * unreachable.
 */
@RunWith(ModelRunner.class)
@ModelRunner.Model("VX-3288K")
public class NetworkWatchdogTest {
    private final Upkeep box = new Upkeep();

    @Test
    public void unreachableTheNetworkIsRestartedAndAfterAnHourTheBoxReboots() throws Exception {
        EthernetMonitor monitor = EthernetMonitor.get();
        // what a new process starts with (Robolectric keeps the enum of an earlier test's app)
        monitor.stopListen();
        ReflectionHelpers.setField(monitor, "mContext", Upkeep.app());
        ReflectionHelpers.setField(monitor, "mUiHandler", new Handler(Looper.getMainLooper(), monitor));
        ReflectionHelpers.setField(monitor, "mLastDownUpTs", 0L);
        ReflectionHelpers.setField(monitor, "mPacketsBits", new BitSet(20));
        monitor.startListen();

        // a restart comes at most every 3 minutes of uptime
        box.until("the network restart", Duration.ofSeconds(200), () ->
                !Upkeep.broadcasts("com.soldalix.action.AIRPLANE_MODE").isEmpty());
        assertFalse(monitor.isNetworkEnable());
        assertTrue(Upkeep.broadcasts("com.soldalix.action.SYSTEM_REBOOT").isEmpty());

        // an hour on (the reboot waits 3 s on the main thread after its toast)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
        assertFalse(Upkeep.broadcasts("com.soldalix.action.SYSTEM_REBOOT").isEmpty());
        monitor.stopListen();
    }
}
